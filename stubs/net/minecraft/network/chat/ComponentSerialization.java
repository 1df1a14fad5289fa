// Stand-in for net.minecraft.network.chat.ComponentSerialization (sending a Component over the wire): only what the mod calls.
package net.minecraft.network.chat;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /** The whole tree: contents, style and siblings, so the receiver resolves translations itself. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    /**
     * The whole tree as a map in the host's JSON shape: "text", or "translate" with "fallback" and "with"; then
     * "color" ("#RRGGBB" or a colour name), "bold".."obfuscated", "click_event", "hover_event", "insertion",
     * "extra" (siblings). A bare string reads as a literal.
     */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            try {
                return DataResult.success(encodeTree(ops, input, 0));
            } catch (RuntimeException e) {
                return DataResult.error(e::getMessage);
            }
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(decodeTree(ops, input, 0));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a component: " + e.getMessage());
            }
        }
    };

    private static final int DEPTH_LIMIT = 512;

    private ComponentSerialization() {
    }

    private static <T> T encodeTree(DynamicOps<T> ops, Component component, int depth) {
        if (depth > DEPTH_LIMIT) throw new IllegalArgumentException("Component nested too deeply");
        // Only MutableComponent trees with literal or translatable contents are handled here,
        // while the game's codec also covers keybind, score, selector and NBT contents.
        if (!(component instanceof MutableComponent c)) throw new IllegalArgumentException("Unknown component: " + component);
        // Output is always a map, even for plain unstyled text with no siblings; the game's codec
        // writes such a component as a bare string.
        Map<String, T> map = new LinkedHashMap<>();
        if (c.literal != null) {
            map.put("text", ops.createString(c.literal));
        } else {
            map.put("translate", ops.createString(c.key));
            if (c.fallback != null) map.put("fallback", ops.createString(c.fallback));
            if (c.args.length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : c.args) {
                    args.add(switch (arg) {
                        case Component a -> encodeTree(ops, a, depth + 1);
                        case Boolean b -> ops.createBoolean(b);
                        case Number n -> ops.createNumeric(n);
                        default -> ops.createString(String.valueOf(arg));
                    });
                }
                map.put("with", ops.createList(args.stream()));
            }
        }
        Style s = c.getStyle();
        if (s.getColor() != null) map.put("color", ops.createString(s.getColor().toString()));
        if (s.isBold()) map.put("bold", ops.createBoolean(true));
        if (s.isItalic()) map.put("italic", ops.createBoolean(true));
        if (s.isUnderlined()) map.put("underlined", ops.createBoolean(true));
        if (s.isStrikethrough()) map.put("strikethrough", ops.createBoolean(true));
        if (s.isObfuscated()) map.put("obfuscated", ops.createBoolean(true));
        if (s.getClickEvent() instanceof ClickEvent.OpenUrl u) {
            map.put("click_event", ops.createMap(Map.of("action", ops.createString("open_url"),
                    "url", ops.createString(u.uri().toString()))));
        } else if (s.getClickEvent() instanceof ClickEvent.RunCommand r) {
            map.put("click_event", ops.createMap(Map.of("action", ops.createString("run_command"),
                    "command", ops.createString(r.command()))));
        }
        if (s.getHoverEvent() instanceof HoverEvent.ShowText t) {
            map.put("hover_event", ops.createMap(Map.of("action", ops.createString("show_text"),
                    "value", encodeTree(ops, t.value(), depth + 1))));
        }
        if (s.getInsertion() != null) map.put("insertion", ops.createString(s.getInsertion()));
        if (!c.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : c.getSiblings()) extra.add(encodeTree(ops, sibling, depth + 1));
            map.put("extra", ops.createList(extra.stream()));
        }
        return ops.createMap(map);
    }

    private static <T> Component decodeTree(DynamicOps<T> ops, T input, int depth) {
        if (depth > DEPTH_LIMIT) throw new IllegalArgumentException("Component nested too deeply");
        DataResult<String> plain = ops.getStringValue(input);
        if (plain.isSuccess()) return Component.literal(plain.getOrThrow());
        // A JSON array, which the game's codec reads as its first element with the rest appended
        // as siblings, fails here because it is neither a string nor a map.
        Map<String, T> map = ops.getMap(input).getOrThrow();
        MutableComponent c;
        if (map.containsKey("text")) {
            c = Component.literal(ops.getStringValue(map.get("text")).getOrThrow());
        } else {
            String key = ops.getStringValue(map.get("translate")).getOrThrow();
            String fallback = map.containsKey("fallback") ? ops.getStringValue(map.get("fallback")).getOrThrow() : null;
            List<Object> args = new ArrayList<>();
            if (map.containsKey("with")) {
                for (T arg : ops.getList(map.get("with")).getOrThrow()) {
                    DataResult<String> str = ops.getStringValue(arg);
                    DataResult<Number> num = ops.getNumberValue(arg);
                    args.add(str.isSuccess() ? str.getOrThrow() : num.isSuccess() ? num.getOrThrow()
                            : decodeTree(ops, arg, depth + 1));
                }
            }
            c = MutableComponent.ofTranslatable(key, fallback, args.toArray());
        }
        Style s = Style.EMPTY;
        if (map.containsKey("color")) s = s.withColor(parseColor(ops.getStringValue(map.get("color")).getOrThrow()));
        if (flag(ops, map, "bold")) s = s.withBold(true);
        if (flag(ops, map, "italic")) s = s.withItalic(true);
        if (flag(ops, map, "underlined")) s = s.withUnderlined(true);
        if (flag(ops, map, "strikethrough")) s = s.withStrikethrough(true);
        if (flag(ops, map, "obfuscated")) s = s.withObfuscated(true);
        if (map.containsKey("click_event")) {
            Map<String, T> e = ops.getMap(map.get("click_event")).getOrThrow();
            String action = ops.getStringValue(e.get("action")).getOrThrow();
            // Only open_url and run_command are read; any other action, such as suggest_command or
            // copy_to_clipboard, which the game decodes, is dropped here, leaving the style
            // without a click event.
            if (action.equals("open_url")) {
                s = s.withClickEvent(new ClickEvent.OpenUrl(URI.create(ops.getStringValue(e.get("url")).getOrThrow())));
            } else if (action.equals("run_command")) {
                s = s.withClickEvent(new ClickEvent.RunCommand(ops.getStringValue(e.get("command")).getOrThrow()));
            }
        }
        if (map.containsKey("hover_event")) {
            Map<String, T> e = ops.getMap(map.get("hover_event")).getOrThrow();
            // Only show_text is read; the game's show_item and show_entity hover events are
            // dropped here.
            if ("show_text".equals(ops.getStringValue(e.get("action")).getOrThrow())) {
                s = s.withHoverEvent(new HoverEvent.ShowText(decodeTree(ops, e.get("value"), depth + 1)));
            }
        }
        if (map.containsKey("insertion")) s = s.withInsertion(ops.getStringValue(map.get("insertion")).getOrThrow());
        c.setStyle(s);
        if (map.containsKey("extra")) {
            for (T sibling : ops.getList(map.get("extra")).getOrThrow()) c.append(decodeTree(ops, sibling, depth + 1));
        }
        return c;
    }

    private static <T> boolean flag(DynamicOps<T> ops, Map<String, T> map, String key) {
        return map.containsKey(key) && ops.getBooleanValue(map.get(key)).getOrThrow();
    }

    private static TextColor parseColor(String s) {
        if (s.startsWith("#")) return TextColor.fromRgb(Integer.parseInt(s.substring(1), 16));
        ChatFormatting f = ChatFormatting.valueOf(s.toUpperCase(Locale.ROOT));
        if (!f.isColor()) throw new IllegalArgumentException("Not a colour: " + s);
        return TextColor.fromLegacyFormat(f);
    }

    private static void write(ByteBuf buf, Component c) { write(buf, c, 0); }

    private static Component read(ByteBuf buf) { return read(buf, 0); }

    /**
     * The game sends a Component over the network as the NBT form of CODEC, but this stub writes
     * its own binary layout: a literal flag, then the text or the key, fallback and kind-tagged
     * arguments, then the style, then a VarInt sibling count with each sibling; read mirrors it
     * field by field, so the two must change together.
     */
    private static void write(ByteBuf buf, Component component, int depth) {
        if (depth > DEPTH_LIMIT) throw new EncoderException("Component nested too deeply");
        if (!(component instanceof MutableComponent c)) throw new EncoderException("Unknown component: " + component);
        buf.writeBoolean(c.literal != null);
        if (c.literal != null) {
            string(buf, c.literal);
        } else {
            string(buf, c.key);
            nullableString(buf, c.fallback);
            ByteBufCodecs.VAR_INT.encode(buf, c.args.length);
            for (Object arg : c.args) writeArg(buf, arg, depth);
        }
        writeStyle(buf, c.getStyle(), depth);
        ByteBufCodecs.VAR_INT.encode(buf, c.getSiblings().size());
        for (Component s : c.getSiblings()) write(buf, s, depth + 1);
    }

    private static Component read(ByteBuf buf, int depth) {
        if (depth > DEPTH_LIMIT) throw new DecoderException("Component nested too deeply");
        MutableComponent c;
        if (buf.readBoolean()) {
            c = MutableComponent.ofLiteral(readString(buf));
        } else {
            String key = readString(buf);
            String fallback = readNullableString(buf);
            Object[] args = new Object[count(buf)];
            for (int i = 0; i < args.length; i++) args[i] = readArg(buf, depth);
            c = MutableComponent.ofTranslatable(key, fallback, args);
        }
        c.setStyle(readStyle(buf, depth));
        int siblings = count(buf);
        for (int i = 0; i < siblings; i++) c.append(read(buf, depth + 1));
        return c;
    }

    // Arguments keep their kind: components, strings and boxed primitives; anything else goes as its text.
    private static void writeArg(ByteBuf buf, Object arg, int depth) {
        switch (arg) {
            case Component c -> { buf.writeByte(0); write(buf, c, depth + 1); }
            case Integer i -> { buf.writeByte(1); buf.writeInt(i); }
            case Long l -> { buf.writeByte(2); buf.writeLong(l); }
            case Float f -> { buf.writeByte(3); buf.writeFloat(f); }
            case Double d -> { buf.writeByte(4); buf.writeDouble(d); }
            case Boolean b -> { buf.writeByte(5); buf.writeBoolean(b); }
            case Short s -> { buf.writeByte(6); buf.writeShort(s); }
            case Byte b -> { buf.writeByte(7); buf.writeByte(b); }
            default -> { buf.writeByte(8); string(buf, String.valueOf(arg)); }
        }
    }

    private static Object readArg(ByteBuf buf, int depth) {
        byte kind = buf.readByte();
        return switch (kind) {
            case 0 -> read(buf, depth + 1);
            case 1 -> buf.readInt();
            case 2 -> buf.readLong();
            case 3 -> buf.readFloat();
            case 4 -> buf.readDouble();
            case 5 -> buf.readBoolean();
            case 6 -> buf.readShort();
            case 7 -> buf.readByte();
            case 8 -> readString(buf);
            default -> throw new DecoderException("Unknown component argument kind " + kind);
        };
    }

    private static void writeStyle(ByteBuf buf, Style s, int depth) {
        buf.writeBoolean(s.getColor() != null);
        if (s.getColor() != null) buf.writeInt(s.getColor().getValue());
        buf.writeByte((s.isBold() ? 1 : 0) | (s.isItalic() ? 2 : 0) | (s.isUnderlined() ? 4 : 0)
                | (s.isStrikethrough() ? 8 : 0) | (s.isObfuscated() ? 16 : 0));
        switch (s.getClickEvent()) {
            case null -> buf.writeByte(0);
            case ClickEvent.OpenUrl u -> { buf.writeByte(1); string(buf, u.uri().toString()); }
            case ClickEvent.RunCommand r -> { buf.writeByte(2); string(buf, r.command()); }
        }
        buf.writeBoolean(s.getHoverEvent() != null);
        if (s.getHoverEvent() instanceof HoverEvent.ShowText t) write(buf, t.value(), depth + 1);
        nullableString(buf, s.getInsertion());
    }

    private static Style readStyle(ByteBuf buf, int depth) {
        Style s = Style.EMPTY;
        if (buf.readBoolean()) s = s.withColor(TextColor.fromRgb(buf.readInt()));
        byte flags = buf.readByte();
        if ((flags & 1) != 0) s = s.withBold(true);
        if ((flags & 2) != 0) s = s.withItalic(true);
        if ((flags & 4) != 0) s = s.withUnderlined(true);
        if ((flags & 8) != 0) s = s.withStrikethrough(true);
        if ((flags & 16) != 0) s = s.withObfuscated(true);
        byte click = buf.readByte();
        if (click == 1) s = s.withClickEvent(new ClickEvent.OpenUrl(URI.create(readString(buf))));
        else if (click == 2) s = s.withClickEvent(new ClickEvent.RunCommand(readString(buf)));
        if (buf.readBoolean()) s = s.withHoverEvent(new HoverEvent.ShowText(read(buf, depth + 1)));
        return s.withInsertion(readNullableString(buf));
    }

    private static void string(ByteBuf buf, String s) { ByteBufCodecs.STRING_UTF8.encode(buf, s); }

    private static String readString(ByteBuf buf) { return ByteBufCodecs.STRING_UTF8.decode(buf); }

    private static void nullableString(ByteBuf buf, String s) {
        buf.writeBoolean(s != null);
        if (s != null) string(buf, s);
    }

    private static String readNullableString(ByteBuf buf) { return buf.readBoolean() ? readString(buf) : null; }

    private static int count(ByteBuf buf) {
        int n = ByteBufCodecs.VAR_INT.decode(buf);
        if (n < 0 || n > buf.readableBytes()) throw new DecoderException("Bad count " + n);
        return n;
    }
}
