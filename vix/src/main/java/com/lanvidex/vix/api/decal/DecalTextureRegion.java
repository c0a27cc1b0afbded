/*
 * A rectangle of a texture given by its UV range. grid picks one cell of a texture split into
 * equal rows and columns: in a 1-by-4 grid, column 2 spans U 0.5 to 0.75 and the whole V range.
 */
package com.lanvidex.vix.api.decal;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record DecalTextureRegion(ResourceLocation texture, float minU, float maxU, float minV, float maxV) {
    public DecalTextureRegion {
        Objects.requireNonNull(texture, "texture");
    }

    /** The cell at row and column (both from 0) of a texture split into rows by columns. */
    public static DecalTextureRegion grid(ResourceLocation texture, int row, int column, int rows, int columns) {
        if (rows <= 0 || columns <= 0) {
            throw new IllegalArgumentException("rows and columns must be greater than zero");
        }
        if (row < 0 || row >= rows || column < 0 || column >= columns) {
            throw new IllegalArgumentException("cell " + row + "," + column + " lies outside a " + rows + "x" + columns + " grid");
        }
        return new DecalTextureRegion(texture,
                (float) column / columns, (float) (column + 1) / columns,
                (float) row / rows, (float) (row + 1) / rows);
    }
}
