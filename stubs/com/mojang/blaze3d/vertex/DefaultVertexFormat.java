// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat (the stock vertex layouts): only what the mod calls.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat ENTITY = new VertexFormat("ENTITY");

    private DefaultVertexFormat() {
    }
}
