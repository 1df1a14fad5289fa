/*
 * Tracks a player's progress on two advancements, one that unlocks mind unbinding and one with two
 * reveal criteria, and mirrors them to the client. `state` reads the two reveal criteria and
 * `knowsMind` reads whether the mind advancement is done. `sync` bundles these three flags into a
 * `SecretStatePayload` sent to that one player. Syncing runs at login and on progress events for
 * either advancement, and a grant also posts a chat message with a clickable book link.
 * `plateMade` feeds the mind advancement by awarding its first-plate criterion.
 */
package com.dradavio.secret;

import com.dradavio.network.SecretStatePayload;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** "Golem magic" of progression: knowledge of secrets, server → client sync. */
@EventBusSubscriber(modid = "golem_logix")
public final class SecretKnowledge {
    public static final Identifier KNOWLEDGE =
            Identifier.fromNamespaceAndPath("golem_logix", "secret_knowledge");

    /**
     * Reveal advancement; `state` reads its criteria by these exact names, and a name the
     * advancement lacks reads as not done.
     */
    public static final Identifier REVEALED =
            Identifier.fromNamespaceAndPath("golem_logix", "secret_revealed");
    public static final String WITHER = "killed_wither";
    public static final String DIMENSION = "dimension_signal";

    /**
     * Mind advancement; whether it is done is what `knowsMind` reports.
     */
    public static final Identifier MIND =
            Identifier.fromNamespaceAndPath("golem_logix", "mind_unbound");
    public static final String FIRST_PLATE = "first_plate";

    private SecretKnowledge() {}

    public static boolean knowsMind(ServerPlayer player) {
        // If the server has no advancement under this id, the lookup gives null and the player
        // counts as not knowing.
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(MIND);
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /** First plate — awards the first-plate criterion of the mind advancement. */
    public static void plateMade(ServerPlayer player) {
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(MIND);
        // Awards only while the advancement is unfinished, so later plates change nothing.
        if (holder != null && !player.getAdvancements().getOrStartProgress(holder).isDone()) {
            player.getAdvancements().award(holder, FIRST_PLATE);
        }
    }

    /** [wither, dimension] — criteria states of the reveal advancement. */
    public static boolean[] state(ServerPlayer player) {
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(REVEALED);
        // Without the advancement both flags are false, so `sync` still has a full payload to
        // send.
        if (holder == null) return new boolean[]{false, false};
        var progress = player.getAdvancements().getOrStartProgress(holder);
        // Index 0 is wither and index 1 is dimension; `sync` and `onProgress` rely on this order.
        return new boolean[]{done(progress, WITHER), done(progress, DIMENSION)};
    }

    private static boolean done(AdvancementProgress progress, String criterion) {
        // Null when the advancement defines no criterion by that name; `done` treats that as
        // false.
        CriterionProgress crit = progress.getCriterion(criterion);
        return crit != null && crit.isDone();
    }

    /** Sends the secret state and mind knowledge to the client. */
    public static void sync(ServerPlayer player) {
        boolean[] state = state(player);
        // Payload arguments are wither, dimension, then mind knowledge.
        PacketDistributor.sendToPlayer(player,
                new SecretStatePayload(state[0], state[1], knowsMind(player)));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only a `ServerPlayer` has advancement data and a connection to send to.
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    /**
     * Progress on the mind or reveal advancement syncs the client; a grant also posts
     * a chat message with a link to the matching book section.
     */
    @SubscribeEvent
    public static void onProgress(AdvancementEvent.AdvancementProgressEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The event fires for every advancement; only `MIND` and `REVEALED` lead to any action.
        Identifier advancementId = event.getAdvancement().id();
        if (advancementId.equals(MIND)) {
            // Syncs on every progress type, not just grants, so a revoked criterion also reaches
            // the client.
            sync(player);
            if (event.getProgressType() == AdvancementEvent.AdvancementProgressEvent.ProgressType.GRANT) {
                player.sendSystemMessage(Component.translatable("message.golem_logix.mind.unlocked")
                        .withStyle(ChatFormatting.AQUA).append(" ").append(bookLink("dispel")));
            }
            // Returning here keeps a mind event out of the reveal branch below.
            return;
        }
        if (!advancementId.equals(REVEALED)) return;
        boolean[] state = state(player);
        sync(player);
        if (event.getProgressType() == AdvancementEvent.AdvancementProgressEvent.ProgressType.GRANT) {
            // Example: wither criterion granted alone gives [true, false], so full is false and
            // the player gets the hint text linking "secret_hint". When both criteria are done,
            // the revealed text links the "wither" section.
            boolean full = state[0] && state[1];
            String section = full ? "wither" : "secret_hint";
            String text = full ? "message.golem_logix.secret.revealed" : "message.golem_logix.secret.page";
            player.sendSystemMessage(Component.translatable(text).withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(" ").append(bookLink(section)));
        }
    }

    /** Hyperlink to the book page: click runs the book command for the section. */
    private static Component bookLink(String section) {
        // A click runs "/dradavio_book " plus the section, for example "/dradavio_book dispel"
        // after the mind grant.
        return Component.translatable("message.golem_logix.secret.open_book")
                .withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent.RunCommand("/dradavio_book " + section))
                        .withHoverEvent(new HoverEvent.ShowText(Component.translatable("message.golem_logix.secret.open_book_hint"))));
    }
}
