// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package org.bukkit.inventory

import net.kyori.adventure.text.Component
import org.bukkit.Material
import org.bukkit.inventory.meta.ItemMeta
import org.bukkit.inventory.meta.SkullMeta

class Inventory internal constructor(val holder: InventoryHolder?, val size: Int, internal val title: Component) {
    private val items = arrayOfNulls<ItemStack>(size)

    fun getItem(index: Int): ItemStack? = items[index]

    fun setItem(index: Int, item: ItemStack?) {
        items[index] = item
    }

    fun clear() = items.fill(null)
}

interface InventoryHolder {
    fun getInventory(): Inventory
}

class InventoryView internal constructor(val topInventory: Inventory)

class ItemStack(var type: Material) {
    var itemMeta: ItemMeta = if (type == Material.PLAYER_HEAD) SkullMeta() else ItemMeta()
}

enum class ItemFlag { HIDE_ENCHANTS }
