package com.dradavio.blockentity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

/**
 * An extension to {@link SimpleContainer} that notifies its listeners whenever {@link #setChanged()} is
 * called.
 */
public class ListeningContainer extends SimpleContainer {

  private final List<Consumer<Container>> listeners = new ArrayList<>();

  /**
   * Create a ListeningContainer with a set capacity.
   * 
   * @param size The capacity of the container.
   */
  public ListeningContainer(int size) {
    super(size);
  }

  /**
   * Adds a listener that is called whenever {@link #setChanged()} is called.
   * 
   * @param listener The listener to add.
   */
  public void addListener(Consumer<Container> listener) {
    listeners.add(listener);
  }

  /**
   * Removes a listener from the list.
   * 
   * @param listener The listener to remove from the list.
   */
  public void removeListener(Consumer<Container> listener) {
    listeners.remove(listener);
  }

  @Override
  public void setChanged() {
    super.setChanged();

    // The early return skips making a copy when nobody is listening.
    if (listeners.isEmpty()) {
      return;
    }
    /* iterate a snapshot in case a listener removes itself or another */
    for (Consumer<Container> l : List.copyOf(listeners)) {
      l.accept(this);
    }
  }

}
