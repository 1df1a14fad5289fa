package com.dradavio.system;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;

/**
 * A thin seam between the rest of the mod and the serialisation APIs:
 *
 * - Block-entity persistence goes through {@link ValueInput}/{@link ValueOutput}, not
 *   {@code CompoundTag}.
 * - Item and fluid stacks are serialised through their codecs, run with {@link NbtOps}
 *   bound to the registries via {@link HolderLookup.Provider#createSerializationContext}.
 */
public final class NbtBridge {
	private NbtBridge() {
	}

	/**
	 * Treats the whole compound as a map codec, so read and write cover every key of the view, not
	 * one field under a name.
	 */
	private static final MapCodec<CompoundTag> WHOLE = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

	// ── Block-entity I/O ──

	/**
	 * The whole tag of an input view, or an empty tag when there is none.
	 */
	public static CompoundTag read(ValueInput input) {
		return input.read(WHOLE).orElseGet(CompoundTag::new);
	}

	/**
	 * Writes {@code tag} in one shot via {@code output.store}.
	 */
	public static void write(ValueOutput output, CompoundTag tag) {
		output.store(WHOLE, tag);
	}

	private static RegistryOps<Tag> ops(HolderLookup.Provider registries) {
		return registries.createSerializationContext(NbtOps.INSTANCE);
	}

	// ── Item ──

	public static Tag saveItem(ItemStack stack, HolderLookup.Provider registries) {
		return ItemStack.CODEC.encodeStart(ops(registries), stack).getOrThrow();
	}

	/** Merges an item's encoded fields into {@code into}. */
	public static CompoundTag saveItemInto(ItemStack stack, HolderLookup.Provider registries, CompoundTag into) {
		// Only a compound encoding is merged; any other tag type leaves into unchanged. Keys
		// already in into are overwritten by the item's fields.
		if (saveItem(stack, registries) instanceof CompoundTag t) into.merge(t);
		return into;
	}

	public static Optional<ItemStack> loadItem(HolderLookup.Provider registries, Tag tag) {
		// A decode failure and a stack that decodes as empty both give an empty Optional, so
		// callers never see an empty stack.
		return ItemStack.CODEC.parse(ops(registries), tag).result().filter(s -> !s.isEmpty());
	}

	// ── Fluid ──

	public static Tag saveFluid(FluidStack stack, HolderLookup.Provider registries) {
		return FluidStack.CODEC.encodeStart(ops(registries), stack).getOrThrow();
	}

	public static Optional<FluidStack> loadFluid(HolderLookup.Provider registries, Tag tag) {
		return FluidStack.CODEC.parse(ops(registries), tag).result().filter(s -> !s.isEmpty());
	}

	// ── Single-slot tank <-> compound ──

	/**
	 * Serialises the fluid in slot 0 of a fluid tank. Returns an EMPTY tag for an
	 * empty slot — callers test {@link CompoundTag#isEmpty()}.
	 */
	public static CompoundTag saveTank(FluidStacksResourceHandler tank, HolderLookup.Provider registries) {
		FluidStack f = Transfers.getFluid(tank, 0);
		// The cast assumes the fluid codec encodes a non-empty stack as a compound. Empty slots
		// skip encoding, so loadTank can tell them apart by an empty tag.
		return f.isEmpty() ? new CompoundTag() : (CompoundTag) saveFluid(f, registries);
	}

	/** Restores slot 0 from {@link #saveTank} (an empty tag clears it). */
	public static void loadTank(FluidStacksResourceHandler tank, HolderLookup.Provider registries, CompoundTag tag) {
		// An empty tag and a tag that fails to parse both clear the slot. A bad save therefore
		// drains the tank rather than keeping old contents.
		FluidStack f = tag.isEmpty() ? FluidStack.EMPTY
			: loadFluid(registries, tag).orElse(FluidStack.EMPTY);
		tank.set(0, FluidResource.of(f), f.getAmount());
	}

	// ── Registry access ──

	public static HolderLookup.Provider registries(BlockEntity be) {
		// Prefers the block entity's own level. Without a level, the running server's registries
		// are used, and RegistryAccess.EMPTY when there is no server, so registry-bound entries
		// may not resolve.
		if (be.getLevel() != null) return be.getLevel().registryAccess();
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		return server != null ? server.registryAccess() : RegistryAccess.EMPTY;
	}
}
