/*
 * Accessor mixin on the client Camera: exposes its setPosition so CameraEventsFix can place the
 * camera at a scripted pose.
 */
package com.lanvidex.vix.mixin.accessor;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Camera.class)
public interface CameraAccessor {
    @Invoker("setPosition")
    void invokeSetPosition(double x, double y, double z);
}
