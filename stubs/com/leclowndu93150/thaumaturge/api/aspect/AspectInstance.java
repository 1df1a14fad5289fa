// Stand-in for com.leclowndu93150.thaumaturge.api.aspect.AspectInstance (an amount of one aspect): only what the mod calls.
package com.leclowndu93150.thaumaturge.api.aspect;

import net.minecraft.core.Holder;

public record AspectInstance(Holder<IAspect> aspect, int amount) {
}
