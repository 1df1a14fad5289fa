// Stand-in for net.minecraft.world.entity.LivingEntity (an entity with health, hands and attributes): only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public class LivingEntity extends Entity implements ContainerUser {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private float health;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public int hurtTime;
    private boolean baby;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    @Override
    public LivingEntity getLivingEntity() { return this; }

    /** The attribute's instance, made at its default (or this entity's base) value on first use. */
    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Unlike Minecraft, which returns null for an attribute the entity's kind lacks, this stub
        // makes an instance for any attribute, so the null check in getAttributeValue never fires.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, baseValue(a)));
    }

    /** The kind's base value (DefaultAttributes), else the attribute's default. */
    @SuppressWarnings("unchecked")
    protected double baseValue(Holder<Attribute> attribute) {
        AttributeSupplier supplier = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) getType());
        return supplier != null ? supplier.getBaseValue(attribute) : attribute.value().getDefaultValue();
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        return instance == null ? 0.0 : instance.getValue();
    }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0F, Math.min(health, getMaxHealth())); }

    public boolean isDeadOrDying() { return health <= 0F; }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    public boolean isBaby() { return baby; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /**
     * Takes damage on the server: invulnerable, removed or dead entities take none; LivingDamageEvent.Pre may change the
     * amount; at zero health the entity dies.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isRemoved() || isDeadOrDying() || amount <= 0F) return false;
        var event = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount));
        if (isRemoved()) return false;
        // Damage goes straight to health here, with no armour, absorption or hurt-cooldown ticks,
        // all of which Minecraft applies.
        setHealth(getHealth() - event.getNewDamage());
        if (isDeadOrDying()) die(level, source);
        return true;
    }

    /**
     * Death: a killing player fires minecraft:player_killed_entity; LivingDropsEvent over the drops (this host has no mob
     * loot tables, so none but what listeners add), the rest spawn, the entity goes.
     */
    protected void die(ServerLevel level, DamageSource source) {
        if (source.getEntity() instanceof ServerPlayer killer) CriteriaTriggers.PLAYER_KILLED_ENTITY.trigger(killer, this);
        List<ItemEntity> drops = new ArrayList<>();
        var event = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops));
        if (!event.isCanceled()) for (ItemEntity item : drops) level.addFreshEntity(item);
        discard();
    }
}
