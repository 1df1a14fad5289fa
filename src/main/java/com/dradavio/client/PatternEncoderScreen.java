/*
 * Builds the encoder's screen: a mode toggle, a fuzzy toggle, and encode, clear and load buttons,
 * each of which sends a button id through menuButton. Labels and overlay shading query the menu on
 * every call, so they follow mode changes made by the toggle.
 */
package com.dradavio.client;

import com.dradavio.menu.GolemMenu;
import com.dradavio.menu.PatternEncoderMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class PatternEncoderScreen extends GolemScreen<PatternEncoderMenu> {

	public PatternEncoderScreen(PatternEncoderMenu menu, Inventory playerInv, Component title) {
		super(menu, playerInv, title, 176, PatternEncoderMenu.IMAGE_HEIGHT);
	}

	@Override
	protected void init() {
		super.init();
		// The label supplier is re-evaluated, so the text switches between crafting and processing
		// as soon as the menu's mode changes.
		addRenderableWidget(new GolemButton(leftPos + 28, topPos + 70, 58, 13,
			() -> Component.translatable(menu.isCraftingMode()
				? "gui.golem_logix.encoder.mode_crafting" : "gui.golem_logix.encoder.mode_processing"),
			() -> Component.translatable("gui.golem_logix.encoder.mode_tooltip"),
			() -> false, b -> menuButton(PatternEncoderMenu.BUTTON_TOGGLE)));
		// menu::isFuzzy is passed as a supplier, so the button's state tracks the menu's fuzzy
		// flag.
		addRenderableWidget(new GolemButton(leftPos + 88, topPos + 70, 26, 13,
			() -> Component.literal("\u2248"),
			() -> Component.translatable("gui.golem_logix.encoder.fuzzy_tooltip"),
			menu::isFuzzy, b -> menuButton(PatternEncoderMenu.BUTTON_FUZZY)));
		addRenderableWidget(new GolemButton(leftPos + 88, topPos + 84, 26, 18,
			Component.translatable("gui.golem_logix.encoder.encode"), b -> menuButton(PatternEncoderMenu.BUTTON_ENCODE)));
		addRenderableWidget(new GolemButton(leftPos + 30, topPos + 106, 40, 12,
			Component.translatable("gui.golem_logix.encoder.clear"), b -> menuButton(PatternEncoderMenu.BUTTON_CLEAR)));
		addRenderableWidget(new GolemButton(leftPos + 74, topPos + 106, 40, 12,
			Component.translatable("gui.golem_logix.encoder.load"), b -> menuButton(PatternEncoderMenu.BUTTON_LOAD)));
	}

	@Override
	protected void renderOverlay(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
		g.text(font, "=>", leftPos + 94, topPos + 38, 0xFF38D9D6, false);
		// In crafting mode, shades the second and third 16×16 cells of the slot column at x+118
		// (18-pixel pitch) with translucent black, leaving only the first uncovered.
		if (menu.isCraftingMode()) {
			for (int i = 1; i < 3; i++) {
				g.fill(leftPos + 118, topPos + 18 + i * 18, leftPos + 134, topPos + 34 + i * 18, 0xC0000000);
			}
		}
	}

	@Override
	protected int filterSlots() {
		// Returns -1 in crafting mode and 12 in processing mode, read fresh on each call so it
		// follows the mode toggle.
		return menu.isCraftingMode() ? -1 : 12;
	}

	@Override
	protected FilterSlotScreen slotWindow(GolemMenu golemMenu, int slot) {
		return FilterSlotScreen.count(this, golemMenu, slot);
	}
}
