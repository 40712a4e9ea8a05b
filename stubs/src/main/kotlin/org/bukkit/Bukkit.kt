// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package org.bukkit

import java.io.PrintStream
import java.util.UUID
import kotlin.math.floor
import net.kyori.adventure.text.Component
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.plugin.PluginManager
import org.bukkit.scheduler.BukkitScheduler

object Bukkit {
    lateinit var server: Server

    fun getScheduler(): BukkitScheduler = server.scheduler

    fun getWorld(name: String): World? = server.worlds.find { it.name == name }

    fun getWorlds(): List<World> = server.worlds

    fun createInventory(owner: InventoryHolder?, size: Int, title: Component): Inventory = Inventory(owner, size, title)

    fun getOfflinePlayer(id: UUID): OfflinePlayer =
        server.players.values.find { it.uniqueId == id } ?: OfflinePlayer(id, server.names[id])

    /**
     * A name not online always gets the offline-mode id here, unlike Paper on an online-mode
     * server, which looks the name up through the profile service.
     */
    fun getOfflinePlayer(name: String): OfflinePlayer =
        server.players.values.find { it.name.equals(name, true) } ?: OfflinePlayer(offlineId(name), name)

    /** Offline-mode ids: the same name always gets the same id, across restarts too. */
    internal fun offlineId(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
}

/** The running server; the host (paperstub) fills it. */
class Server internal constructor(internal val out: PrintStream) {
    val pluginManager = PluginManager()
    internal val scheduler = BukkitScheduler()
    internal val worlds = listOf("world", "world_nether", "world_the_end").map(::World)
    internal val players = LinkedHashMap<String, Player>()
    internal val names = HashMap<UUID, String>()
    internal val commands = mutableListOf<PluginCommand>()
}

open class OfflinePlayer(val uniqueId: UUID, val name: String?)

class World internal constructor(val name: String)

data class Location(var world: World, var x: Double, var y: Double, var z: Double, var yaw: Float = 0f, var pitch: Float = 0f) {
    val blockX: Int get() = floor(x).toInt()
    val blockY: Int get() = floor(y).toInt()
    val blockZ: Int get() = floor(z).toInt()
}

enum class Material {
    AIR, ARROW, BLACK_STAINED_GLASS_PANE, BOOK, CHEST, COMPASS, ENDER_CHEST, LIME_CONCRETE, PLAYER_HEAD, RED_CONCRETE;

    companion object {
        /**
         * Only uppercases here; Bukkit also strips a minecraft: prefix and turns spaces into
         * underscores.
         */
        fun matchMaterial(name: String): Material? = entries.find { it.name == name.uppercase() }
    }
}

enum class Sound { BLOCK_NOTE_BLOCK_BASS, ENTITY_ITEM_BREAK, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO, UI_BUTTON_CLICK }
