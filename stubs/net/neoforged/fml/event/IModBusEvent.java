// Stand-in for net.neoforged.fml.event.IModBusEvent (marks events posted on a mod's own bus): the launcher routes by it.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
