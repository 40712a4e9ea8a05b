// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package org.bukkit.event.inventory

import org.bukkit.entity.HumanEntity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView
import org.bukkit.inventory.ItemStack

enum class ClickType { LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE }

class InventoryClickEvent(val view: InventoryView, val slot: Int, val click: ClickType, val whoClicked: HumanEntity) :
    Event(), Cancellable {
    override var isCancelled = false
    val inventory: Inventory get() = view.topInventory
    /** Null for a click outside the open inventory's slots. */
    val clickedInventory: Inventory? get() = inventory.takeIf { slot in 0 until it.size }
    val currentItem: ItemStack? get() = clickedInventory?.getItem(slot)
}

class InventoryCloseEvent(val view: InventoryView) : Event()
