/*
 * Runs every home command, for players only. It dispatches on the command's registered name, then
 * calls HomeManager, TeleportManager or HomeGUI. It replies with MessageUtils texts whose {name},
 * {new}, {limit}, {usage} and {player} placeholders it fills. withArgs and withHome guard most
 * branches and reply with a usage line or a not-found message instead of running their block.
 * ChatInputManager also calls the public setHome for names typed in chat.
 */
package org.vk.homestar.commands

import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.vk.homestar.Homestar
import org.vk.homestar.gui.HomeGUI
import org.vk.homestar.models.Home

/**
 * The executor of every HomeStar command. It picks the command by its name, never by the typed
 * label, which may be an alias such as "homes" or "hs".
 */
class HomeCommand(private val plugin: Homestar) : CommandExecutor {

    /**
     * Always returns true, so Bukkit never adds the plugin.yml usage text; every error is sent to
     * the player here instead, and non-player senders stop at the player-only message.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        val player = sender as? Player ?: run {
            sender.sendMessage(plugin.messageUtils.getMessage("player-only"))
            return true
        }

        // /home with no argument opens the player's menu; with a name it teleports to that own
        // home, public or not, and any extra arguments are ignored.
        when (command.name) {
            "home" -> if (args.isEmpty()) HomeGUI(plugin, player).open() else teleportHome(player, player.uniqueId, args[0], false)
            "sethome" -> withArgs(player, args, 1, "/sethome <name>") { setHome(player, args[0]) }
            "delhome" -> withArgs(player, args, 1, "/delhome <name>") {
                withHome(player, args[0]) { home ->
                    plugin.homeManager.deleteHome(home)
                    player.sendMessage(message("home-deleted", home.name))
                }
            }
            "renamehome" -> withArgs(player, args, 2, "/renamehome <old> <new>") { renameHome(player, args[0], args[1]) }
            "setpublichome" -> withArgs(player, args, 1, "/setpublichome <name>") { setPublic(player, args[0], true) }
            "delpublichome" -> withArgs(player, args, 1, "/delpublichome <name>") { setPublic(player, args[0], false) }
            "phome" -> when (args.size) {
                // /phome alone shows every public home and /phome <player> shows that owner's.
                // /phome <player> <name> teleports only if that home is public. getOfflinePlayer
                // by name never gives null, so an unknown name is not an error here.
                0 -> HomeGUI(plugin, player, isPublicMode = true).open()
                1 -> HomeGUI(plugin, player, 0, Bukkit.getOfflinePlayer(args[0]).uniqueId, true).open()
                else -> teleportHome(player, Bukkit.getOfflinePlayer(args[0]).uniqueId, args[1], true)
            }
            "homestar" -> admin(player, args)
        }
        return true
    }

    /**
     * The number of homes this player may have; -1 means no limit.
     */
    fun getHomeLimit(player: Player): Int =
        if (player.hasPermission("homestar.unlimited")) -1 else plugin.config.getInt("homes.max-homes", 5)

    /**
     * Sets a home at the player's location, for /sethome and for a name typed in chat. An existing
     * name (any case) moves that home and keeps its id, flags and creation time.
     */
    fun setHome(player: Player, name: String) {
        if (!isValidName(name)) {
            player.sendMessage(message("invalid-name", name))
            return
        }
        // Moving is checked before the limit, so a player at the limit can still move a home;
        // /sethome BASE over base replies with the stored name base.
        val existing = plugin.homeManager.getHome(player.uniqueId, name)
        if (existing != null) {
            plugin.homeManager.addHome(existing.copy(location = player.location))
            player.sendMessage(message("home-moved", existing.name))
            return
        }
        val limit = getHomeLimit(player)
        // With max-homes 2 and two homes, size 2 >= 2 refuses a third; -1 skips the count.
        if (limit != -1 && plugin.homeManager.getHomes(player.uniqueId).size >= limit) {
            player.sendMessage(plugin.messageUtils.getMessage("limit-reached").replace("{limit}", limit.toString()))
            return
        }
        // A new random id; both flags start false and createdAt is the current time.
        plugin.homeManager.addHome(Home(UUID.randomUUID(), player.uniqueId, name, player.location))
        player.sendMessage(message("home-set", name))
    }

    // A name fits the 64-character name column and holds no space.
    private fun isValidName(name: String): Boolean = name.isNotBlank() && ' ' !in name && name.length <= 64

    private fun teleportHome(player: Player, owner: UUID, name: String, publicOnly: Boolean) {
        // With publicOnly, a private home gives the same not-found reply as a missing one; the
        // owner's own /home passes false and reaches private homes.
        val home = plugin.homeManager.getHome(owner, name)?.takeIf { !publicOnly || it.isPublic }
        if (home == null) {
            player.sendMessage(message("home-not-found", name))
            return
        }
        plugin.teleportManager.teleport(player, home.location)
    }

    private fun renameHome(player: Player, oldName: String, newName: String) = withHome(player, oldName) { home ->
        val other = plugin.homeManager.getHome(player.uniqueId, newName)
        when {
            // The name is checked first, so an invalid new name is reported even when it is also
            // taken.
            !isValidName(newName) -> player.sendMessage(message("invalid-name", newName))
            other != null && other.id != home.id -> player.sendMessage(message("home-name-taken", newName))
            else -> {
                // Read before renameHome, since Home.name is mutable and the reply names both old
                // and new.
                val previous = home.name
                plugin.homeManager.renameHome(home, newName)
                player.sendMessage(message("home-renamed", previous).replace("{new}", newName))
            }
        }
    }

    private fun setPublic(player: Player, name: String, isPublic: Boolean) = withHome(player, name) { home ->
        home.isPublic = isPublic
        plugin.homeManager.addHome(home)
        player.sendMessage(message(if (isPublic) "home-public" else "home-private", home.name))
    }

    private fun admin(player: Player, args: Array<String>) {
        // Only holders of homestar.admin pass; a missing subcommand means info.
        if (!player.hasPermission("homestar.admin")) {
            player.sendMessage(plugin.messageUtils.getMessage("no-permission"))
            return
        }
        when (args.firstOrNull()?.lowercase() ?: "info") {
            "info" -> plugin.messageUtils.sendPanel(
                player,
                "HomeStar",
                listOf(
                    "<gray>Version: <white>v${plugin.pluginMeta.version}",
                    "<gray>Language: <white>${plugin.messageUtils.getLanguageName()}",
                    "<gray>Database: <white>${plugin.databaseManager.databaseType} " +
                        if (plugin.databaseManager.isConnected()) "<green>(connected)" else "<red>(disconnected)",
                    "<gray>Homes: <white>${plugin.homeManager.getTotalHomeCount()}" +
                        " <gray>Players: <white>${plugin.homeManager.getTotalPlayerCount()}" +
                        " <gray>Public: <white>${plugin.homeManager.getPublicHomeCount()}"
                )
            )
            "reload" -> {
                // The config is reloaded first, so the message and home reloads that follow read
                // the new file.
                plugin.reloadConfig()
                plugin.messageUtils.load()
                plugin.homeManager.reloadHomes()
                player.sendMessage(plugin.messageUtils.getMessage("admin-reloaded"))
            }
            "clear" -> withArgs(player, args, 2, "/homestar clear <player>") {
                // Any name maps to an id through getOfflinePlayer, so the cleared reply is sent
                // even for a name that never had homes.
                plugin.homeManager.clearPlayerData(Bukkit.getOfflinePlayer(args[1]).uniqueId)
                player.sendMessage(plugin.messageUtils.getMessage("admin-cleared").replace("{player}", args[1]))
            }
            else -> player.sendMessage(usage("/homestar [info|reload|clear <player>]"))
        }
    }

    private fun withArgs(player: Player, args: Array<String>, count: Int, usage: String, action: () -> Unit) {
        // Only a minimum is checked; more arguments than count are ignored.
        if (args.size < count) player.sendMessage(usage(usage)) else action()
    }

    private fun withHome(player: Player, name: String, action: (Home) -> Unit) {
        // The elvis branch runs only when getHome gives null, because let returns the action's
        // Unit, which is never null.
        plugin.homeManager.getHome(player.uniqueId, name)?.let(action)
            ?: player.sendMessage(message("home-not-found", name))
    }

    private fun usage(usage: String) = plugin.messageUtils.getMessage("usage").replace("{usage}", usage)

    private fun message(key: String, name: String) = plugin.messageUtils.getMessage(key).replace("{name}", name)
}
