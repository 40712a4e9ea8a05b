// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package org.bukkit.inventory.meta

import net.kyori.adventure.text.Component
import org.bukkit.OfflinePlayer
import org.bukkit.enchantments.Enchantment
import org.bukkit.inventory.ItemFlag

open class ItemMeta internal constructor() {
    private var displayName: Component? = null
    private var lore: List<Component>? = null
    private val enchants = HashMap<Enchantment, Int>()
    private val flags = HashSet<ItemFlag>()

    fun displayName(): Component? = displayName

    fun displayName(name: Component?) {
        displayName = name
    }

    fun lore(): List<Component>? = lore

    fun lore(lines: List<Component>?) {
        lore = lines
    }

    /**
     * ignoreLevelRestriction is ignored and any level is stored; in Bukkit, false rejects a level
     * outside the enchantment's range.
     */
    fun addEnchant(enchantment: Enchantment, level: Int, ignoreLevelRestriction: Boolean): Boolean =
        enchants.put(enchantment, level) != level

    fun addItemFlags(vararg itemFlags: ItemFlag) {
        flags.addAll(itemFlags)
    }
}

class SkullMeta internal constructor() : ItemMeta() {
    var owningPlayer: OfflinePlayer? = null
}
