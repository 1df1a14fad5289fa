/*
 * Keeps tooltip lines in an ArrayList and passes each inserted line to a consumer as it is added.
 * Because AbstractList's add(line) delegates to add(int, line), both appends and positional
 * inserts reach the sink.
 */
package com.dradavio.items;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * A list of tooltip lines that also forwards every added line to a sink.
 */
public final class TooltipLines extends AbstractList<Component> {

    private final Consumer<Component> sink;
    private final List<Component> lines = new ArrayList<>();

    public TooltipLines(Consumer<Component> sink) {
        this.sink = sink;
    }

    @Override
    public void add(int index, Component line) {
        // The list insert runs first, so an out-of-range index throws before the sink ever sees
        // the line.
        this.lines.add(index, line);
        this.sink.accept(line);
    }

    @Override
    public Component get(int index) {
        return this.lines.get(index);
    }

    @Override
    public int size() {
        return this.lines.size();
    }
}
