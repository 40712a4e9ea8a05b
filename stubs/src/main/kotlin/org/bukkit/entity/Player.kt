// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package org.bukkit.entity

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.OfflinePlayer
import org.bukkit.Server
import org.bukkit.Sound
import org.bukkit.command.CommandSender
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView

interface Entity

interface HumanEntity : Entity

/** A player of the console: all it is sent is printed as "[name] text"; an op has every permission. */
class Player internal constructor(private val server: Server, name: String, private val op: Boolean) :
    OfflinePlayer(Bukkit.offlineId(name), name), HumanEntity, CommandSender {

    private var position = Location(server.worlds[0], 0.0, 64.0, 0.0)
    private val crafting = Inventory(null, 5, Component.text("Crafting"))
    val location: Location get() = position.copy()
    var isOnline = true
        internal set
    var openInventory = InventoryView(crafting)
        private set

    fun openInventory(inventory: Inventory): InventoryView {
        openInventory = InventoryView(inventory)
        tell("* opened ${plain(inventory.title)}")
        return openInventory
    }

    fun closeInventory() {
        if (openInventory.topInventory === crafting) return
        server.pluginManager.callEvent(InventoryCloseEvent(openInventory))
        openInventory = InventoryView(crafting)
    }

    /**
     * Fires no PlayerTeleportEvent and always gives true; Bukkit fires one and gives false when it
     * is cancelled.
     */
    fun teleport(location: Location): Boolean {
        position = location.copy()
        tell("* teleported to ${location.world.name} ${location.x} ${location.y} ${location.z}")
        return true
    }

    fun playSound(location: Location, sound: Sound, volume: Float, pitch: Float) = tell("* sound $sound")

    override fun sendMessage(message: String) = tell(plain(LegacyComponentSerializer.legacySection().deserialize(message)))

    override fun sendMessage(message: Component) = tell(plain(message))

    /**
     * Any permission follows op alone; in Bukkit, permission defaults and attachments also count.
     */
    override fun hasPermission(name: String): Boolean = op

    internal fun moveTo(location: Location) {
        position = location
    }

    internal fun tell(text: String) = server.out.println("[$name] $text")
}

internal fun plain(component: Component?): String =
    component?.let { PlainTextComponentSerializer.plainText().serialize(it) } ?: ""
