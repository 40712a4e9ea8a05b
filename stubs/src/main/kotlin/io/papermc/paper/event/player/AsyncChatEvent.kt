// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package io.papermc.paper.event.player

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.player.PlayerEvent

/** Fired off the server thread; the message goes to viewers() unless the event is cancelled. */
class AsyncChatEvent(player: Player, private val message: Component, private val viewers: MutableSet<Audience>) :
    PlayerEvent(player), Cancellable {
    override var isCancelled = false

    fun message(): Component = message

    fun viewers(): MutableSet<Audience> = viewers
}
