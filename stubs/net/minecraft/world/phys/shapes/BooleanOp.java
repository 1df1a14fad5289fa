// Stand-in for net.minecraft.world.phys.shapes.BooleanOp (how two shapes combine, cell by cell): only what the mod calls.
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;
    BooleanOp AND = (a, b) -> a && b;
    BooleanOp OR = (a, b) -> a || b;

    boolean apply(boolean first, boolean second);
}
