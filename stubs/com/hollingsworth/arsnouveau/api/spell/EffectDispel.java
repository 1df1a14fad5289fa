// Stand-in for Ars Nouveau's Dispel glyph: the mod knows it only by its simple class name, as the resolving effect of an
// EffectResolveEvent.
package com.hollingsworth.arsnouveau.api.spell;

public class EffectDispel {
}
