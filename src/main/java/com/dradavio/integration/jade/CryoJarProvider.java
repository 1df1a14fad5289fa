/*
 * Shows a cryo jar's stored source and capacity in Jade, with an extra bonus line for the GIGA and
 * SUPER forms. The server half finds the jar's lower block through CryoJarBlock.lowerOf, reads the
 * jar entity there, and sends its figures plus two config percentages under TAG. The client
 * prefers that compound. Without it, the client falls back to the looked-at entity's owner and
 * local config values, and both paths feed one switch on the form.
 */
package com.dradavio.integration.jade;

import com.dradavio.blockentity.CryoJarBlockEntity;
import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.JarForm;
import com.dradavio.config.GolemConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Stored-source HUD for the cryo jars. This is storage, not creation,
 * so it shows the jar's available units and capacity, plus the bonus
 * of its form, without a source-per-second rate.
 */
public enum CryoJarProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("golem_logix", "cryo_jar");
    private static final String TAG = "golem_logix_cryo_jar";

    public enum Server implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            // The looked-at block may be either part of the jar, and lowerOf gives the position
            // whose block entity holds the data.
            BlockPos lower = CryoJarBlock.lowerOf(
                    accessor.getPosition(), accessor.getBlockState());
            // The loaded check comes first, so the entity lookup never reaches a position that is
            // not loaded. If either check fails, no compound is written and the client takes its
            // fallback path.
            if (!accessor.getLevel().isLoaded(lower)
                    || !(accessor.getLevel().getBlockEntity(lower)
                    instanceof CryoJarBlockEntity jar)) {
                return;
            }
            CompoundTag t = new CompoundTag();
            t.putInt("source", jar.available());
            t.putInt("cap", jar.capacity());
            t.putString("form", jar.form().name());
            // These are config values rather than per-jar figures, so every jar sends the same two
            // percentages.
            t.putInt("gigaDiscount", GolemConfig.GIGA_SOURCE_DISCOUNT.get());
            t.putInt("reactorBonus", GolemConfig.REACTOR_CHANNEL_BONUS.get());
            data.put(TAG, t);
        }

        @Override
        public Identifier getUid() {
            return UID;
        }
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor,
                              IPluginConfig config) {
        int source;
        int cap;
        JarForm form;
        int gigaDiscount;
        int reactorBonus;
        if (accessor.getServerData().contains(TAG)) {
            CompoundTag t = accessor.getServerData().getCompoundOrEmpty(TAG);
            source = t.getIntOr("source", 0);
            cap = t.getIntOr("cap", 0);
            // An unknown or missing form name becomes SINGLE through parseForm, so a bad compound
            // still renders the plain source line.
            form = parseForm(t.getStringOr("form", ""));
            gigaDiscount = t.getIntOr("gigaDiscount", 0);
            reactorBonus = t.getIntOr("reactorBonus", 0);
        } else {
            if (!(accessor.getBlockEntity()
                    instanceof CryoJarBlockEntity be)) {
                return;
            }
            // The owner is the entity whose data is shown, and when there is none the tooltip
            // stays empty.
            CryoJarBlockEntity owner = be.owner();
            if (owner == null) {
                return;
            }
            // The fallback uses clientSource where the server path uses available.
            source = owner.clientSource();
            cap = owner.capacity();
            form = owner.form();
            gigaDiscount = GolemConfig.GIGA_SOURCE_DISCOUNT.get();
            reactorBonus = GolemConfig.REACTOR_CHANNEL_BONUS.get();
        }
        // GIGA and SUPER add their bonus line only when the percentage is positive, and every
        // other form shows just source and capacity.
        switch (form) {
            case GIGA -> {
                tooltip.add(Component.translatable(
                                "jade.golem_logix.cryo_jar.giga", source, cap)
                        .withStyle(ChatFormatting.AQUA));
                if (gigaDiscount > 0) {
                    tooltip.add(Component.translatable(
                                    "jade.golem_logix.cryo_jar.giga_bonus",
                                    gigaDiscount)
                            .withStyle(ChatFormatting.GREEN));
                }
            }
            case SUPER -> {
                tooltip.add(Component.translatable(
                                "jade.golem_logix.cryo_jar.reactor", source, cap)
                        .withStyle(ChatFormatting.AQUA));
                if (reactorBonus > 0) {
                    tooltip.add(Component.translatable(
                                    "jade.golem_logix.cryo_jar.reactor_bonus",
                                    reactorBonus)
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
            default -> tooltip.add(Component.translatable(
                            "jade.golem_logix.cryo_jar.source", source, cap)
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    /**
     * Any name that is not a JarForm constant, including the empty default, maps to SINGLE instead
     * of throwing.
     */
    private static JarForm parseForm(String raw) {
        try {
            return JarForm.valueOf(raw);
        } catch (IllegalArgumentException e) {
            return JarForm.SINGLE;
        }
    }

    @Override
    public Identifier getUid() {
        return UID;
    }
}
