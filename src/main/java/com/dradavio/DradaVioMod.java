/*
 * Bootstraps the mod and enforces its network security rules. The constructor hooks every deferred
 * register, the two config specs and a common-setup listener onto the mod event bus. The nested
 * subscriber handles game events. It registers an operator command that reports bus load. It
 * clears static network, telegraph and Atlas core state when the server stops, and recounts disks
 * after tags load. It passes server-side neighbour notifications to GolemNetwork and processes
 * them after each server level tick. It cancels use, placement and breaking of golem nodes and
 * Atlas parts when the player lacks the needed security permission.
 */
package com.dradavio;

import com.dradavio.blockentity.AtlasCoreBlockEntity;
import com.dradavio.blockentity.SecurityTerminalBlockEntity;
import com.dradavio.blocks.AnalogTerminalBlock;
import com.dradavio.blocks.CraftingTerminalBlock;
import com.dradavio.blocks.CryoDiodeBlock;
import com.dradavio.blocks.RecipeMonitorBlock;
import com.dradavio.blocks.SecurityTerminalBlock;
import com.dradavio.config.GolemClientConfig;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModCreativeTabs;
import com.dradavio.init.ModFluids;
import com.dradavio.init.ModItems;
import com.dradavio.init.ModMenus;
import com.dradavio.init.ModRecipes;
import com.dradavio.init.ModSounds;
import com.dradavio.init.ModTriggers;
import com.dradavio.security.SecurityPermission;
import com.dradavio.system.AtlasPart;
import com.dradavio.system.BusLoad;
import com.dradavio.system.DiskStore;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;
import com.dradavio.system.TelegraphLinks;
import com.mojang.logging.LogUtils;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/**
 * The loader builds this class for the MOD_ID mod, passing the constructor the mod's event bus and
 * container.
 */
@Mod(DradaVioMod.MOD_ID)
public class DradaVioMod
{
    /**
     * Also used as the subscriber modid below; the translation keys in this class spell out the
     * same namespace by hand, so they do not follow a change to this value.
     */
    public static final String MOD_ID = "golem_logix";
    /**
     * The next two constants are read only by urlLink for the bus command footer; URI.create there
     * throws IllegalArgumentException if either string is not a valid URI.
     */
    public static final String DISCORD_URL = "https://chat.example/golem-logix";
    public static final String GITHUB_ISSUES_URL = "https://code.example/golem-logix/issues";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Deferred registers must be attached during construction, before the registry events fire, or
     * their entries are never registered.
     */
    public DradaVioMod(IEventBus modEventBus, ModContainer modContainer)
    {
        LOGGER.info("Awakening Golem Logix — Cold, Occult & Analog Logistics...");

        // Register deferred items, blocks, block entities, menus, sounds, tabs, and triggers
        com.dradavio.init.ModDataComponents.COMPONENTS.register(modEventBus);
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModFluids.FLUID_TYPES.register(modEventBus);
        ModFluids.FLUIDS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITY_TYPES.register(modEventBus);
        ModMenus.MENUS.register(modEventBus);
        ModRecipes.SERIALIZERS.register(modEventBus);
        // Game tests are looked up reflectively and only registered when game tests are enabled.
        if (net.neoforged.neoforge.gametest.GameTestHooks.isGametestEnabled()) {
            try {
                Class.forName("com.dradavio.gametest.GolemGameTestRegistry")
                        .getMethod("register", IEventBus.class).invoke(null, modEventBus);
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("Golem Logix game tests are not available", e);
            }
        }
        ModRecipes.TYPES.register(modEventBus);
        ModRecipes.CONDITION_CODECS.register(modEventBus);
        ModSounds.SOUND_EVENTS.register(modEventBus);
        ModCreativeTabs.CREATIVE_MODE_TABS.register(modEventBus);
        ModTriggers.TRIGGERS.register(modEventBus);

        // Register Configurations
        modContainer.registerConfig(ModConfig.Type.COMMON, GolemConfig.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, GolemClientConfig.SPEC);

        // Register Common Setup hooks
        modEventBus.addListener(this::commonSetup);
    }

    private void commonSetup(FMLCommonSetupEvent event)
    {
        // Initialize the Ars Nouveau integration
        event.enqueueWork(com.dradavio.integration.ars.ArsCompat::init);
        LOGGER.info("Golem Logix common setup initialized successfully.");
    }

    /**
     * Static handlers here are registered automatically for this mod id; each handles a game-side
     * event, not a mod-bus lifecycle event.
     */
    @EventBusSubscriber(modid = MOD_ID)
    public static class GameEvents
    {
        @SubscribeEvent
        public static void onRegisterCommands(RegisterCommandsEvent event)
        {
            // Only players with gamemaster permission (level 2) or the console can run it;
            // returning 1 reports a single success.
            event.getDispatcher().register(
                    Commands.literal("dradavio_buses").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).executes(ctx -> {
                // The message is built lazily in a supplier, and with false it is not echoed to
                // other operators. Locale.ROOT keeps a dot as decimal separator, so 1.234 ms
                // prints as "1.23" and a 12.345 percent load as "12.3" on any server locale.
                ctx.getSource().sendSuccess(() -> Component.translatable("message.golem_logix.bus_load",
                    BusLoad.opsPerSecond(),
                    String.format(Locale.ROOT, "%.2f", BusLoad.millisPerTick()),
                    String.format(Locale.ROOT, "%.1f", BusLoad.percentOfTick()),
                    String.format(Locale.ROOT, "%.2f", BusLoad.worstMillis()),
                    GolemConfig.BUS_MAX_MILLIS_PER_TICK.get(),
                    BusLoad.deferredPerSecond()), false);
                // Sent as a second, separate chat line after the load figures.
                ctx.getSource().sendSuccess(GameEvents::busFeedbackFooter, false);
                return 1;
            }));
        }

        /** Feedback footer with clickable issue tracker and Discord links. */
        private static Component busFeedbackFooter() {
            // The two link components fill the translation's arguments, and the whole footer is
            // styled gray.
            return Component.translatable("message.golem_logix.bus_feedback",
                            urlLink("message.golem_logix.link.github_issues", "message.golem_logix.link.github_issues_hint", GITHUB_ISSUES_URL),
                            urlLink("message.golem_logix.link.discord", "message.golem_logix.link.discord_hint", DISCORD_URL))
                    .withStyle(ChatFormatting.GRAY);
        }

        /** An aqua, underlined link that opens the URL on click and shows a hint on hover. */
        private static Component urlLink(String labelKey, String hintKey, String url) {
            // The label and the hover hint are both translation keys, so the link text follows the
            // client's language while the URL stays fixed.
            return Component.translatable(labelKey).withStyle(style -> style
                    .withColor(ChatFormatting.AQUA)
                    .withUnderlined(true)
                    .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                    .withHoverEvent(new HoverEvent.ShowText(Component.translatable(hintKey))));
        }

        /** Drop the process-local network, telegraph link and Atlas core state when the server stops. */
        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            // These stores live in static fields that outlive a server in the same process, such
            // as an integrated server between worlds; clearing them stops the next world from
            // seeing stale networks or cores.
            GolemNetwork.forgetAll();
            TelegraphLinks.clear();
            AtlasCoreBlockEntity.clearLiveCores();
        }

        /** Cancel anvil updates that apply a Spirit Gem where it is not allowed. */
        @SubscribeEvent
        public static void onAnvilUpdate(AnvilUpdateEvent event) {
            // Cancelling the anvil update leaves the output slot empty for that pair of inputs.
            if (com.dradavio.items.SpiritGemItem.shouldCancelAnvilUpdate(event.getLeft(), event.getRight()))
                event.setCanceled(true);
        }

        /** Recount the stored disks once the server's tags have been loaded. */
        @SubscribeEvent
        public static void onTagsReloaded(net.neoforged.neoforge.event.TagsUpdatedEvent.ServerDataLoad event) {
            // The current server can be null here; the overworld is also checked so the disk store
            // is not reached before levels exist.
            net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
            if (server != null && server.overworld() != null) DiskStore.get(server).recount();
        }

        @SubscribeEvent
        public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
            // Client-side levels are ignored so network state changes only on the server.
            if (event.getLevel() instanceof Level level && !level.isClientSide()) {
                GolemNetwork.onBlockChanged(level, event.getPos(), event.getState());
            }
        }

        @SubscribeEvent
        public static void onLevelTick(LevelTickEvent.Post event) {
            if (!event.getLevel().isClientSide()) {
                // Runs after each server level has ticked, once per level per tick.
                GolemNetwork.processChanges(event.getLevel());
            }
        }

        @SubscribeEvent
        public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
            if (event.getLevel() instanceof Level level && !level.isClientSide()) {
                // Using a golem node needs the matching permission, but only when its network has a security terminal.
                BlockPos pos = event.getPos();
                Block block = level.getBlockState(pos).getBlock();
                // Security terminals are skipped so a player who lacks permissions can still reach
                // a terminal.
                if (!(block instanceof GolemNode) || block instanceof SecurityTerminalBlock) return; // security terminals are exempt
                GolemNetwork gnet = GolemNetwork.get(level, pos);
                // A network without a security terminal applies no restrictions at all.
                if (!gnet.hasSecurityTerminal()) return;                 // no terminal → no restrictions
                Player player = event.getEntity();
                boolean allowed;
                // Terminals accept any of INSERT, EXTRACT or CRAFT; recipe monitors CRAFT or
                // BUILD; every other node BUILD. A player holding only EXTRACT can open an analog
                // terminal but is refused at a recipe monitor.
                if (block instanceof AnalogTerminalBlock || block instanceof CraftingTerminalBlock)
                    allowed = gnet.hasPermission(player, SecurityPermission.INSERT)
                            || gnet.hasPermission(player, SecurityPermission.EXTRACT)
                            || gnet.hasPermission(player, SecurityPermission.CRAFT);
                else if (block instanceof RecipeMonitorBlock)
                    allowed = gnet.hasPermission(player, SecurityPermission.CRAFT)
                            || gnet.hasPermission(player, SecurityPermission.BUILD);
                else
                    allowed = gnet.hasPermission(player, SecurityPermission.BUILD);
                // Cancelling with FAIL stops both the block's own use and any item use that would
                // follow the click.
                if (!allowed) {
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.FAIL);
                    denySecurity(player);
                }
            }
        }

        @SubscribeEvent
        public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
            // Only player placements are checked; other entities that place blocks pass freely.
            if (event.getLevel() instanceof Level level && !level.isClientSide() && event.getEntity() instanceof Player player) {
                net.minecraft.world.level.block.state.BlockState placedState = event.getPlacedBlock();
                Block placedBlock = placedState.getBlock();
                if (!(placedBlock instanceof GolemNode) && !(placedBlock instanceof AtlasPart)) return;
                BlockPos pos = event.getPos();
                // The networks the placed block joins. For a golem node only neighbours it actually links to count,
                // except that a Cryo Diode counts every neighbouring golem node.
                Set<GolemNetwork> networks = Collections.newSetFromMap(new IdentityHashMap<>());
                if (placedBlock instanceof GolemNode) {
                    for (Direction dir : Direction.values()) {
                        BlockPos next = pos.relative(dir);
                        if (!level.isLoaded(next)) continue;
                        net.minecraft.world.level.block.state.BlockState nextState = level.getBlockState(next);
                        if (!(nextState.getBlock() instanceof GolemNode)) continue;
                        // A neighbour counts when the two nodes link in that direction; a Cryo
                        // Diode counts every neighbouring node regardless of linking.
                        if (GolemNode.linked(level, pos, placedState, next, nextState, dir) || placedBlock instanceof CryoDiodeBlock)
                            networks.add(GolemNetwork.get(level, next));
                    }
                }
                // Atlas parts also reach the networks of golem nodes among the connected Atlas parts.
                if (placedBlock instanceof AtlasPart) collectAtlasPartNetworks(level, pos, networks);
                boolean placingSecurity = placedBlock instanceof SecurityTerminalBlock;
                for (GolemNetwork gnet : networks) {
                    // Placing a security terminal requires owning every other terminal on the network
                    // (or operator rights); any other block requires BUILD on a protected network.
                    if (placingSecurity) {
                        // Terminals already removed, and the one at the placement position in this
                        // level, are skipped. Every other terminal must be owned by the placer
                        // unless the player can use gamemaster blocks; on a network with terminals
                        // owned by players A and B, A is refused because of B's terminal.
                        for (SecurityTerminalBlockEntity sec : gnet.securityTerminals())
                            if (!sec.isRemoved() && (sec.getLevel() != level || !sec.getBlockPos().equals(pos))
                                    && !sec.isOwner(player) && !player.canUseGameMasterBlocks()) {
                                event.setCanceled(true);
                                denySecurity(player);
                                return;
                            }
                    } else if (gnet.hasSecurityTerminal() && !gnet.hasPermission(player, SecurityPermission.BUILD)) {
                        event.setCanceled(true);
                        denySecurity(player);
                        return;
                    }
                }
            }
        }

        @SubscribeEvent
        public static void onBlockBreak(BreakBlockEvent event) {
            if (event.getLevel() instanceof Level level && !level.isClientSide()) {
                Player player = event.getPlayer();
                // Breaks with no player, such as those not caused by a player, are not checked.
                if (player == null) return;
                BlockPos pos = event.getPos();
                Block block = event.getState().getBlock();
                if (block instanceof SecurityTerminalBlock) {
                    // An owned terminal may only be broken by its owner or an operator.
                    if (level.getBlockEntity(pos) instanceof SecurityTerminalBlockEntity sec
                            && sec.getOwnerId() != null && !sec.isOwner(player) && !player.canUseGameMasterBlocks()) {
                        event.setCanceled(true);
                        denySecurity(player);
                        return;
                    }
                    // Every other remaining terminal on the network must grant BUILD.
                    GolemNetwork gnet = GolemNetwork.get(level, pos);
                    // Each remaining terminal is asked on its own, so any single terminal that
                    // withholds BUILD blocks the break.
                    for (SecurityTerminalBlockEntity other : gnet.securityTerminals()) {
                        if (other.isRemoved() || (other.getLevel() == level && other.getBlockPos().equals(pos))) continue;
                        if (!other.hasPermission(player, SecurityPermission.BUILD)) {
                            event.setCanceled(true);
                            denySecurity(player);
                            return;
                        }
                    }
                    // Returns so the node and Atlas checks below never run for security terminals.
                    return;
                }
                if (block instanceof GolemNode) {
                    GolemNetwork gnet = GolemNetwork.get(level, pos);
                    if (gnet.hasSecurityTerminal() && !gnet.hasPermission(player, SecurityPermission.BUILD)) {
                        event.setCanceled(true);
                        denySecurity(player);
                        return;
                    }
                }
                // Breaking an Atlas part requires BUILD on every protected network reached through the connected parts.
                if (block instanceof AtlasPart) {
                    Set<GolemNetwork> networks = Collections.newSetFromMap(new IdentityHashMap<>());
                    collectAtlasPartNetworks(level, pos, networks);
                    for (GolemNetwork gnet : networks)
                        if (gnet.hasSecurityTerminal() && !gnet.hasPermission(player, SecurityPermission.BUILD)) {
                            event.setCanceled(true);
                            denySecurity(player);
                            return;
                        }
                }
            }
        }

        /**
         * Flood from {@code start} across connected, loaded Atlas parts (stopping once more than 36 positions are
         * visited) and add the network of every golem node found among them, other than {@code start} itself.
         */
        private static void collectAtlasPartNetworks(Level level, BlockPos start, Set<GolemNetwork> out) {
            // Breadth-first flood: only Atlas-part positions are enqueued, so apart from start,
            // nodes found must themselves be Atlas parts. The size cap is checked before each add,
            // so growth stops at 37 visited positions including start, while already-queued
            // positions are still drained.
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            Set<BlockPos> visited = new HashSet<>();
            queue.add(start);
            visited.add(start);
            while (!queue.isEmpty()) {
                BlockPos cur = queue.poll();
                // start is excluded so the block being placed or broken does not add its own
                // network; its neighbours are handled by the callers.
                if (!cur.equals(start) && level.getBlockState(cur).getBlock() instanceof GolemNode)
                    out.add(GolemNetwork.get(level, cur));
                for (Direction dir : Direction.values()) {
                    BlockPos next = cur.relative(dir);
                    // Unloaded positions are skipped so the flood never loads chunks.
                    if (visited.size() > 36 || visited.contains(next) || !level.isLoaded(next)) continue;
                    if (level.getBlockState(next).getBlock() instanceof AtlasPart) {
                        visited.add(next);
                        queue.add(next);
                    }
                }
            }
        }

        /**
         * Only server players get the action-bar denial; other Player types are refused silently.
         */
        private static void denySecurity(Player player) {
            if (player instanceof ServerPlayer sp)
                sp.sendOverlayMessage(Component.translatable("message.golem_logix.security_denied"));
        }
    }
}
