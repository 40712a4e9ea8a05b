/*
 * Delays each teleport by teleport.delay seconds, keeping at most one scheduled task per player in
 * pendingTeleports. teleport first cancels any waiting one without a message, and a delay of zero
 * or less teleports at once. Listeners use isTeleporting and cancelTeleport to test and abort a
 * wait.
 */
package org.vk.homestar.managers

import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask
import org.vk.homestar.Homestar

/**
 * Teleports after teleport.delay seconds. Used on the server thread only; the listeners decide
 * when a waiting teleport is cancelled.
 */
class TeleportManager(private val plugin: Homestar) {
    private val pendingTeleports = HashMap<UUID, BukkitTask>()

    fun teleport(player: Player, location: Location) {
        // A new teleport replaces the one that is waiting.
        cancelTeleport(player, notify = false)
        val delay = plugin.config.getInt("teleport.delay", 3)
        if (delay <= 0) {
            complete(player, location)
            return
        }
        player.sendMessage(plugin.messageUtils.getMessage("teleport-wait").replace("{seconds}", delay.toString()))
        // delay * 20 turns seconds into ticks: a delay of 3 waits 60 ticks.
        pendingTeleports[player.uniqueId] = Bukkit.getScheduler().runTaskLater(plugin, Runnable {
            // Removed before teleporting, so isTeleporting is already false when the player
            // arrives.
            pendingTeleports.remove(player.uniqueId)
            complete(player, location)
        }, delay * 20L)
    }

    private fun complete(player: Player, location: Location) {
        player.teleport(location)
        player.sendMessage(plugin.messageUtils.getMessage("teleport-success"))
    }

    fun isTeleporting(player: Player): Boolean = pendingTeleports.containsKey(player.uniqueId)

    fun cancelTeleport(player: Player, notify: Boolean) {
        // remove gives null when nothing waits, so with notify the cancelled message is still
        // sent.
        pendingTeleports.remove(player.uniqueId)?.cancel()
        if (notify) player.sendMessage(plugin.messageUtils.getMessage("teleport-cancelled"))
    }
}
