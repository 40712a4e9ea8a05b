package org.vk.homestar.managers

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.entity.Player
import org.vk.homestar.Homestar

/**
 * Creates a home from a name typed in chat. isPendingCreation is called on the chat thread, so the
 * set of waiting players is safe across threads.
 */
class ChatInputManager(private val plugin: Homestar) {
    private val pendingCreations: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    fun startHomeCreation(player: Player) {
        player.closeInventory()
        pendingCreations.add(player.uniqueId)
        player.sendMessage(plugin.messageUtils.getMessage("chat-enter-name"))
    }

    fun isPendingCreation(player: Player): Boolean = player.uniqueId in pendingCreations

    fun handleChatInput(player: Player, text: String) {
        // The player may have quit between the chat line and this call.
        if (!pendingCreations.remove(player.uniqueId)) return
        if (text.equals("cancel", ignoreCase = true)) {
            player.sendMessage(plugin.messageUtils.getMessage("chat-cancelled"))
            return
        }
        plugin.homeCommand.setHome(player, text)
    }

    fun clearPendingCreation(player: Player) {
        pendingCreations.remove(player.uniqueId)
    }
}
