/*
 * One scratch image of a tear texture, given by its UV range. U runs along a scratch and V across
 * it. grid picks one cell of a texture split into equal rows and columns.
 */
package com.lanvidex.vix.api.tear;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record TearTextureRegion(ResourceLocation texture, float minU, float maxU, float minV, float maxV) {
    public TearTextureRegion {
        Objects.requireNonNull(texture, "texture");
    }

    /** The cell at row and column (both from 0) of a texture split into rows by columns. */
    public static TearTextureRegion grid(ResourceLocation texture, int row, int column, int rows, int columns) {
        if (rows <= 0 || columns <= 0) {
            throw new IllegalArgumentException("rows and columns must be greater than zero");
        }
        if (row < 0 || row >= rows || column < 0 || column >= columns) {
            throw new IllegalArgumentException("cell " + row + "," + column + " lies outside a " + rows + "x" + columns + " grid");
        }
        return new TearTextureRegion(texture,
                (float) column / columns, (float) (column + 1) / columns,
                (float) row / rows, (float) (row + 1) / rows);
    }
}
