// Stand-in for net.neoforged.neoforge.registries.RegisterEvent (posted on the mod bus once per registry; DeferredRegisters
// add their entries then): only what the mod and the launcher call. postAll is the launcher's step.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    /**
     * The host's registration step: one RegisterEvent per registry on the mod bus, components, sounds, fluid types,
     * fluids, blocks and items first (later ones may use earlier ones), then every other registry.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void postAll(IEventBus modBus) {
        // NeoForge's own registries exist before the first RegisterEvent, as in the host.
        NeoForgeRegistries.CONDITION_SERIALIZERS.key();
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>(List.of(Registries.DATA_COMPONENT_TYPE,
                Registries.SOUND_EVENT, NeoForgeRegistries.Keys.FLUID_TYPES, Registries.FLUID, Registries.BLOCK, Registries.ITEM));
        for (Identifier id : List.copyOf(BuiltInRegistries.REGISTRY.keySet())) {
            ResourceKey<? extends Registry<?>> key = ResourceKey.createRegistryKey(id);
            if (!order.contains(key)) order.add(key);
        }
        for (ResourceKey<? extends Registry<?>> key : order) {
            modBus.post(new RegisterEvent(key, NeoForgeRegistries.registry((ResourceKey) key)));
        }
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Creates the value and registers it under name, if key is this event's registry. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Identifier name, Supplier<T> valueSupplier) {
        if (!key.equals(registryKey)) return;
        MappedRegistry<T> target = (MappedRegistry<T>) registry;
        target.register(ResourceKey.create(key, name), valueSupplier.get());
    }
}
