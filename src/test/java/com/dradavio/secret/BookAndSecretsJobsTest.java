/*
 * Exercises the guide book and the secret pages on both the launcher's server and its joined
 * client. The book is granted on a player's first join when GIVE_GUIDE_BOOK_ON_FIRST_JOIN is on,
 * and only the client-side use of the book opens its screen. Book pages are read through shown,
 * which ticks the client once and renders a frame to collect the text drawn on it. The secret
 * criteria are granted or revoked on the server, and ClientSecrets must follow; the reveal test
 * revokes both criteria before and after, so it starts and ends with nothing revealed. The golem
 * test shows that a Dispel drops a mind only after the caster has learned it by seeing an anvil
 * crush a battered golem.
 */
package com.dradavio.secret;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.client.ClientSecrets;
import com.dradavio.client.book.BookScreen;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModItems;
import com.dradavio.init.ModTriggers;
import com.hollingsworth.arsnouveau.api.event.EffectResolveEvent;
import com.hollingsworth.arsnouveau.api.spell.EffectDispel;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** The guide book and the secrets, from the launcher's server and its joined client. */
class BookAndSecretsJobsTest {
    @Test
    void aNewPlayerGetsTheBookOnceAndTheBookOpensItsScreenAndEntries() {
        // A player with a new name joins for the first time, so the grant fires.
        ServerPlayer reader = StandInLauncher.newPlayer("Reader18000", 0);
        assertEquals(1, books(reader.getInventory()), "the first login grants the book");
        reader.getInventory().clearContent();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(reader)); // logs in again, book thrown away
        // A second login after the book was thrown away gives no new book.
        assertEquals(0, books(reader.getInventory()), "the grant is used up");
        // Each player made here is removed from the player list so it does not stay on the shared
        // server.
        reader.level().getServer().getPlayerList().remove(reader);
        boolean given = GolemConfig.GIVE_GUIDE_BOOK_ON_FIRST_JOIN.get();
        // The grant is switched off before the next player joins, and the old value is restored in
        // the finally block.
        GolemConfig.GIVE_GUIDE_BOOK_ON_FIRST_JOIN.set(false);
        try {
            ServerPlayer off = StandInLauncher.newPlayer("NoBook18000", 0);
            assertEquals(0, books(off.getInventory()), "the config turns the grant off");
            off.level().getServer().getPlayerList().remove(off);
        } finally {
            GolemConfig.GIVE_GUIDE_BOOK_ON_FIRST_JOIN.set(given);
        }

        Minecraft mc = StandInLauncher.startClient();
        // Clears any screen left open by earlier tests.
        mc.setScreen(null);
        ItemStack book = new ItemStack(ModItems.GUIDE_BOOK.get());
        ServerPlayer dev = Play.player();
        dev.setItemInHand(InteractionHand.MAIN_HAND, book);
        // The server-side use returns SUCCESS but opens no screen; the screen comes only from the
        // client-side use below.
        assertEquals(InteractionResult.SUCCESS, book.use(dev.level(), dev, InteractionHand.MAIN_HAND));
        assertNull(mc.screen, "the server side opens no screen");
        Play.tick(1); // the book reaches the client's hand
        mc.player.getMainHandItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND); // the client's right-click
        assertInstanceOf(BookScreen.class, mc.screen);

        // /dradavio_book is a client command: the console player's client runs it, the screen opens on its next tick
        mc.setScreen(null);
        assertEquals(1, StandInLauncher.runCommand(dev, "/dradavio_book st_gear"));
        // The command schedules the screen, and shown ticks the client once so the screen opens
        // before the frame is read.
        String page = shown(mc);
        assertTrue(page.contains("piece of gear takes 4000"), "the entry is open: " + page);
        mc.setScreen(null);
        dev.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void theRevealCriteriaSyncToTheClientAndUnhideTheSecretPages() {
        Minecraft mc = StandInLauncher.startClient();
        ServerPlayer dev = Play.player();
        // The null check gives a clear message if the advancement is not loaded.
        AdvancementHolder revealed = dev.level().getServer().getAdvancements().get(SecretKnowledge.REVEALED);
        assertNotNull(revealed, "secret_revealed.json is loaded");
        // Revoking both criteria first means the test starts with nothing revealed, whatever
        // earlier tests granted.
        revoke(dev, revealed);
        try {
            assertFalse(ClientSecrets.any());
            StandInLauncher.runCommand(dev, "/dradavio_book secret_hint");
            String page = shown(mc);
            assertFalse(page.contains("Half of the secret"), "the hint page is hidden: " + page);

            // the portable chronometer fires this trigger when opened in another dimension than its core
            ModTriggers.CHRONOMETER_DIMENSION.get().trigger(dev);
            // Only the dimension criterion is granted, so wither must still read false on the
            // client.
            assertTrue(ClientSecrets.dimension() && !ClientSecrets.wither(), "dimension_signal synced alone");
            StandInLauncher.runCommand(dev, "/dradavio_book secret_hint"); // the chat link of the grant message
            page = shown(mc);
            assertTrue(page.contains("Half of the secret"), page);

            // killed_wither granted directly, as /advancement grant does (WitherSecretTest kills a real wither)
            dev.getAdvancements().award(revealed, SecretKnowledge.WITHER);
            // all() becomes true once both criteria are granted.
            assertTrue(ClientSecrets.all());
            StandInLauncher.runCommand(dev, "/dradavio_book wither");
            page = shown(mc);
            assertTrue(page.contains("Imploded Wither Plasma tempers"), page);
        } finally {
            revoke(dev, revealed);
            mc.setScreen(null);
        }
        // Checked after the finally block has revoked both criteria, so the client is seen to lose
        // the secrets again.
        assertFalse(ClientSecrets.any(), "revoking syncs too");
    }

    @Test
    void aDispelledBatteredIronGolemDropsItsMindOnceTheCasterKnowsTheMind() {
        ServerLevel level = Play.server().overworld();
        ServerPlayer caster = StandInLauncher.newPlayer("Dispeller18000", 0);
        // far is 8 blocks east of ground; the caster stands 4 blocks east of ground, halfway
        // between the two golems.
        BlockPos ground = new BlockPos(18100, 64, 0), far = ground.offset(8, 0, 0);
        Play.place(Blocks.COBBLESTONE, ground, Direction.UP);
        Play.place(Blocks.COBBLESTONE, far, Direction.UP);
        caster.setPos(ground.getX() + 4.5, ground.getY() + 1, ground.getZ() + 0.5);
        IronGolem golem = golem(level, far);
        try {
            // The event is cancelled even though nothing drops, because the mod handles the spell
            // whether or not the caster knows the mind.
            assertTrue(castDispel(caster, golem), "the mod takes the spell");
            assertFalse(golem.isRemoved(), "a caster who doesn't know the mind takes nothing");
            assertEquals(0, minds(level, far));

            // the player learns the mind by seeing a falling anvil crush a battered golem within 12 blocks
            IronGolem crushed = golem(level, ground);
            // The anvil starts 6 blocks above the crushed golem, and the caster is 4 blocks away,
            // within the 12-block range.
            level.addFreshEntity(new FallingBlockEntity(level, crushed.getX(), crushed.getY() + 6, crushed.getZ(), Blocks.ANVIL.defaultBlockState()));
            // Forty ticks give the anvil time to fall and land.
            Play.tick(40);
            assertTrue(crushed.isRemoved() && SecretKnowledge.knowsMind(caster), "the crush taught the mind");

            golem.setHealth(golem.getMaxHealth());
            // A golem at full health resists: the console output must contain "too strongly", and
            // the golem stays.
            String said = Play.console(() -> castDispel(caster, golem));
            assertTrue(said.contains("too strongly") && !golem.isRemoved(), said);
            // Back at 3 health, the same caster's Dispel removes the golem and drops one raw iron
            // mind near far.
            golem.setHealth(3.0F);
            assertTrue(castDispel(caster, golem), "the mod takes the spell");
            assertTrue(golem.isRemoved());
            assertEquals(1, minds(level, far), "the raw iron mind drops");
        } finally {
            // The caster is removed even when an assertion fails.
            level.getServer().getPlayerList().remove(caster);
        }
    }

    /** Ars Nouveau's part of a Dispel spell the caster casts on the golem; true when the spell was cancelled. */
    private static boolean castDispel(ServerPlayer caster, IronGolem golem) {
        return NeoForge.EVENT_BUS.post(new EffectResolveEvent.Pre(caster, new EntityHitResult(golem, golem.position()),
                new EffectDispel())).isCanceled();
    }

    /**
     * Spawns an iron golem centred one block above the given block, at 3 health, the battered
     * state the Dispel and the anvil crush act on.
     */
    private static IronGolem golem(ServerLevel level, BlockPos ground) {
        IronGolem golem = EntityType.IRON_GOLEM.create(level, EntitySpawnReason.COMMAND);
        golem.setPos(ground.getX() + 0.5, ground.getY() + 1, ground.getZ() + 0.5);
        golem.setHealth(3.0F);
        level.addFreshEntity(golem);
        return golem;
    }

    /**
     * Adds up the stack counts of raw iron minds lying within 2 blocks of the block's box, so a
     * single stack of several is counted in full.
     */
    private static int minds(ServerLevel level, BlockPos at) {
        int n = 0;
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2)))
            if (e.getItem().is(ModItems.RAW_IRON_MIND.get())) n += e.getItem().getCount();
        return n;
    }

    /**
     * Adds up guide book stack sizes across every slot of the inventory.
     */
    private static int books(Inventory inv) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (inv.getItem(i).is(ModItems.GUIDE_BOOK.get())) n += inv.getItem(i).getCount();
        return n;
    }

    /**
     * Revokes both secret criteria of the one revealed advancement, which the reveal test expects
     * the client to follow.
     */
    private static void revoke(ServerPlayer p, AdvancementHolder holder) {
        p.getAdvancements().revoke(holder, SecretKnowledge.WITHER);
        p.getAdvancements().revoke(holder, SecretKnowledge.DIMENSION);
    }

    /** One client tick (a scheduled screen opens), then one frame: the strings it drew, joined by spaces. */
    private static String shown(Minecraft mc) {
        StandInLauncher.tickClient();
        // Renders one frame so that lastFrameText holds the strings drawn in it.
        mc.extractFrame(0, 0);
        return String.join(" ", mc.lastFrameText());
    }
}
