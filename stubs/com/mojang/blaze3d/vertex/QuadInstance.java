// Stand-in for com.mojang.blaze3d.vertex.QuadInstance (per-draw tint, light and overlay of a quad): only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

public class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};
    private final int[] lights = new int[4];
    private int overlayCoords;

    public void setColor(int argb) {
        Arrays.fill(colors, argb);
    }

    public void setLightCoords(int packedLight) {
        Arrays.fill(lights, packedLight);
    }

    public void setOverlayCoords(int packedOverlay) {
        overlayCoords = packedOverlay;
    }

    public int overlayCoords() {
        return overlayCoords;
    }

    public int getColor(int vertex) {
        return colors[vertex];
    }

    /** The vertex's packed light with its block half raised to at least {@code emission}. */
    public int getLightCoordsWithEmission(int vertex, int emission) {
        int light = lights[vertex];
        int block = Math.max(light & 0xFFFF, (emission & 0xF) << 4);
        return (light & 0xFFFF0000) | block;
    }
}
