package org.vk.homestar.gui

import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.vk.homestar.Homestar

class AnimationManager(private val plugin: Homestar) {

    /**
     * Empties the inventory, then puts the items back row by row, one tick apart. A row is skipped
     * once the player no longer has this inventory open.
     */
    fun cascadeOpen(player: Player, inventory: Inventory, items: Map<Int, ItemStack>) {
        inventory.clear()
        items.entries.groupBy { it.key / 9 }.forEach { (row, rowItems) ->
            Bukkit.getScheduler().runTaskLater(plugin, Runnable {
                if (player.openInventory.topInventory != inventory) return@Runnable
                rowItems.forEach { inventory.setItem(it.key, it.value) }
            }, row + 1L)
        }
    }
}
