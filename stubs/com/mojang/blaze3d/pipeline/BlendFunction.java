// Stand-in for com.mojang.blaze3d.pipeline.BlendFunction (how a pipeline blends; nothing is drawn): only what callers need.
package com.mojang.blaze3d.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction ADDITIVE = new BlendFunction("additive");
}
