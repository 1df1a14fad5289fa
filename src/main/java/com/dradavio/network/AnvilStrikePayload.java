/*
 * Carries a forge-hammer strike on an anvil from client to server and turns the outcome into an
 * action-bar message. The packet holds only the block position. The hammer, player and anvil all
 * come from server state. handle re-checks on the server everything the client could misreport,
 * then calls strike. strike forwards to the anvil block entity's own strike and switches on the
 * outcome it returns. Counters shown in each message are read back from the anvil after the
 * strike, so they reflect its new state.
 */
package com.dradavio.network;

import com.dradavio.blockentity.ManaSaturatorBlockEntity;
import com.dradavio.items.ForgeHammerItem;
import com.dradavio.system.EndRodRitual;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client→server: the player struck the anvil at {@code pos} with a forge hammer.
 * The handler validates the held item, reach, loaded state and block, then runs
 * {@link #strike} and reports the result as an action-bar overlay.
 */
public record AnvilStrikePayload(BlockPos pos) implements CustomPacketPayload {

    /**
     * Id returned by type(), under the golem_logix namespace; both sides must register the same
     * namespace and path.
     */
    public static final Type<AnvilStrikePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("golem_logix", "anvil_strike"));

    /**
     * The wire format is the block position alone, so nothing about the hammer or the player can
     * be claimed by the client.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AnvilStrikePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeBlockPos(p.pos),
                    buf -> new AnvilStrikePayload(buf.readBlockPos()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(AnvilStrikePayload p, IPayloadContext ctx) {
        // enqueueWork runs the checks and the strike on the game's main thread, where world and
        // block-entity access is expected.
        ctx.enqueueWork(() -> {
            // Only a server-side player can strike; any other sender ends the handler silently.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (player.isSpectator() || !player.isAlive()) return;
            // The hammer comes from the server's view of the main hand, so a client that has
            // switched items never reaches strike.
            ItemStack hammer = player.getMainHandItem();
            if (!(hammer.getItem() instanceof ForgeHammerItem)) return;
            // never trust the client to have checked its own reach
            if (player.distanceToSqr(p.pos().getCenter()) > 36.0) return; // ~6 blocks
            // Positions in unloaded chunks are rejected before any block state or block entity is
            // read there.
            if (!player.level().isLoaded(p.pos())) return;
            if (!ForgeHammerItem.isAnvil(player.level().getBlockState(p.pos()))) return;
            // Block and block entity must agree: an anvil block whose entity is not a
            // ManaSaturatorBlockEntity is ignored.
            if (!(player.level().getBlockEntity(p.pos()) instanceof ManaSaturatorBlockEntity anvil)) return;
            strike(player, anvil, hammer);
        });
    }

    /** Performs one strike on the anvil and shows the outcome as an action-bar overlay. */
    public static void strike(ServerPlayer player, ManaSaturatorBlockEntity anvil, ItemStack hammer) {
        // The anvil decides the outcome; each case below only picks the message and its arguments.
        switch (anvil.strike(player.level(), anvil.getBlockPos(), player, hammer)) {
            case HIT -> {
                // A nonzero rodStage means an End Rod ritual is running, so the message shows this
                // stage's hits against its target and the ritual's total hits against TOTAL_HITS.
                if (anvil.rodStage() != 0) {
                    player.sendOverlayMessage(Component.translatable(
                            "message.golem_logix.rod_ritual.strike",
                            anvil.manualHits(), EndRodRitual.hitsForStage(anvil.rodStage()),
                            anvil.rodTotalHits(), EndRodRitual.TOTAL_HITS));
                } else {
                    // Plain anvil work shows hits so far out of the fixed MANUAL_HITS.
                    player.sendOverlayMessage(Component.translatable(
                            "message.golem_logix.anvil.hit", anvil.manualHits(), ManaSaturatorBlockEntity.MANUAL_HITS));
                }
            }
            case DONE -> {
                // Count and name are read from the anvil's item slot after the strike that
                // completed it.
                player.sendOverlayMessage(Component.translatable(
                        "message.golem_logix.anvil.done",
                        anvil.anvilItem().getCount(), anvil.anvilItem().getHoverName()));
            }
            case ROD_PHASE_DONE -> {
                // Uses the same prompt as WAIT_REAGENT, but in aqua, to mark that a ritual stage
                // has finished.
                player.sendOverlayMessage(anvil.rodStatusPrompt().withStyle(ChatFormatting.AQUA));
            }
            case ROD_DONE -> {
                player.sendOverlayMessage(Component.translatable(
                        "message.golem_logix.rod_ritual.complete", anvil.anvilItem().getHoverName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            // The tier is appended to the key, so each tier needs its own translation entry.
            case NEED_ICE ->
                // names the ice tier the current rod stage requires
                player.sendOverlayMessage(Component
                        .translatable("message.golem_logix.rod_ritual.need_ice."
                                + EndRodRitual.requiredIceTier(anvil.rodStage()))
                        .withStyle(ChatFormatting.RED));
            case WAIT_REAGENT ->
                player.sendOverlayMessage(anvil.rodStatusPrompt().withStyle(ChatFormatting.YELLOW));
            // STRIKE_COST is a message parameter, so the text can state what one strike needs.
            case NO_SOURCE -> player.sendOverlayMessage(Component
                    .translatable("message.golem_logix.anvil.no_source", ForgeHammerItem.STRIKE_COST)
                    .withStyle(ChatFormatting.RED));
            // Nothing on the anvil to work, so this message takes no parameters.
            case NOTHING ->
                player.sendOverlayMessage(Component.translatable("message.golem_logix.anvil.empty"));
        }
    }
}
