/*
 * Defines a card item whose written state is a Link data component holding a dimension-qualified
 * target position, an int seal and an optional host UUID. The Link record carries a Codec for
 * saved data and a StreamCodec for network sync. The static link accessor returns the component
 * only for stacks of this item, and both the glint and the tooltip are derived from it, so a card
 * without the component counts as blank.
 */
package com.dradavio.items;

import com.dradavio.init.ModDataComponents;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * <b>Telegraph link card</b> — a blank card until a {@link Link} is stored in its
 * telegraph link component; a written card is holographic.
 *
 * <p>The {@link Link} holds the target's {@link GlobalPos}, a seal value and an
 * optional host id.
 */
public class TelegraphLinkCardItem extends Item {

    /**
     * Field order here fixes the argument order both codecs pass to Link::new.
     */
    public record Link(GlobalPos target, int seal, Optional<UUID> hostId) {
        /** Link without a known host. */
        public Link(GlobalPos target, int seal) { this(target, seal, Optional.empty()); }

        /**
         * "target" and "seal" are required keys, while optionalFieldOf writes no "host_id" key for
         * an empty Optional and decodes a missing key as empty.
         */
        public static final Codec<Link> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                GlobalPos.CODEC.fieldOf("target").forGetter(Link::target),
                Codec.INT.fieldOf("seal").forGetter(Link::seal),
                UUIDUtil.CODEC.optionalFieldOf("host_id").forGetter(Link::hostId)
        ).apply(instance, Link::new));
        /**
         * Encodes and decodes target, then seal as an int, then the optional UUID as a presence
         * flag followed by the value.
         */
        public static final StreamCodec<ByteBuf, Link> STREAM_CODEC = StreamCodec.composite(
                GlobalPos.STREAM_CODEC, Link::target,
                ByteBufCodecs.INT, Link::seal,
                ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), Link::hostId,
                Link::new);
    }

    public TelegraphLinkCardItem(Item.Properties properties) {
        super(properties);
    }

    /** The link stored on {@code stack}, or null for a blank card. */
    @Nullable
    public static Link link(ItemStack stack) {
        // The item check runs first, so a stack of any other item yields null even if it carries
        // the same component; a card without the component also yields null.
        return stack.getItem() instanceof TelegraphLinkCardItem
                ? stack.get(ModDataComponents.TELEGRAPH_LINK.get()) : null;
    }

    /** True if {@code stack} is any telegraph link card. */
    public static boolean isCard(ItemStack stack) {
        return stack.getItem() instanceof TelegraphLinkCardItem;
    }

    /**
     * The glint tracks link presence, so only written cards shimmer.
     */
    public boolean isFoil(ItemStack stack) {
        return link(stack) != null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                TooltipDisplay display, Consumer<Component> lines,
                                TooltipFlag flag) {
        Link link = link(stack);
        if (link == null) {
            // A blank card gets the gray blank line instead of coordinates.
            lines.accept(Component.translatable("tooltip.golem_logix.telegraph_link.blank")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            // The three block coordinates are the translation arguments, e.g. a target at 10, 64,
            // -5 fills the key's placeholders with those numbers.
            lines.accept(Component.translatable("tooltip.golem_logix.telegraph_link.target",
                            link.target().pos().getX(), link.target().pos().getY(),
                            link.target().pos().getZ())
                    .withStyle(ChatFormatting.AQUA));
            // The dimension's identifier is shown as literal text, not translated.
            lines.accept(Component.literal(
                    link.target().dimension().identifier().toString())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        // The hint line is added for blank and written cards alike, always as the last line.
        lines.accept(Component.translatable("tooltip.golem_logix.telegraph_link.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
