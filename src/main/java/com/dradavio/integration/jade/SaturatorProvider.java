/*
 * Builds the Jade tooltip for the saturator, whether the player looks at the controller or at one
 * of its part blocks. Part blocks are first mapped to their controller position, and the
 * controller's block entity supplies every value shown. An unformed controller shows the
 * rod-ritual title, prompt and hit count, plus an ice warning during hammer stages. A formed
 * controller shows its cooler count, speed and optional redstone mode.
 */
package com.dradavio.integration.jade;

import com.dradavio.blockentity.ManaSaturatorBlockEntity;
import com.dradavio.blocks.ManaSaturatorBlock;
import com.dradavio.blocks.SaturatorPartBlock;
import com.dradavio.system.EndRodRitual;
import com.dradavio.system.SaturatorStructure;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Jade: coolers/speed/redstone when formed, or current rod-ritual status while unformed. */
public enum SaturatorProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final Identifier UID = Identifier.fromNamespaceAndPath("golem_logix", "saturator");

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // Part blocks are mapped to their controller, so every piece of the structure shows the
        // same tooltip; controllerOf may return null, which the next check catches.
        BlockPos master = accessor.getBlock() instanceof SaturatorPartBlock
                ? SaturatorPartBlock.controllerOf(accessor.getPosition(), accessor.getBlockState())
                : accessor.getPosition();
        // The loaded check comes before getBlockEntity, so a controller in an unloaded chunk
        // yields no tooltip at all.
        if (master == null || !accessor.getLevel().isLoaded(master)
                || !(accessor.getLevel().getBlockEntity(master) instanceof ManaSaturatorBlockEntity sat)) {
            return;
        }
        if (!sat.getBlockState().getValue(ManaSaturatorBlock.FORMED)) {
            int stage = sat.rodStage();
            // Stage 0 means no ritual has started, so an unformed saturator then shows nothing.
            if (stage == 0) {
                return;
            }
            tooltip.add(Component.translatable("jade.golem_logix.saturator.rod_title")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(sat.rodStatusPrompt().withStyle(EndRodRitual.isHammerStage(stage)
                    ? ChatFormatting.AQUA : ChatFormatting.YELLOW));
            tooltip.add(Component.translatable("jade.golem_logix.saturator.rod_progress",
                            sat.rodTotalHits(), EndRodRitual.TOTAL_HITS)
                    .withStyle(ChatFormatting.GRAY));
            // The ice check applies only to hammer stages, and the warning key ends with the tier
            // that stage requires.
            if (EndRodRitual.isHammerStage(stage) && !ManaSaturatorBlockEntity
                    .hasRequiredRodIce(accessor.getLevel(), master, stage)) {
                tooltip.add(Component.translatable("message.golem_logix.rod_ritual.need_ice."
                        + EndRodRitual.requiredIceTier(stage)).withStyle(ChatFormatting.RED));
            }
            return;
        }
        // speed() is divided by ten for display, so 15 shows as "1.5".
        float speed = sat.speed() / 10F;
        tooltip.add(Component.translatable("jade.golem_logix.saturator.coolers",
                        sat.getCoolers(), SaturatorStructure.VENTS.length,
                        String.format(Locale.ROOT, "%.1f", speed))
                .withStyle(ChatFormatting.AQUA));
        // The redstone mode line appears only when the module is installed.
        if (sat.hasRedstoneModule()) {
            tooltip.add(Component.translatable("jade.golem_logix.saturator.redstone",
                            Component.translatable(sat.redstoneMode().key()))
                    .withStyle(ChatFormatting.RED));
        }
    }

    @Override
    public Identifier getUid() {
        return UID;
    }
}
