// Stand-in for net.neoforged.neoforge.event.TagsUpdatedEvent (game bus: tags were (re)loaded): only what the mod calls.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public abstract class TagsUpdatedEvent extends Event {
    /** Posted on the server once its data packs' tags are loaded. */
    public static class ServerDataLoad extends TagsUpdatedEvent {
    }
}
