// Stand-in for net.minecraft.client.model.geom.ModelPart (a baked model part: pose, cubes, named children): only what the mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1f;
    public float yScale = 1f;
    public float zScale = 1f;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    /** Moves to the part's pivot (in 1/16 block units), then turns Z, Y, X and scales. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0f || yRot != 0f || zRot != 0f) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1f || yScale != 1f || zScale != 1f) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        render(pose, consumer, light, overlay, -1);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose p = pose.last();
        for (Cube cube : cubes) cube.emit(p, consumer, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, consumer, light, overlay, color);
        pose.popPose();
    }

    /** An axis-aligned box in 1/16 block units; each face is written with the whole texture. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        void emit(PoseStack.Pose p, VertexConsumer vc, int light, int overlay, int color) {
            float x0 = minX / 16f, y0 = minY / 16f, z0 = minZ / 16f, x1 = maxX / 16f, y1 = maxY / 16f, z1 = maxZ / 16f;
            face(p, vc, Direction.DOWN, light, overlay, color, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
            face(p, vc, Direction.UP, light, overlay, color, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
            face(p, vc, Direction.NORTH, light, overlay, color, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0);
            face(p, vc, Direction.SOUTH, light, overlay, color, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1);
            face(p, vc, Direction.WEST, light, overlay, color, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1);
            face(p, vc, Direction.EAST, light, overlay, color, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0);
        }

        private static void face(PoseStack.Pose p, VertexConsumer vc, Direction d, int light, int overlay, int color,
                                 float... c) {
            float nx = d.getStepX(), ny = d.getStepY(), nz = d.getStepZ();
            // The game takes each face's UV rectangle from the cube's texOffs and the layer's
            // texture size. Here u and v always run from 0 to 1, whatever those values are.
            float[] us = {0f, 0f, 1f, 1f};
            float[] vs = {0f, 1f, 1f, 0f};
            for (int i = 0; i < 4; i++) {
                vc.addVertex(p, c[i * 3], c[i * 3 + 1], c[i * 3 + 2]).setColor(color).setUv(us[i], vs[i])
                        .setOverlay(overlay).setLight(light).setNormal(p, nx, ny, nz);
            }
        }
    }
}
