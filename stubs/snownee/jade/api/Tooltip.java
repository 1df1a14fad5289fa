// Stand-in host side of Jade: a tooltip that keeps its lines in order.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class Tooltip implements ITooltip {
    private final List<Component> lines = new ArrayList<>();

    @Override
    public void add(Component line) {
        lines.add(line);
    }

    public List<Component> lines() {
        return List.copyOf(lines);
    }

    /** The lines as plain text, one per line. */
    public List<String> strings() {
        return lines.stream().map(Component::getString).toList();
    }
}
