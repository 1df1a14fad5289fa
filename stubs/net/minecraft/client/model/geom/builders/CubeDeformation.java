// Stand-in for net.minecraft.client.model.geom.builders.CubeDeformation (grows a cube on every side): only what callers need.
package net.minecraft.client.model.geom.builders;

public record CubeDeformation(float grow) {
    public static final CubeDeformation NONE = new CubeDeformation(0f);
}
