package com.dradavio.menu;

import com.dradavio.crafting.CraftingCpu;
import com.dradavio.crafting.CraftingJob;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModMenus;
import com.dradavio.network.MonitorPayload;
import com.dradavio.security.SecurityPermission;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.ItemKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Menu of the Recipe Monitor: the server periodically syncs the network's
 * crafting CPUs to the client as {@link MonitorPayload}s instead of slot
 * data.
 *
 * <p>Cancelling a job is the menu's one write action, dispatched through
 * {@link #clickMenuButton}: button {@code 100 + index} targets the index-th
 * CPU of the last payload sent, so the client never names a CPU by
 * identity. Targets no longer present on the network are ignored.</p>
 */
public class RecipeMonitorMenu extends GolemMenu {

    /** Buttons ≥ this cancel the job of the CPU at {@code id - BUTTON_CANCEL_BASE}. */
    public static final int BUTTON_CANCEL_BASE = 100;

    /** Most step entries synced per CPU. */
    private static final int MAX_STEPS = 27;

    /**
     * Level and position are null on the client, which disables syncing and button handling there.
     */
    @Nullable
    private final Level level;
    @Nullable
    private final BlockPos pos;
    private final ContainerLevelAccess access;
    private final Player player;

    /** CPU order of the last payload — the button → CPU mapping, never exposed to the client. */
    private List<CraftingCpu> sentOrder = List.of();
    /**
     * Null means nothing has been sent yet, or a resend is forced.
     */
    private MonitorPayload lastSent;

    /** Client-side: the newest sync. */
    @Nullable
    public MonitorPayload clientData;
    /** Bumps on every received payload so screens can detect a new sync. */
    public int clientVersion = 0;

    public static RecipeMonitorMenu fromNetwork(final int id, final Inventory inv,
                                                final RegistryFriendlyByteBuf buf) {
        return new RecipeMonitorMenu(id, inv, null, null, ContainerLevelAccess.NULL);
    }

    public RecipeMonitorMenu(final int id, final Inventory inv, @Nullable final Level level,
                             @Nullable final BlockPos pos, final ContainerLevelAccess access) {
        super(ModMenus.RECIPE_MONITOR.get(), id);
        this.level = level;
        this.pos = pos;
        this.access = access;
        this.player = inv.player;
    }

    /** Stores a payload received from the server. */
    public void clientReceive(final MonitorPayload payload) {
        this.clientData = payload;
        // Screens compare this counter to notice a new payload even when its contents are
        // unchanged.
        this.clientVersion++;
    }

    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        // Ids below the base belong to other buttons; the client has no level, so it never acts
        // here.
        if (id < BUTTON_CANCEL_BASE || this.level == null || this.pos == null) return false;
        final int index = id - BUTTON_CANCEL_BASE;
        // Only indices within the last sent list are valid, so a stale or forged index cannot
        // reach a CPU that was never shown.
        if (index >= this.sentOrder.size()) return false;
        final GolemNetwork net = GolemNetwork.get(this.level, this.pos);
        // The cancel is refused while the network reports an access error for this position.
        if (net.accessError(this.pos) != null) return false;
        // Either CRAFT or BUILD permission is enough to cancel.
        if (!net.hasPermission(player, SecurityPermission.CRAFT)
                && !net.hasPermission(player, SecurityPermission.BUILD)) return false;
        final CraftingCpu target = this.sentOrder.get(index);
        // Identity check against the live network: the CPUs of a sync may
        // no longer be part of it.
        for (final CraftingCpu cpu : net.cpus()) {
            if (cpu == target && !cpu.isRemoved()) {
                cpu.cancelJob();
                this.lastSent = null; // forces a resend on the next sync
                return true;
            }
        }
        return false;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Only the server side sends, and only every 10 game ticks, to limit traffic.
        if (this.level == null || this.pos == null || !(this.player instanceof ServerPlayer sp)
                || this.level.getGameTime() % 10 != 0) return;
        final GolemNetwork net = GolemNetwork.get(this.level, this.pos);
        final String err = net.accessError(this.pos);
        final List<MonitorPayload.Cpu> list = new ArrayList<>();
        final List<CraftingCpu> order = new ArrayList<>();
        if (err == null) {
            // The list is copied so sorting does not reorder the network's own list.
            final List<CraftingCpu> cpus = new ArrayList<>(net.cpus());
            // Busy CPUs first, then a stable order.
            cpus.sort(Comparator.comparing(CraftingCpu::isIdle)
                    .thenComparingLong(c -> c.cpuPos().asLong())
                    .thenComparingInt(CraftingCpu::core));
            for (final CraftingCpu cpu : cpus) {
                // Removed CPUs are left out of both the payload and the button mapping, so their
                // indices stay aligned.
                if (cpu.isRemoved()) continue;
                order.add(cpu);
                list.add(describe(cpu));
            }
        }
        final MonitorPayload p = new MonitorPayload(this.containerId,
                err == null ? "" : err, list);
        this.sentOrder = order; // the button mapping updates even when no payload is sent
        // A payload equal to the last one is not sent again.
        if (!samePayload(p, this.lastSent)) {
            this.lastSent = p;
            PacketDistributor.sendToPlayer(sp, p);
        }
    }

    /** Structural equivalence without list equality — {@code ItemStack.equals} is identity. */
    private static boolean samePayload(final MonitorPayload a, @Nullable final MonitorPayload b) {
        if (b == null || a.containerId() != b.containerId() || !a.error().equals(b.error())
                || a.cpus().size() != b.cpus().size()) return false;
        for (int i = 0; i < a.cpus().size(); i++) {
            if (!sameCpu(a.cpus().get(i), b.cpus().get(i))) return false;
        }
        return true;
    }

    private static boolean sameCpu(final MonitorPayload.Cpu a, final MonitorPayload.Cpu b) {
        return a.pos().equals(b.pos()) && a.core() == b.core() && a.state() == b.state()
                && a.coprocessors() == b.coprocessors() && a.done() == b.done() && a.total() == b.total()
                && ItemStack.matches(a.current(), b.current())
                && sameSteps(a.targets(), b.targets()) && sameSteps(a.steps(), b.steps())
                && sameSteps(a.waiting(), b.waiting());
    }

    private static boolean sameSteps(final List<MonitorPayload.Step> a, final List<MonitorPayload.Step> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).left() != b.get(i).left()
                    || !ItemStack.matches(a.get(i).item(), b.get(i).item())) return false;
        }
        return true;
    }

    private static MonitorPayload.Cpu describe(final CraftingCpu cpu) {
        final CraftingJob job = cpu.getJob();
        if (job == null) {
            // An idle CPU is sent with state -1 and empty lists.
            return new MonitorPayload.Cpu(cpu.cpuPos(), cpu.core(), -1, cpu.getCoprocessors(),
                    0, 0, ItemStack.EMPTY, List.of(), List.of(), List.of());
        }
        final List<MonitorPayload.Step> targets = new ArrayList<>();
        for (final Map.Entry<ItemKey, Long> e : job.targets().entrySet()) {
            targets.add(new MonitorPayload.Step(e.getKey().stack(), e.getValue()));
        }
        final List<MonitorPayload.Step> steps = new ArrayList<>();
        for (final CraftingJob.StepState s : job.steps()) {
            // Finished steps are skipped, and at most MAX_STEPS are kept.
            if (s.remaining <= 0 || steps.size() >= MAX_STEPS) continue;
            final ItemStack out = s.pattern.primaryOutput(); // first output only
            if (!out.isEmpty()) {
                // Amount left is in items, not executions: 3 remaining runs of a 4-item output
                // show as 12.
                steps.add(new MonitorPayload.Step(out.copyWithCount(1), s.remaining * out.getCount()));
            }
        }
        final List<MonitorPayload.Step> waiting = new ArrayList<>();
        for (final Map.Entry<ItemKey, Long> e : job.awaiting().entrySet()) {
            // At most 9 awaited items are synced.
            if (waiting.size() >= 9) break;
            waiting.add(new MonitorPayload.Step(e.getKey().stack(), e.getValue()));
        }
        return new MonitorPayload.Cpu(cpu.cpuPos(), cpu.core(), job.status().ordinal(),
                cpu.getCoprocessors(), job.doneExecutions(), job.totalExecutions(),
                job.current().stack(), targets, steps, waiting);
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        // Shift-click does nothing, since this menu has no item slots.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(final Player player) {
        return stillValid(this.access, player, ModBlocks.RECIPE_MONITOR.get())
                && this.access.evaluate((lvl, p) -> {
            // The permission check is skipped on the client or when the chunk is unloaded, so the
            // menu stays open in those cases.
            if (lvl.isClientSide() || !lvl.isLoaded(p)) return true;
            final GolemNetwork net = GolemNetwork.get(lvl, p);
            return net.hasPermission(player, SecurityPermission.CRAFT)
                    || net.hasPermission(player, SecurityPermission.BUILD);
        }, true);
    }
}
