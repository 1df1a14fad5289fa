package com.dradavio.items;

import com.dradavio.blockentity.CopperTankBlockEntity;
import com.dradavio.init.ModDataComponents;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidUtil;
import net.neoforged.neoforge.transfer.fluid.ItemAccessFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Copper tank block item that keeps its fluid and capacity in data components on the stack, so a filled tank can be
 * carried in the inventory.
 *
 * <p>In place-mode the held block places via {@code super}; in bucket-mode {@link #useOn} passes and the right-click
 * falls to {@link #use}, which performs the bucket interaction against the world directly (mirroring vanilla
 * {@link net.minecraft.world.item.BucketItem}). Sneak+right-click toggles the mode.
 */
public class CopperTankItem extends ModBlockItem {

    public CopperTankItem(Block block, String tooltipKey, Properties properties) {
        super(block, tooltipKey, properties);
    }

    /** Raw stored fluid, defaulting to empty, without a copy. Read-only callers use this. */
    private static SimpleFluidContent rawFluid(ItemStack stack) {
        // Callers only read the returned content and never change it.
        return stack.getOrDefault(ModDataComponents.TANK_FLUID.get(), SimpleFluidContent.EMPTY);
    }

    public static FluidStack fluid(ItemStack stack) {
        // A copy, so callers can rescale or empty it without touching the stored component.
        return rawFluid(stack).copy();
    }

    public static int capacity(ItemStack stack) {
        // The 16000 default must match the one in Contents.capacityOf, or the tooltip and the
        // handler disagree on a stack without a capacity component.
        return stack.getOrDefault(ModDataComponents.TANK_CAPACITY.get(), CopperTankBlockEntity.CAPACITY);
    }

    public static boolean bucketMode(ItemStack stack) {
        return stack.getOrDefault(ModDataComponents.BUCKET_MODE.get(), false);
    }

    /** Shared wording for the fill level. */
    public static Component contentsLine(FluidStack fluid, int capacity) {
        Component name = fluid.isEmpty() ? Component.translatable("message.golem_logix.copper_tank.empty") : fluid.getHoverName();
        return Component.translatable("message.golem_logix.copper_tank.contents", name, mb(fluid.getAmount()), mb(capacity));
    }

    /** Digit-grouped amount ({@code 1 000}). */
    public static String mb(int amount) {
        StringBuilder sb = new StringBuilder(Integer.toString(amount));
        // Grouping stops before the minus sign so no space follows it. 1234567 gives "1 234 567",
        // -1000 gives "-1 000", and 999 stays "999".
        int minIndex = amount < 0 ? 1 : 0;
        for (int i = sb.length() - 3; i > minIndex; i -= 3) sb.insert(i, ' ');
        return sb.toString();
    }

    /**
     * Fluid handler over the tank stack: the stored fluid lives in the stack's tank-fluid component, and the capacity
     * is read from the stack's tank-capacity component.
     */
    public static final class Contents extends ItemAccessFluidHandler {

        private static int capacityOf(ItemAccess access) {
            // Reads the stack currently in the access, so the capacity follows whatever stack the
            // access now holds.
            return access.getResource().getComponents().getOrDefault(ModDataComponents.TANK_CAPACITY.get(), CopperTankBlockEntity.CAPACITY);
        }

        public Contents(ItemAccess access) {
            // The constructor captures the capacity once. The override below re-reads it on every
            // call, so a later capacity change is honoured.
            super(access, ModDataComponents.TANK_FLUID.get(), capacityOf(access));
        }

        @Override
        protected int getCapacity(int index, FluidResource resource) {
            // The index and resource are ignored, so every fluid gets the same limit.
            return capacityOf(itemAccess);
        }
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Bucket-mode leaves the right-click to use(); place-mode places the held block like any block item.
        if (bucketMode(context.getItemInHand())) return InteractionResult.PASS;
        return super.useOn(context);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Sneaking toggles the mode before any bucket handling, so a sneak-click never moves
        // fluid.
        if (player.isSecondaryUseActive()) return toggleBucketMode(level, player, stack);
        // In place-mode the item does nothing in the air. Placement is left to useOn.
        if (!bucketMode(stack)) return InteractionResult.PASS;
        return useBucketMode(level, player, hand, stack);
    }

    private static InteractionResult toggleBucketMode(Level level, Player player, ItemStack stack) {
        boolean on = !bucketMode(stack);
        // The mode is set on both sides so the client shows it at once. The message is sent from
        // the server only, so it appears once.
        stack.set(ModDataComponents.BUCKET_MODE.get(), on);
        if (!level.isClientSide()) {
            player.sendOverlayMessage(Component.translatable(
                    on ? "message.golem_logix.copper_tank.bucket_on" : "message.golem_logix.copper_tank.bucket_off"));
        }
        return InteractionResult.SUCCESS;
    }

    /** Both bucket directions, mirroring vanilla {@link net.minecraft.world.item.BucketItem}. */
    private InteractionResult useBucketMode(Level level, Player player, InteractionHand hand, ItemStack stack) {
        // SOURCE_ONLY lets the ray stop at source blocks so they can be picked up. Flowing fluid
        // is passed through.
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResult.PASS;
        BlockPos pos = hit.getBlockPos();
        Direction face = hit.getDirection();
        // Both the aimed block and the block beside the hit face must be usable, since fluid may
        // go to either.
        if (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos.relative(face), face, stack)) return InteractionResult.FAIL;
        // The client only reports success. The transfer runs on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // The handler writes back to the stack in the player's hand. A missing capability yields
        // null, which bucket() treats as no transfer.
        ResourceHandler<FluidResource> contents = stack.getCapability(Capabilities.Fluid.ITEM, ItemAccess.forPlayerInteraction(player, hand));
        return bucket(contents, player, level, pos, face) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    /**
     * Tries to pick up fluid at {@code pos}, then to place fluid at {@code pos}, then at the block beside {@code face};
     * true if any of them moved fluid.
     */
    public static boolean bucket(@Nullable ResourceHandler<FluidResource> contents, @Nullable Player player, Level level, BlockPos pos, Direction face) {
        if (contents == null) return false;

        // Pickup runs first, so a tank aimed at a source block fills before it ever tries to
        // place.
        if (!FluidUtil.tryPickupFluid(contents, player, level, pos, face, null).isEmpty()) return true;
        if (!FluidUtil.tryPlaceFluid(contents, player, level, pos, true, null).isEmpty()) return true;
        // The last try is the block in front of the hit face, as when pouring against a solid
        // wall.
        if (!FluidUtil.tryPlaceFluid(contents, player, level, pos.relative(face), true, null).isEmpty()) return true;
        return false;
    }

    /** Fill bar while the tank holds anything: full bar = full tank. */
    public boolean isBarVisible(ItemStack stack) {
        // The bar is hidden while the tank is empty.
        return !rawFluid(stack).isEmpty();
    }

    public int getBarWidth(ItemStack stack) {
        // For 8000 of 16000, 13 * 0.5 = 6.5, which rounds to 7. Math.max guards against a zero
        // capacity, and Math.min caps any overfill at a full bar of 13.
        return Math.min(13, Math.round(13f * rawFluid(stack).getAmount() / Math.max(1, capacity(stack))));
    }

    public int getBarColor(ItemStack stack) {
        return 0x3FB8E8; // fluid blue
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> lines, TooltipFlag tooltipFlag) {
        // contentsLine returns an immutable Component, so it is copied before being styled.
        lines.accept(contentsLine(fluid(stack), capacity(stack)).copy().withStyle(ChatFormatting.AQUA));
        lines.accept(Component.translatable(bucketMode(stack)
                ? "tooltip.golem_logix.copper_tank.bucket_on" : "tooltip.golem_logix.copper_tank.bucket_off")
                .withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, context, display, lines, tooltipFlag);
    }
}
