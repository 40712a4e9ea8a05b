/*
 * Handles player events for HomeStar. Its command labels go straight to the plugin's home command
 * handler before other plugins see them. Admins hear about a newer version on join, and chat
 * becomes input while a creation prompt is pending. Clicks in HomeGUI inventories are cancelled
 * and forwarded to the GUI, and a pending teleport is aborted on quit, block change, damage or
 * unrelated commands. Shared state lives on the plugin (teleportManager, chatInputManager,
 * latestVersion, config), and this listener holds only its two command lists.
 */
package org.vk.homestar.listeners

import io.papermc.paper.event.player.AsyncChatEvent

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.vk.homestar.Homestar
import org.vk.homestar.gui.HomeGUI

class GeneralListeners(private val plugin: Homestar) : Listener {

    // Labels that are run directly through HomeStar's command handler,
    // ahead of other plugins, mapped to HomeStar's canonical command names.
    private val forcedCommandAliases = mapOf(
        "home" to "home",
        "homes" to "home",
        "sethome" to "sethome",
        "delhome" to "delhome",
        "renamehome" to "renamehome",
        "phome" to "phome",
        "setpublichome" to "setpublichome",
        "delpublichome" to "delpublichome",
        "homestar" to "homestar",
        "hs" to "homestar"
    )

    /**
     * LOWEST runs before every other priority, so this handler cancels the command before other
     * plugins' handlers that ignore cancelled events see it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    fun onForcedCommand(event: PlayerCommandPreprocessEvent) {
        val raw = event.message
        // A bare "/" or a message without a leading slash passes through unchanged.
        if (!raw.startsWith("/") || raw.length <= 1) return

        val commandLine = raw.substring(1)
        // Splitting on single spaces keeps empty tokens, so "/home  base" gives ["home", "",
        // "base"] and the empty string reaches args.
        val parts = commandLine.split(" ")
        if (parts.isEmpty()) return

        // Only the label is lowercased; arguments keep their case, so "/HS Reload" maps "hs" to
        // "homestar" with args ["Reload"].
        val commandName = parts.first().lowercase()
        val mappedCommand = forcedCommandAliases[commandName] ?: return
        // If the mapped command is not registered, the event is left uncancelled for normal
        // handling.
        val pluginCommand = plugin.getCommand(mappedCommand) ?: return

        event.isCancelled = true
        val args = if (parts.size > 1) parts.drop(1).toTypedArray() else emptyArray()
        // The typed alias is passed as the label (for example "hs"), while pluginCommand is the
        // canonical command it maps to.
        plugin.homeCommand.onCommand(event.player, pluginCommand, commandName, args)
    }

    // ── Join notification for admins ──────────────────────────────────────────
    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(event: PlayerJoinEvent) {
        val player = event.player
        if (!player.hasPermission("homestar.admin")) return
        // A null latestVersion means no newer version is known, so nothing is shown.
        val latest = plugin.latestVersion ?: return

        Bukkit.getScheduler().runTaskLater(plugin, Runnable {
            if (!player.isOnline) return@Runnable
            plugin.messageUtils.sendPanel(
                player,
                "HomeStar Update Available",
                listOf(
                    "<gray>Current: <red>v${plugin.pluginMeta.version}",
                    "<gray>Latest: <green>v$latest"
                )
            )
            player.sendMessage(
                Component.text("  ", NamedTextColor.GRAY)
                    .append(
                        Component.text("[Download on Modrinth]", NamedTextColor.AQUA, TextDecoration.BOLD)
                            .clickEvent(ClickEvent.openUrl("https://modrinth.com/plugin/homestar"))
                            .hoverEvent(HoverEvent.showText(Component.text("Open Modrinth page")))
                    )
            )
        }, 40L)
    }

    // ── Cancel teleport on quit ───────────────────────────────────────────────
    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        if (plugin.teleportManager.isTeleporting(player))
            // The teleport is cancelled without a message because the player is leaving.
            plugin.teleportManager.cancelTeleport(player, notify = false)

        // Clean up any pending chat input creation
        plugin.chatInputManager.clearPendingCreation(player)
    }

    // ── Chat input for pending creation ──────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onChat(event: AsyncChatEvent) {
        val player = event.player
        // Only players flagged by chatInputManager have their chat captured; all other chat is
        // left alone.
        if (!plugin.chatInputManager.isPendingCreation(player)) return

        // Cancelling the event and clearing its viewers both keep the typed text from reaching
        // other players.
        event.isCancelled = true
        // Suppress the message from the chat
        event.viewers().clear()

        // Translate component → string and pass to chat input manager
        val plainText = PlainTextComponentSerializer.plainText().serialize(event.message())
        // Schedule on main thread since we're in an async event
        Bukkit.getScheduler().runTask(plugin, Runnable {
            // The text is handed over one tick later on the main thread, with click and hover
            // formatting reduced to plain text.
            plugin.chatInputManager.handleChatInput(player, plainText)
        })
    }

    // ── Handle GUI clicks ─────────────────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGH)
    fun onInventoryClick(event: org.bukkit.event.inventory.InventoryClickEvent) {
        if (event.whoClicked !is Player) return
        val holder = event.inventory.holder
        if (holder is HomeGUI) {
            // The click is cancelled before the inventory check, so items in the player's own
            // inventory also stay put while a HomeGUI is open.
            event.isCancelled = true
            // Ignore clicks in the player's own inventory
            if (event.clickedInventory != event.inventory) return
            // Clicks on empty slots are dropped, so handleSlot only receives slots that hold an
            // item.
            if (event.currentItem == null || event.currentItem!!.type == Material.AIR) return
            holder.handleSlot(event.slot, event.click)
        }
    }

    @EventHandler
    fun onInventoryClose(event: org.bukkit.event.inventory.InventoryCloseEvent) {
        // Nothing to clean up currently
    }

    // ── Cancel teleport on movement ───────────────────────────────────────────
    // Only cancels while a teleport is pending and the player changed block.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onMove(event: PlayerMoveEvent) {
        // Head turns and movement inside one block do not count as movement.
        if (!event.hasChangedBlock()) return
        val player = event.player
        if (!plugin.teleportManager.isTeleporting(player)) return
        // The setting defaults to true when the key is missing, as do the other two cancel-on
        // settings.
        if (plugin.config.getBoolean("teleport.cancel-on-move", true))
            plugin.teleportManager.cancelTeleport(player, notify = true)
    }

    // ── Cancel teleport on damage ─────────────────────────────────────────────
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onDamage(event: EntityDamageEvent) {
        val player = event.entity as? Player ?: return
        if (!plugin.teleportManager.isTeleporting(player)) return
        if (plugin.config.getBoolean("teleport.cancel-on-damage", true))
            plugin.teleportManager.cancelTeleport(player, notify = true)
    }

    // ── Cancel teleport on other commands ─────────────────────────────────────
    private val teleportSafeCommands = listOf(
        "/home", "/homes", "/sethome", "/delhome", "/renamehome",
        "/phome", "/setpublichome", "/delpublichome", "/homestar", "/hs"
    )

    /**
     * There is no ignoreCancelled here, so this still runs after onForcedCommand has cancelled a
     * HomeStar command.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onCommand(event: PlayerCommandPreprocessEvent) {
        val player = event.player
        if (!plugin.teleportManager.isTeleporting(player)) return
        val command = event.message.lowercase()
        // A message is exempt only if it equals an entry or starts with the entry plus a space.
        // "/homes base" is exempt, but "/homesick" still cancels the teleport.
        if (teleportSafeCommands.any { command == it || command.startsWith("$it ") }) return
        if (plugin.config.getBoolean("teleport.cancel-on-command", true))
            plugin.teleportManager.cancelTeleport(player, notify = true)
    }

}
