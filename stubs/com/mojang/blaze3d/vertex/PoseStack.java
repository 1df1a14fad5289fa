// Stand-in for com.mojang.blaze3d.vertex.PoseStack (host API, not served by any registry): only what the mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
