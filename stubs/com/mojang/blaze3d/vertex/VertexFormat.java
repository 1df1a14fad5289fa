// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (a named vertex layout; nothing is uploaded): only what the mod calls.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
