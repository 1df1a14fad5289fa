/*
 * Builds the Cryo Calculator menu: upgrade and player slots, one synced data value for the
 * redstone mode, and a side channel that pushes job status to the viewing player. On the server,
 * broadcastChanges builds a CalculatorStatusPayload every fifth game tick and sends it only when
 * it differs from the last payload sent, compared field by field and stack by stack. Button 0
 * cancels the block entity's job after a permission check, and the redstone button cycles the
 * mode.
 */
package com.dradavio.menu;

import com.dradavio.blockentity.CryoCalculatorBlockEntity;
import com.dradavio.crafting.CraftingJob;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModMenus;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.network.CalculatorStatusPayload;
import com.dradavio.security.SecurityPermission;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.Ingredients;
import com.dradavio.system.ItemKey;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Container menu for the Cryo Calculator: the upgrade slots, a redstone button,
 * a cancel button and the server→client status stream a
 * {@link CalculatorStatusPayload} drives (job state and network online state).
 * The client-side menu has a {@code null} block entity and a dummy upgrade
 * container, so every block entity access is null-checked.
 */
public class CalculatorMenu extends GolemMenu {

    public static final int IMAGE_HEIGHT = 228;
    public static final int IMAGE_WIDTH = 176;

    @Nullable
    private final CryoCalculatorBlockEntity be;
    private final ContainerLevelAccess access;
    private final Player player;
    private final ContainerData data;
    /**
     * Null until the first send, which makes sameStatus report a change so the first poll always
     * sends.
     */
    private CalculatorStatusPayload lastSent = null;
    /** Latest status received on the client. */
    public CalculatorStatusPayload clientStatus = null;

    /** Client constructor: no block entity. */
    public static CalculatorMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client copy gets a dummy upgrade container of the spec's size and one data slot, so
        // its slot layout and data count match the server menu.
        return new CalculatorMenu(id, inv, null, new SimpleContainer(UpgradeSpec.CALCULATOR.slots()),
                new SimpleContainerData(1), ContainerLevelAccess.NULL);
    }

    public CalculatorMenu(int id, Inventory inv, @Nullable CryoCalculatorBlockEntity be,
                          Container upgrades, ContainerData data, ContainerLevelAccess access) {
        super(ModMenus.CALCULATOR.get(), id);
        this.be = be;
        this.access = access;
        // Kept so broadcastChanges can find the ServerPlayer to send status to.
        this.player = inv.player;
        this.data = data;
        addUpgradeSlots(upgrades, UpgradeSpec.CALCULATOR, 181, 8);
        addPlayerSlots(inv, 8, 146);
        addDataSlots(data);
    }

    public RedstoneMode redstoneMode() {
        return RedstoneMode.byId(data.get(0));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button 0 acts only with a live block entity; on the client be is null, so the click
        // falls through to the checks below.
        if (id == 0 && be != null && !be.isRemoved()) {
            // Cancelling needs craft or build permission on the network.
            if (be.getLevel() != null && !be.getLevel().isClientSide()) {
                // The permission check runs only server-side: a player holding neither CRAFT nor
                // BUILD on the network at the block's position is refused and no job is cancelled.
                var net = GolemNetwork.get(be.getLevel(), be.getBlockPos());
                if (!net.hasPermission(player, SecurityPermission.CRAFT)
                        && !net.hasPermission(player, SecurityPermission.BUILD)) {
                    return false;
                }
            }
            be.cancelJob();
            return true;
        }
        if (id == BUTTON_REDSTONE) {
            // The new ordinal goes into data slot 0, which addDataSlots syncs to the client.
            data.set(0, redstoneMode().next(true).ordinal());
            return true;
        }
        return false;
    }

    /** Push the live job + network status to the opening player on change. */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Nothing is pushed from the client copy, for a removed block entity, or when the block
        // entity has no level.
        if (be == null || be.isRemoved() || be.getLevel() == null
                || !(player instanceof ServerPlayer sp)) {
            return;
        }
        // Poll (and compare) every 5 ticks rather than building a payload every tick.
        if (sp.level().getGameTime() % 5 != 0) return;
        // The online flag comes from the network found at the block's position, read each poll.
        GolemNetwork net = GolemNetwork.get(be.getLevel(), be.getBlockPos());
        CalculatorStatusPayload p = buildStatus(net.isOnline());
        // Sending only on change keeps an unchanged job from producing a packet every fifth tick.
        if (!sameStatus(p, lastSent)) {
            lastSent = p;
            PacketDistributor.sendToPlayer(sp, p);
        }
    }

    /** Own job → full status with contents; helping another job → its stats only; none → idle status. */
    private CalculatorStatusPayload buildStatus(boolean online) {
        CraftingJob job = be.getJob();
        // A helped job is looked up only when the block entity has no job of its own, so its own
        // job always wins.
        CraftingJob helped = job == null ? be.helpedJob() : null;
        if (helped != null) {
            // Helped job: stats only, no contents.
            return new CalculatorStatusPayload(containerId, helped.status().ordinal(),
                    helped.doneExecutions(), helped.totalExecutions(), be.getCoprocessors(),
                    be.getWorkers(), helped.awaitingTotal(), online,
                    helped.target().toStack(1), helped.amount(), List.of(), true);
        }
        // State -1 with an empty target marks the idle status.
        if (job == null) {
            return new CalculatorStatusPayload(containerId, -1, 0, 0, be.getCoprocessors(),
                    be.getWorkers(), 0, online, ItemStack.EMPTY, 0, List.of(), false);
        }
        // Sync up to eight entries of the job's inventory.
        List<ItemStack> contents = new ArrayList<>();
        // The map's iteration order decides which eight entries are sent, and sameStatus compares
        // contents in list order.
        for (Map.Entry<ItemKey, Long> e : job.inventory().entrySet()) {
            if (contents.size() >= 8) break;
            // Long counts are clamped to int, e.g. 3,000,000,000 becomes 2,147,483,647; fluid keys
            // become a fluid ghost carrying that amount, item keys a stack of that size.
            int n = (int) Math.min(e.getValue(), Integer.MAX_VALUE);
            contents.add(Ingredients.isFluid(e.getKey())
                    ? FluidGhostItem.withAmount(e.getKey().stack(), n)
                    : e.getKey().toStack(n));
        }
        return new CalculatorStatusPayload(containerId, job.status().ordinal(),
                job.doneExecutions(), job.totalExecutions(), be.getCoprocessors(), be.getWorkers(),
                job.awaitingTotal(), online, job.target().toStack(1), job.amount(), contents, false);
    }

    private static boolean sameStatus(CalculatorStatusPayload a, @Nullable CalculatorStatusPayload b) {
        // Scalar fields are compared first, then the target with ItemStack.matches, then the
        // contents length, before any per-entry check.
        if (b == null || a.containerId() != b.containerId() || a.state() != b.state()
                || a.done() != b.done() || a.total() != b.total()
                || a.coprocessors() != b.coprocessors() || a.workers() != b.workers()
                || a.awaiting() != b.awaiting() || a.online() != b.online()
                || a.amount() != b.amount() || a.helping() != b.helping()
                || !ItemStack.matches(a.target(), b.target())
                || a.contents().size() != b.contents().size()) {
            return false;
        }
        for (int i = 0; i < a.contents().size(); i++) {
            // Entries are matched pairwise by position, so the same stacks in a different order
            // count as a change.
            if (!ItemStack.matches(a.contents().get(i), b.contents().get(i))) return false;
        }
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // Validity is delegated to stillValidNetwork with the Cryo Calculator block and the menu's
        // level access.
        return stillValidNetwork(access, player, ModBlocks.CRYO_CALCULATOR.get());
    }
}
