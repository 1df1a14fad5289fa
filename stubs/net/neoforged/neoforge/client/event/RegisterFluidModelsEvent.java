// Stand-in for net.neoforged.neoforge.client.event.RegisterFluidModelsEvent (mod bus: the model each fluid is drawn with): keeps them for tests.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.core.Holder;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterFluidModelsEvent extends Event implements IModBusEvent {
    private final Map<Holder<Fluid>, FluidModel.Unbaked> models = new LinkedHashMap<>();

    @SafeVarargs
    public final void register(FluidModel.Unbaked model, Holder<Fluid>... fluids) {
        for (Holder<Fluid> fluid : fluids) {
            if (models.putIfAbsent(fluid, model) != null) throw new IllegalArgumentException("Fluid " + fluid + " already has a model");
        }
    }

    public Map<Holder<Fluid>, FluidModel.Unbaked> registered() {
        return Collections.unmodifiableMap(models);
    }
}
