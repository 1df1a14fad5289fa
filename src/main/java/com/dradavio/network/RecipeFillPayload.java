/*
 * Carries a recipe-fill request from client to server and applies it to whichever supported menu
 * the player has open. The stream codec caps slot, option and output counts on both write and
 * read. The handler runs on the main thread and drops packets whose container id no longer matches
 * or whose menu is no longer valid. It then hands the inputs to the terminal grid or to the
 * pattern encoder.
 */
package com.dradavio.network;

import com.dradavio.menu.PatternEncoderMenu;
import com.dradavio.menu.TerminalMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client→server: ask the server to fill the open terminal grid or pattern encoder from a viewed recipe. Inputs are
  *  alternative candidates per slot; outputs are used by the pattern encoder. */
public record RecipeFillPayload(int containerId, boolean crafting, boolean max, List<List<ItemStack>> inputs,
        List<ItemStack> outputs) implements CustomPacketPayload {

    public static final Type<RecipeFillPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "recipe_fill"));

    /** Hard caps on every client-supplied collection (the packet is client→server, so a hostile client must
     *  not be able to drive server memory). These bound allocation at decode. */
    public static final int MAX_SLOTS = 9, MAX_OPTIONS = 16, MAX_OUTPUTS = 3;

    public static final StreamCodec<RegistryFriendlyByteBuf, RecipeFillPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                buf.writeBoolean(p.crafting);
                buf.writeBoolean(p.max);
                // Counts are clipped rather than rejected: a recipe with 12 input slots sends only
                // the first 9, and a slot with 20 alternatives sends only its first 16, so the
                // size written always matches the number of stacks that follow.
                buf.writeVarInt(Math.min(MAX_SLOTS, p.inputs.size()));
                for (int i = 0; i < Math.min(MAX_SLOTS, p.inputs.size()); i++) {
                    List<ItemStack> opts = p.inputs.get(i);
                    buf.writeVarInt(Math.min(MAX_OPTIONS, opts.size()));
                    for (int k = 0; k < Math.min(MAX_OPTIONS, opts.size()); k++) {
                        // OPTIONAL_STREAM_CODEC accepts empty stacks, which the plain ItemStack
                        // codec does not.
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, opts.get(k));
                    }
                }
                buf.writeVarInt(Math.min(MAX_OUTPUTS, p.outputs.size()));
                for (int i = 0; i < Math.min(MAX_OUTPUTS, p.outputs.size()); i++) {
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.outputs.get(i));
                }
            },
            buf -> {
                int id = buf.readVarInt();
                boolean crafting = buf.readBoolean();
                boolean max = buf.readBoolean();
                // Fields are read in exactly the write order. Each count goes through
                // PayloadCodecs.readCount with the same cap the encoder used, and that count sizes
                // the ArrayList before any stack is decoded.
                int n = PayloadCodecs.readCount(buf, MAX_SLOTS);
                List<List<ItemStack>> inputs = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    int m = PayloadCodecs.readCount(buf, MAX_OPTIONS);
                    List<ItemStack> opts = new ArrayList<>(m);
                    for (int k = 0; k < m; k++) {
                        opts.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                    }
                    inputs.add(opts);
                }
                int o = PayloadCodecs.readCount(buf, MAX_OUTPUTS);
                List<ItemStack> outputs = new ArrayList<>(o);
                for (int i = 0; i < o; i++) {
                    outputs.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                }
                return new RecipeFillPayload(id, crafting, max, inputs, outputs);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RecipeFillPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Reading containerMenu inside the queued task means the id and stillValid checks see
            // the same menu the fill will act on. A packet sent before the player switched menus
            // fails the id comparison and is ignored.
            if (!(ctx.player() instanceof ServerPlayer player)
                    || player.containerMenu.containerId != payload.containerId() || !player.containerMenu.stillValid(player)) return;
            if (player.containerMenu instanceof TerminalMenu menu) {
                menu.fillGrid(player, payload.inputs(), payload.max());
            } else if (player.containerMenu instanceof PatternEncoderMenu enc) {
                enc.fillFromRecipe(payload.crafting(), payload.inputs(), payload.outputs());
            }
        });
    }
}
