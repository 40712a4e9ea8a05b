package org.vk.homestar.gui

import java.util.WeakHashMap
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.vk.homestar.Homestar

class AnimationManager(private val plugin: Homestar) {

    /** The items of each inventory's newest cascade. */
    private val latest = WeakHashMap<Inventory, Map<Int, ItemStack>>()

    /**
     * Empties the inventory, then puts the items back row by row, one tick apart. A row is skipped
     * once the player no longer has this inventory open, or once a newer cascade has redrawn it.
     */
    fun cascadeOpen(player: Player, inventory: Inventory, items: Map<Int, ItemStack>) {
        inventory.clear()
        latest[inventory] = items
        items.entries.groupBy { it.key / 9 }.forEach { (row, rowItems) ->
            Bukkit.getScheduler().runTaskLater(plugin, Runnable {
                if (player.openInventory.topInventory != inventory || latest[inventory] !== items) return@Runnable
                rowItems.forEach { inventory.setItem(it.key, it.value) }
            }, row + 1L)
        }
    }
}
