// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (takes vertices and counts them; nothing is uploaded): only what callers need.
package com.mojang.blaze3d.vertex;

/**
 * Setters drop their values and addVertex only counts, unlike Minecraft, which writes vertices to
 * a buffer.
 */
public class BufferBuilder implements VertexConsumer {
    private int vertices;

    public int vertexCount() {
        return vertices;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
