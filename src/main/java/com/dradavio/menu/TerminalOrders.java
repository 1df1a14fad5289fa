/*
 * Handles the server side of the terminal's crafting orders: a single-item request that is either
 * previewed or started, and a batch pre-craft of several items. Both paths check the CRAFT
 * permission first, skip keys the network cannot craft, clamp amounts and hand a LinkedHashMap of
 * targets to net.startCrafting. The single request always answers the popup through sendPlan,
 * which folds a CraftingPlan into per-item rows with planEntries. The batch path reports only in
 * chat, through reportStart and reportMissing. Both handlers return true only when a start was
 * attempted.
 */
package com.dradavio.menu;

import com.dradavio.crafting.CraftingPlan;
import com.dradavio.crafting.CraftingPlanner;
import com.dradavio.network.CraftPlanPayload;
import com.dradavio.network.CraftRequestPayload;
import com.dradavio.security.SecurityPermission;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.ItemKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side handlers for the crafting-order packets (preview / start a request, pre-craft a
 * batch) and the {@link CraftPlanPayload} the result is reported back through.
 */
final class TerminalOrders {

    /**
     * Per-request caps: a single order is clamped to a million items, each pre-craft entry to
     * 4,096, and the chat list of missing items to 8 lines.
     */
    private static final long MAX_CRAFT_AMOUNT = 1_000_000L;
    private static final int MAX_PRECRAFT_AMOUNT = 4_096;
    private static final int MAX_MISSING_CHAT_LINES = 8;

    private TerminalOrders() {}

    /** Preview or start a crafting order for the "craft" popup. Sends the resulting plan back. */
    static boolean handleCraftRequest(ServerPlayer sp, int containerId, GolemNetwork net,
            CraftRequestPayload p) {
        if (!net.hasPermission(sp, SecurityPermission.CRAFT)) {
            // The popup still gets an answer on denial, as OFFLINE with no rows, zero steps and
            // zero executions.
            sendPlan(sp, containerId, p.request(), CraftPlanPayload.Status.OFFLINE, null);
            sp.sendOverlayMessage(Component.translatable("message.golem_logix.security_denied"));
            return false;
        }
        ItemKey key = ItemKey.of(p.key());
        // Clamped into 1..1,000,000, so a requested 0 or a negative amount becomes 1 and 5,000,000
        // becomes 1,000,000.
        long amount = Math.max(1, Math.min(p.amount(), MAX_CRAFT_AMOUNT));
        Component name = key.stack().getHoverName();
        if (!net.canCraft(key)) {
            sendPlan(sp, containerId, p.request(), CraftPlanPayload.Status.NO_PATTERN, null);
            return false;
        }
        // A preview only plans and reserves nothing, so it returns false like the rejected paths.
        if (p.preview()) {
            CraftingPlan plan = CraftingPlanner.plan(net, key, amount);
            CraftPlanPayload.Status status = plan.missing().isEmpty()
                    ? CraftPlanPayload.Status.OK : CraftPlanPayload.Status.MISSING;
            sendPlan(sp, containerId, p.request(), status, plan);
            return false;
        }
        // Start the order.
        Map<ItemKey, Long> one = new LinkedHashMap<>();
        one.put(key, amount);
        // startCrafting takes a target map, so the single item goes in as a one-entry map.
        GolemNetwork.StartResult result = net.startCrafting(one, sp.getUUID(), null);
        // Always send a plan back, planning afresh if the start produced none.
        CraftPlanPayload.Status status = mapStartStatus(result.type());
        // When the start result carries no plan, a fresh one is computed so the popup still shows
        // rows and totals.
        CraftingPlan plan = result.plan() != null ? result.plan() : CraftingPlanner.plan(net, key, amount);
        sendPlan(sp, containerId, p.request(), status, plan);
        if (status == CraftPlanPayload.Status.STARTED) {
            sp.sendOverlayMessage(Component.translatable("message.golem_logix.craft.started",
                            amount, name, plan.totalExecutions())
                    .withStyle(ChatFormatting.AQUA));
        }
        // True whenever a start was attempted, including MISSING, NO_CPU and other failed
        // outcomes.
        return true;
    }

    /** Craft a batch of items in one order; uncraftable entries are skipped (reported). */
    static boolean handlePrecraft(ServerPlayer sp, GolemNetwork net, List<ItemStack> items,
            List<Integer> counts) {
        if (!net.hasPermission(sp, SecurityPermission.CRAFT)) {
            sp.sendOverlayMessage(Component.translatable("message.golem_logix.security_denied"));
            return false;
        }
        Map<ItemKey, Long> targets = new LinkedHashMap<>();
        List<Component> uncraftable = new ArrayList<>();
        // When the lists differ in length, entries past the shorter one are ignored.
        int count = Math.min(items.size(), counts.size());
        for (int i = 0; i < count; i++) {
            ItemStack s = items.get(i);
            if (s.isEmpty()) continue;
            ItemKey key = ItemKey.of(s);
            // Each entry is clamped into 1..4,096, so a count of 0 becomes 1 and 10,000 becomes
            // 4,096.
            long n = Math.max(1, Math.min(counts.get(i), MAX_PRECRAFT_AMOUNT));
            if (net.canCraft(key)) {
                // A repeated item is summed, so entries of 64 and 32 for one key give 96. The sum
                // can go past 4,096 because the cap applies to each entry.
                targets.merge(key, n, Long::sum);
            } else {
                uncraftable.add(key.stack().getHoverName());
            }
        }
        // Skipped items are listed even when other targets still go ahead.
        if (!uncraftable.isEmpty()) {
            sp.sendSystemMessage(Component.translatable("message.golem_logix.precraft.uncraftable",
                    joinComponents(uncraftable)).withStyle(ChatFormatting.YELLOW));
        }
        // With nothing craftable, no order is started and false is returned.
        if (targets.isEmpty()) return false;
        MutableComponent what = formatTargets(targets);
        GolemNetwork.StartResult result = net.startCrafting(targets, sp.getUUID(), null);
        // Only the first target's amount and name appear in the MISSING and NO_PATTERN messages.
        // The STARTED message lists every target.
        ItemKey first = targets.keySet().iterator().next();
        reportStart(sp, result, Component.translatable("message.golem_logix.precraft.started", what),
                targets.get(first), first.stack().getHoverName());
        return true;
    }

    /** Sends the flattened craft plan the menu shows in its preview / start popup. */
    static void sendPlan(ServerPlayer sp, int containerId, int request, CraftPlanPayload.Status status,
            @Nullable CraftingPlan plan) {
        // A null plan yields an empty row list and zero steps and executions.
        List<CraftPlanPayload.Entry> entries = plan == null ? List.of() : planEntries(plan);
        PacketDistributor.sendToPlayer(sp, new CraftPlanPayload(containerId, request, status,
                plan == null ? 0 : plan.steps().size(),
                plan == null ? 0L : plan.totalExecutions(), entries));
    }

    /** Folds a plan into one row per item: from storage / to craft / missing. */
    static List<CraftPlanPayload.Entry> planEntries(CraftingPlan plan) {
        // Each row is a long[3] holding from storage, to craft and missing, in that order.
        // Insertion order is missing keys, then step outputs, then storage keys. For example, a
        // step run 3 times whose pattern outputs 4 of an item adds 12 to that item's craft column.
        Map<ItemKey, long[]> rows = new LinkedHashMap<>();
        for (Map.Entry<ItemKey, Long> e : plan.missing().entrySet()) {
            rows.computeIfAbsent(e.getKey(), k -> new long[3])[2] += e.getValue();
        }
        for (CraftingPlan.Step s : plan.steps()) {
            for (Map.Entry<ItemKey, Integer> out : s.pattern().outputTotals().entrySet()) {
                rows.computeIfAbsent(out.getKey(), k -> new long[3])[1] += s.times() * out.getValue();
            }
        }
        for (Map.Entry<ItemKey, Long> e : plan.fromStorage().entrySet()) {
            rows.computeIfAbsent(e.getKey(), k -> new long[3])[0] += e.getValue();
        }
        List<CraftPlanPayload.Entry> entries = new ArrayList<>(rows.size());
        for (Map.Entry<ItemKey, long[]> e : rows.entrySet()) {
            long[] v = e.getValue();
            entries.add(new CraftPlanPayload.Entry(e.getKey().stack(), v[0], v[1], v[2]));
        }
        // Rows with missing materials first, then rows to craft, then from-storage.
        entries.sort(Comparator.comparingInt(e -> e.missing() > 0 ? 0
                : e.craft() > 0 ? 1 : 2));
        // Keep the packet bounded.
        return entries.size() > CraftPlanPayload.MAX_ENTRIES ? new ArrayList<>(entries.subList(0, CraftPlanPayload.MAX_ENTRIES)) : entries;
    }

    /**
     * The switch expression has no default, so it must list every StartType constant. Each one
     * maps to the Status of the same name.
     */
    private static CraftPlanPayload.Status mapStartStatus(GolemNetwork.StartType type) {
        return switch (type) {
            case STARTED -> CraftPlanPayload.Status.STARTED;
            case MISSING -> CraftPlanPayload.Status.MISSING;
            case NO_CPU -> CraftPlanPayload.Status.NO_CPU;
            case RESERVE_FAILED -> CraftPlanPayload.Status.RESERVE_FAILED;
            case OFFLINE -> CraftPlanPayload.Status.OFFLINE;
            case NO_PATTERN -> CraftPlanPayload.Status.NO_PATTERN;
        };
    }

    /**
     * Joins the parts with ", ". An empty list gives an empty component.
     */
    private static MutableComponent joinComponents(List<Component> parts) {
        MutableComponent list = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) list.append(Component.literal(", "));
            list.append(parts.get(i));
        }
        return list;
    }

    /**
     * Builds text such as "64× A, 32× B", in the map's insertion order.
     */
    private static MutableComponent formatTargets(Map<ItemKey, Long> targets) {
        MutableComponent what = Component.empty();
        int i = 0;
        for (Map.Entry<ItemKey, Long> e : targets.entrySet()) {
            if (i++ > 0) {
                what.append(Component.literal(", "));
            }
            what.append(Component.literal(e.getValue() + "× "))
                    .append(e.getKey().stack().getHoverName());
        }
        return what;
    }

    /**
     * Sends one chat line chosen by the start outcome. amount and name are used only by the
     * MISSING and NO_PATTERN messages.
     */
    private static void reportStart(ServerPlayer sp, GolemNetwork.StartResult result,
            Component started, long amount, Component name) {
        switch (result.type()) {
            // copy() gives a MutableComponent that the style can be applied to.
            case STARTED -> sp.sendSystemMessage(started.copy().withStyle(ChatFormatting.AQUA));
            case MISSING -> {
                sp.sendSystemMessage(Component.translatable("message.golem_logix.craft.missing",
                        amount, name).withStyle(ChatFormatting.RED));
                reportMissing(sp, result.plan());
            }
            case NO_CPU -> sp.sendSystemMessage(
                    Component.translatable("message.golem_logix.craft.no_cpu").withStyle(ChatFormatting.RED));
            case RESERVE_FAILED -> sp.sendSystemMessage(
                    Component.translatable("message.golem_logix.craft.reserve_failed").withStyle(ChatFormatting.RED));
            case OFFLINE -> sp.sendSystemMessage(
                    Component.translatable("message.golem_logix.no_power").withStyle(ChatFormatting.RED));
            case NO_PATTERN -> sp.sendSystemMessage(
                    Component.translatable("message.golem_logix.craft.no_pattern", name).withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Lists at most 8 missing items and adds a trailing "  ..." line when there are more. With 10
     * missing items, 8 lines are sent and then the ellipsis. With exactly 8, no ellipsis is sent,
     * because the check only fires on a ninth entry. A null plan sends nothing.
     */
    private static void reportMissing(ServerPlayer sp, @Nullable CraftingPlan plan) {
        if (plan == null) return;
        int shown = 0;
        for (Map.Entry<ItemKey, Long> e : plan.missing().entrySet()) {
            if (shown++ >= MAX_MISSING_CHAT_LINES) {
                sp.sendSystemMessage(Component.literal("  ...").withStyle(ChatFormatting.GRAY));
                break;
            }
            sp.sendSystemMessage(Component.translatable("message.golem_logix.craft.missing_item",
                    e.getValue(), e.getKey().stack().getHoverName()).withStyle(ChatFormatting.YELLOW));
        }
    }
}
