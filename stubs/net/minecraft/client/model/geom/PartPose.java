// Stand-in for net.minecraft.client.model.geom.PartPose (a part's pivot and rotation): only what callers need.
package net.minecraft.client.model.geom;

public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
    public static final PartPose ZERO = new PartPose(0f, 0f, 0f, 0f, 0f, 0f);

    public static PartPose offset(float x, float y, float z) {
        return new PartPose(x, y, z, 0f, 0f, 0f);
    }

    public static PartPose rotation(float xRot, float yRot, float zRot) {
        return new PartPose(0f, 0f, 0f, xRot, yRot, zRot);
    }
}
