/*
 * Declares every packet the mod exchanges between client and server, all inside one handler for
 * the payload registration event. Each payload class supplies a type id, a stream codec that
 * writes and reads its fields, and a handle method. The registrar ties those three together, so a
 * received packet is decoded and then passed to that method. Payloads registered with playToClient
 * are sent by the server and handled on the client, and those registered with playToServer travel
 * the other way. A payload not listed here has no registered type, so it can be neither sent nor
 * decoded.
 */
package com.dradavio.init;

import com.dradavio.network.AnvilStrikePayload;
import com.dradavio.network.CalculatorStatusPayload;
import com.dradavio.network.ConcentratorLayoutPayload;
import com.dradavio.network.CraftDonePayload;
import com.dradavio.network.CraftPlanPayload;
import com.dradavio.network.CraftRequestPayload;
import com.dradavio.network.FilterSlotPayload;
import com.dradavio.network.FuzzyCyclePayload;
import com.dradavio.network.FuzzyTagPayload;
import com.dradavio.network.GhostSetPayload;
import com.dradavio.network.InterfaceAmountPayload;
import com.dradavio.network.ManometerConfigPayload;
import com.dradavio.network.MenuScrollPayload;
import com.dradavio.network.MonitorPayload;
import com.dradavio.network.OpenChronometerPayload;
import com.dradavio.network.PrecraftPayload;
import com.dradavio.network.RecipeFillPayload;
import com.dradavio.network.SecretStatePayload;
import com.dradavio.network.SecurityTogglePayload;
import com.dradavio.network.TerminalActionPayload;
import com.dradavio.network.TerminalInfoPayload;
import com.dradavio.network.TerminalListPayload;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers the mod's client-bound and server-bound network payloads. */
@EventBusSubscriber(modid = "golem_logix")
public class ModNetwork {

    /**
     * Runs when NeoForge fires the payload registration event; the class-level subscriber
     * annotation is what hooks it up, so no other code calls it.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The argument is the version string for this whole payload set, and NeoForge treats peers
        // that registered a different version as incompatible. A codec change below that is not
        // matched by a change here leaves old and new builds reporting the same version.
        PayloadRegistrar registrar = event.registrar("5");
        // Server-to-client payloads start here; their handle methods run on the client after the
        // codec decodes the bytes the server wrote.
        registrar.playToClient(TerminalListPayload.TYPE, TerminalListPayload.STREAM_CODEC, TerminalListPayload::handle);
        registrar.playToClient(TerminalInfoPayload.TYPE, TerminalInfoPayload.STREAM_CODEC, TerminalInfoPayload::handle);
        registrar.playToClient(CalculatorStatusPayload.TYPE, CalculatorStatusPayload.STREAM_CODEC,
                CalculatorStatusPayload::handle);
        registrar.playToClient(CraftDonePayload.TYPE, CraftDonePayload.STREAM_CODEC, CraftDonePayload::handle);
        registrar.playToClient(MonitorPayload.TYPE, MonitorPayload.STREAM_CODEC, MonitorPayload::handle);
        registrar.playToClient(SecretStatePayload.TYPE, SecretStatePayload.STREAM_CODEC, SecretStatePayload::handle);
        registrar.playToClient(CraftPlanPayload.TYPE, CraftPlanPayload.STREAM_CODEC, CraftPlanPayload::handle);
        registrar.playToClient(ConcentratorLayoutPayload.TYPE, ConcentratorLayoutPayload.STREAM_CODEC,
                ConcentratorLayoutPayload::handle);
        // Client-to-server payloads start here; each handle method runs on the server and receives
        // the decoded payload along with a context for the sending player.
        registrar.playToServer(TerminalActionPayload.TYPE, TerminalActionPayload.STREAM_CODEC,
                TerminalActionPayload::handle);
        registrar.playToServer(CraftRequestPayload.TYPE, CraftRequestPayload.STREAM_CODEC,
                CraftRequestPayload::handle);
        registrar.playToServer(RecipeFillPayload.TYPE, RecipeFillPayload.STREAM_CODEC, RecipeFillPayload::handle);
        registrar.playToServer(PrecraftPayload.TYPE, PrecraftPayload.STREAM_CODEC, PrecraftPayload::handle);
        registrar.playToServer(GhostSetPayload.TYPE, GhostSetPayload.STREAM_CODEC, GhostSetPayload::handle);
        registrar.playToServer(InterfaceAmountPayload.TYPE, InterfaceAmountPayload.STREAM_CODEC,
                InterfaceAmountPayload::handle);
        registrar.playToServer(FilterSlotPayload.TYPE, FilterSlotPayload.STREAM_CODEC, FilterSlotPayload::handle);
        registrar.playToServer(FuzzyTagPayload.TYPE, FuzzyTagPayload.STREAM_CODEC, FuzzyTagPayload::handle);
        registrar.playToServer(AnvilStrikePayload.TYPE, AnvilStrikePayload.STREAM_CODEC, AnvilStrikePayload::handle);
        registrar.playToServer(OpenChronometerPayload.TYPE, OpenChronometerPayload.STREAM_CODEC,
                OpenChronometerPayload::handle);
        registrar.playToServer(FuzzyCyclePayload.TYPE, FuzzyCyclePayload.STREAM_CODEC,
                FuzzyCyclePayload::handle);
        registrar.playToServer(MenuScrollPayload.TYPE, MenuScrollPayload.STREAM_CODEC,
                MenuScrollPayload::handle);
        registrar.playToServer(ManometerConfigPayload.TYPE, ManometerConfigPayload.STREAM_CODEC,
                ManometerConfigPayload::handle);
        registrar.playToServer(SecurityTogglePayload.TYPE, SecurityTogglePayload.STREAM_CODEC,
                SecurityTogglePayload::handle);
    }
}
