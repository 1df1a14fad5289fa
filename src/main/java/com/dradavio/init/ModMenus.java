/*
 * Declares the mod's menu types in one deferred register under golem_logix. Each type is built
 * with NeoForge's IMenuTypeExtension, whose factory receives the window id, the player inventory
 * and a buffer of extra data that the server writes when it opens the menu. The client uses that
 * factory to build its own copy of the menu. For all but one type the factory is a fromNetwork
 * method on the menu class, so whatever the server writes must be read back there in the same
 * order.
 */
package com.dradavio.init;

import com.dradavio.menu.AnnihilationBusMenu;
import com.dradavio.menu.BusMenu;
import com.dradavio.menu.CalculatorMenu;
import com.dradavio.menu.CardCatalogMenu;
import com.dradavio.menu.ConcentratorMenu;
import com.dradavio.menu.CryoMixerMenu;
import com.dradavio.menu.CryoPumpMenu;
import com.dradavio.menu.DistillationTowerMenu;
import com.dradavio.menu.DriveBayMenu;
import com.dradavio.menu.EssentiaCauldronMenu;
import com.dradavio.menu.InterfaceMenu;
import com.dradavio.menu.MainframeMenu;
import com.dradavio.menu.OuijaBoardMenu;
import com.dradavio.menu.PatternEncoderMenu;
import com.dradavio.menu.PatternProviderMenu;
import com.dradavio.menu.PrometheusCageMenu;
import com.dradavio.menu.RecipeMonitorMenu;
import com.dradavio.menu.SecurityTerminalMenu;
import com.dradavio.menu.StockManometerMenu;
import com.dradavio.menu.StockRequesterMenu;
import com.dradavio.menu.TelegraphMenu;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.menu.VisCondenserMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenus {

    /**
     * The fields below are exposed as Supplier rather than as holder types. Their get() only
     * returns a menu type once this register has fired.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "golem_logix");

    /**
     * The string is the registry path, so golem_logix:drive_bay is the id stored and sent for this
     * type; the field name plays no part in it.
     */
    public static final Supplier<MenuType<DriveBayMenu>> DRIVE_BAY =
            MENUS.register("drive_bay", () -> IMenuTypeExtension.create(DriveBayMenu::fromNetwork));

    public static final Supplier<MenuType<TerminalMenu>> TERMINAL =
            MENUS.register("terminal", () -> IMenuTypeExtension.create(TerminalMenu::fromNetwork));

    public static final Supplier<MenuType<BusMenu>> BUS =
            MENUS.register("bus", () -> IMenuTypeExtension.create(BusMenu::fromNetwork));

    // The client side ignores the buffer; only the window id and the player's inventory are used
    public static final Supplier<MenuType<AnnihilationBusMenu>> ANNIHILATION_BUS =
            MENUS.register("annihilation_bus", () -> IMenuTypeExtension.create((id, inv, buf) -> AnnihilationBusMenu.client(id, inv)));

    public static final Supplier<MenuType<PatternEncoderMenu>> PATTERN_ENCODER =
            MENUS.register("pattern_encoder", () -> IMenuTypeExtension.create(PatternEncoderMenu::fromNetwork));

    public static final Supplier<MenuType<PatternProviderMenu>> PATTERN_PROVIDER =
            MENUS.register("pattern_provider", () -> IMenuTypeExtension.create(PatternProviderMenu::fromNetwork));

    public static final Supplier<MenuType<CalculatorMenu>> CALCULATOR =
            MENUS.register("calculator", () -> IMenuTypeExtension.create(CalculatorMenu::fromNetwork));

    /**
     * The path here is golem_interface, not interface, so the registry id differs from the field
     * name. Renaming the field is harmless, but changing the string changes the id.
     */
    public static final Supplier<MenuType<InterfaceMenu>> INTERFACE =
            MENUS.register("golem_interface", () -> IMenuTypeExtension.create(InterfaceMenu::fromNetwork));

    /**
     * Several later paths also carry a prefix the field lacks, such as cryo_ here and
     * essentia_cryo_cauldron below. Any lookup by id must use the string, not the field name.
     */
    public static final Supplier<MenuType<MainframeMenu>> MAINFRAME =
            MENUS.register("cryo_mainframe", () -> IMenuTypeExtension.create(MainframeMenu::fromNetwork));

    public static final Supplier<MenuType<DistillationTowerMenu>> DISTILLATION_TOWER =
            MENUS.register("cryo_distillation_tower", () -> IMenuTypeExtension.create(DistillationTowerMenu::fromNetwork));

    public static final Supplier<MenuType<CryoMixerMenu>> CRYO_MIXER =
            MENUS.register("cryo_mixer", () -> IMenuTypeExtension.create(CryoMixerMenu::fromNetwork));

    public static final Supplier<MenuType<CryoPumpMenu>> CRYO_PUMP =
            MENUS.register("cryo_pump", () -> IMenuTypeExtension.create(CryoPumpMenu::fromNetwork));

    public static final Supplier<MenuType<VisCondenserMenu>> VIS_CONDENSER =
            MENUS.register("vis_condenser", () -> IMenuTypeExtension.create(VisCondenserMenu::fromNetwork));

    public static final Supplier<MenuType<EssentiaCauldronMenu>> ESSENTIA_CAULDRON =
            MENUS.register("essentia_cryo_cauldron", () -> IMenuTypeExtension.create(EssentiaCauldronMenu::fromNetwork));

    public static final Supplier<MenuType<PrometheusCageMenu>> PROMETHEUS_CAGE =
            MENUS.register("prometheus_cage", () -> IMenuTypeExtension.create(PrometheusCageMenu::fromNetwork));

    public static final Supplier<MenuType<OuijaBoardMenu>> OUIJA_BOARD =
            MENUS.register("ouija_board", () -> IMenuTypeExtension.create(OuijaBoardMenu::fromNetwork));

    /**
     * CARD_CATALOG is registered as punch_card_catalog and CONCENTRATOR as schematic_concentrator,
     * again differing from their field names.
     */
    public static final Supplier<MenuType<CardCatalogMenu>> CARD_CATALOG =
            MENUS.register("punch_card_catalog", () -> IMenuTypeExtension.create(CardCatalogMenu::fromNetwork));

    public static final Supplier<MenuType<ConcentratorMenu>> CONCENTRATOR =
            MENUS.register("schematic_concentrator", () -> IMenuTypeExtension.create(ConcentratorMenu::fromNetwork));

    public static final Supplier<MenuType<TelegraphMenu>> TELEGRAPH =
            MENUS.register("cryo_source_telegraph", () -> IMenuTypeExtension.create(TelegraphMenu::fromNetwork));

    public static final Supplier<MenuType<RecipeMonitorMenu>> RECIPE_MONITOR =
            MENUS.register("recipe_monitor", () -> IMenuTypeExtension.create(RecipeMonitorMenu::fromNetwork));

    public static final Supplier<MenuType<StockManometerMenu>> STOCK_MANOMETER =
            MENUS.register("stock_manometer", () -> IMenuTypeExtension.create(StockManometerMenu::fromNetwork));

    /**
     * The stock manometer and stock requester are separate types, each reading its own opening
     * data in its own fromNetwork.
     */
    public static final Supplier<MenuType<StockRequesterMenu>> STOCK_REQUESTER =
            MENUS.register("stock_requester", () -> IMenuTypeExtension.create(StockRequesterMenu::fromNetwork));

    /**
     * As with the entries above that use a method reference, the menu class needs a static
     * fromNetwork that takes a window id, an inventory and a buffer for this reference to compile.
     */
    public static final Supplier<MenuType<SecurityTerminalMenu>> SECURITY_TERMINAL =
            MENUS.register("security_terminal", () -> IMenuTypeExtension.create(SecurityTerminalMenu::fromNetwork));
}
