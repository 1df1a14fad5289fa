package com.dradavio.items;

import com.dradavio.blockentity.AtlasCoreBlockEntity;
import com.dradavio.blocks.AtlasCoreBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModTriggers;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.security.SecurityPermission;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.SourceHelper;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Opens an Atlas Core's Terminal remotely, within a range set by its tier:
 * <ul>
 *   <li><b>Local</b>: within the configured radius of the core.</li>
 *   <li><b>Dimensional</b>: anywhere in the core's dimension.</li>
 *   <li><b>Cross-dimensional</b>: anywhere.</li>
 * </ul>
 * Bind by shift-right-clicking a core; then right-click to open its Terminal through the shared
 * {@link TerminalMenu} in Chronometer mode, consuming {@link #OPEN_COST} Source per access unless the
 * network has a resonator.
 */
public class PortableChronometerItem extends Item {

    public static final int MAX_CHARGE = 10000;
    /** Source cost to open the Terminal. */
    public static final int OPEN_COST = 20;
    /** Source drained per second. */
    public static final int DRAIN_PER_SECOND = 2;

    public enum RangeTier {
        LOCAL("local"), DIMENSIONAL("dimensional"), CROSS_DIMENSIONAL("cross_dimensional");

        /**
         * Cached so getTier indexes the array without cloning values() on every call; the index
         * order matches the wireless-tier component values 0, 1, 2.
         */
        private static final RangeTier[] VALUES = values();
        private final String key;
        RangeTier(String key) { this.key = key; }
        public String getKey() { return key; }
    }

    public PortableChronometerItem(Properties properties) {
        // The stack size is forced to one, so every bound core, tier and charge belongs to a
        // single chronometer and never has to be split across stacks.
        super(properties.stacksTo(1));
    }

    /** Range tier from the wireless-tier component, clamped to 0..2; unset reads as local. */
    public static RangeTier getTier(ItemStack stack) {
        int t = stack.getOrDefault(ModDataComponents.WIRELESS_TIER.get(), 0);
        // The clamp keeps out-of-range component values from throwing: 7 reads as
        // cross-dimensional and -1 reads as local.
        return RangeTier.VALUES[Math.max(0, Math.min(2, t))];
    }

    /** The bound core's stored dimension and position, or {@code null} if unbound. */
    @Nullable
    public static GlobalPos getBound(ItemStack stack) {
        return stack.get(ModDataComponents.BOUND_CORE.get());
    }

    @Nullable
    public static UUID getBoundId(ItemStack stack) {
        // Stays null for a stack bound to a position whose block entity was not an Atlas Core at
        // bind time; resolution then relies on the stored position alone.
        return stack.get(ModDataComponents.BOUND_CORE_ID.get());
    }

    public static int getCharge(ItemStack stack) {
        return SourceChargeHelper.get(stack);
    }

    public static void setCharge(ItemStack stack, int charge) {
        // Stored clamped to 0..MAX_CHARGE, so a negative or oversized value never reaches the
        // component.
        SourceChargeHelper.set(stack, charge, MAX_CHARGE);
    }

    /** Caches whether the bound network has a resonator; writes the component only on change. */
    public static void setResonator(ItemStack stack, boolean linked) {
        // Comparing first avoids a component write, and the stack change that follows, on every
        // open when the state is unchanged.
        if (stack.getOrDefault(ModDataComponents.RESONATOR_LINK.get(), Boolean.FALSE) != linked) {
            stack.set(ModDataComponents.RESONATOR_LINK.get(), linked);
        }
    }

    // ---------- Range model ----------

    /**
     * Whether the player is within {@code tier}'s range of {@code anchor} (a core in {@code netLevel}),
     * using the configured local radius ({@link GolemConfig#LOCAL_WIRELESS_RANGE}). Cross-dimensional =
     * anywhere; dimensional = same dimension; local = same dimension and within the radius of the core.
     */
    public static boolean inRange(int tier, Player player, Level netLevel, BlockPos anchor) {
        return inRange(tier, player, netLevel, anchor, GolemConfig.LOCAL_WIRELESS_RANGE.get());
    }

    /**
     * As {@link #inRange(int, Player, Level, BlockPos)} but with an explicit local-tier radius in blocks
     * (squared internally) rather than the configured one.
     */
    public static boolean inRange(int tier, Player player, Level netLevel, BlockPos anchor, double localRange) {
        // Tier 2 or higher means cross-dimensional and skips every check, including dimension. The
        // order matters: the dimension test must come before tier 1 returns true.
        if (tier >= 2) return true;
        if (player.level().dimension() != netLevel.dimension()) return false;
        if (tier == 1) return true;
        // The distance is measured to the block centre and compared squared, so no square root is
        // needed. With a radius of 64, a player within 4096 squared blocks of the centre passes.
        return player.distanceToSqr(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5)
                <= localRange * localRange;
    }

    /**
     * The same range decision with the player supplied as a level + position instead of a
     * {@link Player}. Semantics are identical to {@link #inRange(int, Player, Level, BlockPos)}.
     */
    public static boolean inRange(int tier, Level playerLevel, Vec3 playerPos, Level netLevel, BlockPos anchor) {
        return inRange(tier, playerLevel, playerPos, netLevel, anchor, GolemConfig.LOCAL_WIRELESS_RANGE.get());
    }

    /** {@link #inRange(int, Level, Vec3, Level, BlockPos)} with an explicit local-tier radius (blocks). */
    public static boolean inRange(int tier, Level playerLevel, Vec3 playerPos, Level netLevel, BlockPos anchor,
                                  double localRange) {
        // Same order and rules as the Player overload; the two must be kept in step.
        if (tier >= 2) return true;
        if (playerLevel.dimension() != netLevel.dimension()) return false;
        if (tier == 1) return true;
        return playerPos.distanceToSqr(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5)
                <= localRange * localRange;
    }

    // ---------- Interaction ----------

    /** Shift+right-click an {@link AtlasCoreBlock} to bind; otherwise tries to charge from the clicked block. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // With no player (for example a dispenser use) there is no one to bind for or message, so
        // the click is left to others.
        if (player == null) return InteractionResult.PASS;

        // Shift+right-click a core binds the chronometer to it.
        if (player.isShiftKeyDown() && level.getBlockState(context.getClickedPos()).getBlock() instanceof AtlasCoreBlock) {
            if (!level.isClientSide()) {
                ItemStack stack = context.getItemInHand();
                // The dimension is stored with the position, so the fallback lookup and the
                // tooltip can find the core's level without a live block entity.
                GlobalPos bound = GlobalPos.of(level.dimension(), context.getClickedPos());
                stack.set(ModDataComponents.BOUND_CORE.get(), bound);
                // The id is saved when an Atlas Core block entity is present, so a later lookup
                // can follow the same core by identity rather than only by position.
                if (level.getBlockEntity(context.getClickedPos()) instanceof AtlasCoreBlockEntity core) {
                    stack.set(ModDataComponents.BOUND_CORE_ID.get(), core.id());
                }
                player.sendOverlayMessage(Component.translatable("message.golem_logix.chronometer.bound")
                        .withStyle(ChatFormatting.AQUA));
            }
            // The client also returns SUCCESS so the hand swing plays, while only the server
            // writes the components.
            return InteractionResult.SUCCESS;
        }

        // Clicking a Source supplier block tops up the Chronometer's charge.
        if (SourceChargeHelper.tryChargeFromBlock(context, MAX_CHARGE,
                "message.golem_logix.chronometer.charged", "message.golem_logix.chronometer.nothing_to_charge",
                1.6F)) {
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /**
     * Right-click opens the bound core's Terminal via {@link #open}, locked to the slot holding the
     * chronometer (main hand → selected hotbar slot, off hand → slot 40).
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client reports success without acting; the server alone resolves the core and opens
        // the menu.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        if (player instanceof ServerPlayer sp) {
            // Slot 40 is the off-hand slot in the player inventory. The locked slot lets the menu
            // refer to the chronometer's slot.
            int locked = hand == InteractionHand.MAIN_HAND ? sp.getInventory().getSelectedSlot() : Inventory.SLOT_OFFHAND;
            return open(sp, stack, locked) ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        // A non-server player on the server side gets no menu but still reports success.
        return InteractionResult.SUCCESS;
    }

    /**
     * Opens the bound core's Terminal for {@code stack} on {@code sp} — range check, access check,
     * charge consumption, menu open — with {@code lockedSlot} pinned. Returns whether the menu was
     * opened; failures are reported to the player as overlay messages.
     */
    public static boolean open(ServerPlayer sp, ItemStack stack, int lockedSlot) {
        int tier = getTier(stack).ordinal();
        TargetCore target = resolveTargetCore(sp, stack, tier);
        if (target == null) return false;

        // Access and permissions are checked on a fresh scan from the resolved core, so they
        // reflect the network's current state.
        GolemNetwork net = GolemNetwork.scan(target.level(), target.pos());
        // Passing null asks for the network-level access error with no particular requester.
        String accessError = net.accessError(null);
        if (accessError != null) {
            sp.sendOverlayMessage(Component.translatable(accessError));
            return false;
        }
        if (!hasTerminalAccess(net, sp)) {
            sp.sendOverlayMessage(Component.translatable("message.golem_logix.security_denied"));
            return false;
        }
        // Charge is taken only after the range, access and permission checks all pass, so a denied
        // open costs nothing.
        if (!consumeOpenPower(sp, stack, net)) return false;

        sp.sendOverlayMessage(Component.translatable("message.golem_logix.chronometer.accessing").withStyle(ChatFormatting.AQUA));
        // The menu is opened with two true flags and the locked slot, and the same values are
        // written to the buffer in that order, so the client-side menu is built with matching
        // arguments.
        sp.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new TerminalMenu(id, inv, target.level(), target.pos(), null, null, true, true,
                        tier, lockedSlot),
                Component.translatable("container.golem_logix.chronometer")),
                buf -> { buf.writeBoolean(true); buf.writeBoolean(true); buf.writeVarInt(lockedSlot); });
        return true;
    }

    /** Resolves and range-checks the bound core: loaded-by-UUID fast path, stored-pos fallback. */
    @Nullable
    private static TargetCore resolveTargetCore(ServerPlayer sp, ItemStack stack, int tier) {
        Level level = sp.level();
        UUID boundId = getBoundId(stack);
        GlobalPos bound = getBound(stack);
        if (boundId == null && bound == null) {
            sp.sendOverlayMessage(Component.translatable("message.golem_logix.chronometer.unbound").withStyle(ChatFormatting.RED));
            return null;
        }

        Level netLevel = null;
        BlockPos corePos = null;
        if (boundId != null) {
            // Fast path: a loaded core found by its id, even if it has since moved from the stored
            // position. It is accepted only if it sits server-side in a loaded chunk and its block
            // is still an Atlas Core.
            AtlasCoreBlockEntity live = AtlasCoreBlockEntity.findLive(boundId);
            if (live != null && live.getLevel() != null && !live.getLevel().isClientSide()
                    && live.getLevel().isLoaded(live.getBlockPos())
                    && live.getLevel().getBlockState(live.getBlockPos()).getBlock() instanceof AtlasCoreBlock) {
                netLevel = live.getLevel();
                corePos = live.getBlockPos();
            }
        }
        // Fallback to the stored position is taken only when the id lookup failed.
        if (netLevel == null && bound != null) {
            if (level.dimension() != bound.dimension()) {
                // The advancement trigger fires whenever the dimensions differ, before the tier
                // check, so it fires even when the open is then refused.
                ModTriggers.CHRONOMETER_DIMENSION.get().trigger(sp);
            }
            if (tier < 2 && level.dimension() != bound.dimension()) {
                sp.sendOverlayMessage(Component.translatable("message.golem_logix.chronometer.other_dimension").withStyle(ChatFormatting.RED));
                return null;
            }
            // When an id is stored, the block entity at the stored position must carry that same
            // id. Otherwise another core placed at the same spot would be accepted.
            ServerLevel candidate = sp.level().getServer().getLevel(bound.dimension());
            if (candidate != null && candidate.isLoaded(bound.pos())
                    && candidate.getBlockState(bound.pos()).getBlock() instanceof AtlasCoreBlock
                    && (boundId == null || (candidate.getBlockEntity(bound.pos()) instanceof AtlasCoreBlockEntity c && boundId.equals(c.id())))) {
                netLevel = candidate;
                corePos = bound.pos();
            }
        }
        // Reached when the core is unloaded, broken, replaced, or in an unknown dimension; each of
        // these reports the "lost" message.
        if (netLevel == null || corePos == null) {
            sp.sendOverlayMessage(Component.translatable("message.golem_logix.chronometer.lost").withStyle(ChatFormatting.RED));
            return null;
        }

        // Check the dimension and range against the resolved core, which may differ from the stored position.
        if (level.dimension() != netLevel.dimension()) {
            ModTriggers.CHRONOMETER_DIMENSION.get().trigger(sp);
        }
        if (tier < 2 && level.dimension() != netLevel.dimension()) {
            sp.sendOverlayMessage(Component.translatable("message.golem_logix.chronometer.other_dimension").withStyle(ChatFormatting.RED));
            return null;
        }
        if (!inRange(tier, sp, netLevel, corePos)) {
            sp.sendOverlayMessage(Component.translatable("message.golem_logix.chronometer.out_of_range").withStyle(ChatFormatting.RED));
            return null;
        }
        return new TargetCore(netLevel, corePos);
    }

    /** Any of INSERT/EXTRACT/CRAFT lets a player into the Terminal. */
    private static boolean hasTerminalAccess(GolemNetwork net, ServerPlayer sp) {
        // The checks short-circuit, so a player with INSERT never has EXTRACT or CRAFT queried.
        return net.hasPermission(sp, SecurityPermission.INSERT)
                || net.hasPermission(sp, SecurityPermission.EXTRACT)
                || net.hasPermission(sp, SecurityPermission.CRAFT);
    }

    /**
     * The charge/resonator step of an open: a resonator-linked network costs nothing and tops the
     * stack charge off; otherwise {@link #OPEN_COST} is drained or the open is refused. When Source
     * isn't required the whole step is skipped.
     */
    private static boolean consumeOpenPower(ServerPlayer sp, ItemStack stack, GolemNetwork net) {
        // With Source disabled, the resonator flag is not refreshed, so the tooltip line that
        // depends on it is hidden as well.
        if (!SourceHelper.sourceRequired()) return true;
        boolean resonator = net.hasResonator();
        setResonator(stack, resonator);
        if (resonator) {
            // A resonator link refills the charge to full, so the bar stays full and the item
            // works again once the link is lost.
            setCharge(stack, MAX_CHARGE);
            return true;
        }
        int charge = getCharge(stack);
        // Needs the full OPEN_COST; a charge of 19 refuses the open and leaves the charge at 19.
        if (charge < OPEN_COST) {
            sp.sendOverlayMessage(Component.translatable("message.golem_logix.chronometer.empty").withStyle(ChatFormatting.RED));
            return false;
        }
        setCharge(stack, charge - OPEN_COST);
        return true;
    }

    // Play the re-equip animation only on a slot or item change, not when the stack's components change.
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Charge changes on each open; comparing only the item type keeps them from replaying the
        // equip animation.
        return slotChanged || !oldStack.is(newStack.getItem());
    }

    // Component changes don't reset block breaking; only an item change does.
    @Override
    public boolean shouldCauseBlockBreakReset(ItemStack oldStack, ItemStack newStack) {
        return !oldStack.is(newStack.getItem());
    }

    // ---------- Durability bar (charge) ----------

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return SourceChargeHelper.isBarVisible(stack, MAX_CHARGE);
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        return SourceChargeHelper.barWidth(stack, MAX_CHARGE);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return SourceChargeHelper.BAR_COLOR;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag tooltipFlag) {
        RangeTier tier = getTier(stack);
        lines.accept(Component.translatable("tooltip.golem_logix.chronometer.tier." + tier.getKey()).withStyle(ChatFormatting.DARK_AQUA));

        GlobalPos bound = getBound(stack);
        if (bound != null) {
            BlockPos p = bound.pos();
            lines.accept(Component.translatable("tooltip.golem_logix.chronometer.bound",
                            p.getX(), p.getY(), p.getZ(), bound.dimension().identifier().toString())
                    .withStyle(ChatFormatting.GRAY));
        } else {
            lines.accept(Component.translatable("tooltip.golem_logix.chronometer.unbound_hint").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        if (SourceHelper.sourceRequired()) {
            if (stack.getOrDefault(ModDataComponents.RESONATOR_LINK.get(), false)) {
                lines.accept(Component.translatable("tooltip.golem_logix.chronometer.resonator").withStyle(ChatFormatting.LIGHT_PURPLE));
            } else {
                lines.accept(Component.translatable("tooltip.golem_logix.chronometer.charge", getCharge(stack), MAX_CHARGE)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        super.appendHoverText(stack, context, display, lines, tooltipFlag);
    }

    /** The resolved core's level and position. */
    private record TargetCore(Level level, BlockPos pos) {}
}
