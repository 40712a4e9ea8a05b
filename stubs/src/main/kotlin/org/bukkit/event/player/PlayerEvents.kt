// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package org.bukkit.event.player

import org.bukkit.Location
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

abstract class PlayerEvent(val player: Player) : Event()

class PlayerJoinEvent(player: Player) : PlayerEvent(player)

class PlayerQuitEvent(player: Player) : PlayerEvent(player)

class PlayerCommandPreprocessEvent(player: Player, var message: String) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerMoveEvent(player: Player, val from: Location, val to: Location) : PlayerEvent(player), Cancellable {
    override var isCancelled = false

    fun hasChangedBlock(): Boolean =
        from.world != to.world || from.blockX != to.blockX || from.blockY != to.blockY || from.blockZ != to.blockZ
}
