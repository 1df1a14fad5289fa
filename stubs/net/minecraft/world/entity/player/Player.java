// Stand-in for net.minecraft.world.entity.player.Player (a player: inventory, abilities, open menu): only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int attackStrengthTicker;
    private float exhaustion;

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public String getScoreboardName() { return gameProfile.name(); }

    public Component getName() { return Component.literal(gameProfile.name()); }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public boolean isCreative() { return abilities.instabuild; }

    public abstract boolean isSpectator();

    public boolean canUseGameMasterBlocks() { return abilities.instabuild; }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    /** How far the player reaches blocks. */
    public double blockInteractionRange() { return 4.5; }

    /**
     * Position and stack are ignored here, while Minecraft also lets the stack's adventure-mode
     * rules allow use when mayBuild is false.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return abilities.mayBuild; }

    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable) exhaustion = Math.min(exhaustion + amount, 40F);
    }

    // Hands and armour live in the inventory.
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(Inventory.SLOT_OFFHAND);
            case FEET -> inventory.getItem(36);
            case LEGS -> inventory.getItem(37);
            case CHEST -> inventory.getItem(38);
            case HEAD -> inventory.getItem(39);
            default -> super.getItemBySlot(slot);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setSelectedItem(stack);
            case OFFHAND -> inventory.setItem(Inventory.SLOT_OFFHAND, stack);
            case FEET -> inventory.setItem(36, stack);
            case LEGS -> inventory.setItem(37, stack);
            case CHEST -> inventory.setItem(38, stack);
            case HEAD -> inventory.setItem(39, stack);
            default -> super.setItemSlot(slot, stack);
        }
    }

    /** Throws the stack into the level as an item entity from the player's eyes; null on an empty stack. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // No throw velocity is set here, so the item appears still at the player, while Minecraft
        // throws it forward.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        level().addFreshEntity(item);
        return item;
    }

    /** Status-bar message (shown above the hotbar). */
    public void sendOverlayMessage(Component message) {
        System.out.println("[" + getScoreboardName() + " overlay] " + message.getString());
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[" + getScoreboardName() + "] " + message.getString());
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) { return OptionalInt.empty(); }

    /** NeoForge's openMenu with extra data for the client's menu; only a server player opens anything. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        return OptionalInt.empty();
    }

    /** A melee hit: attack damage scaled by the attack charge, as a player_attack damage source. */
    public void attack(Entity target) {
        if (!(target instanceof LivingEntity living) || !(level() instanceof ServerLevel sl)) return;
        float perStrike = (float) (20.0 / getAttributeValue(Attributes.ATTACK_SPEED));
        // Nothing here counts attackStrengthTicker up, unlike Minecraft, which raises it each
        // tick; with it at 0, speed 4 and the player's base damage 1.0, charge is 0.5 / 5 = 0.1
        // and the hit deals 1.0 × 0.208 = 0.208.
        float charge = Math.min(1F, (attackStrengthTicker + 0.5F) / perStrike);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + charge * charge * 0.8F);
        attackStrengthTicker = 0;
        living.hurtServer(sl, new DamageSource(DamageTypes.PLAYER_ATTACK, this, this), damage);
    }

    /** Puts the stack into the inventory; false if none of it fitted. */
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    /** The arm swing is only drawn; nothing to do here. */
    public void swing(InteractionHand hand) {
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}
