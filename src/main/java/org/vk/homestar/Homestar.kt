/*
 * Starts the plug-in: it writes the default config, loads messages, opens the database and loads
 * homes before it creates the managers. It then sends all eight commands to one HomeCommand and
 * registers the listeners, and onDisable closes the database. The lateinit fields stay unset until
 * onEnable reaches them, and the other classes read them through this plug-in.
 */
package org.vk.homestar

import org.bukkit.plugin.java.JavaPlugin
import org.vk.homestar.commands.HomeCommand
import org.vk.homestar.database.DatabaseManager
import org.vk.homestar.gui.AnimationManager
import org.vk.homestar.listeners.GeneralListeners
import org.vk.homestar.managers.ChatInputManager
import org.vk.homestar.managers.HomeManager
import org.vk.homestar.managers.TeleportManager
import org.vk.homestar.utils.MessageUtils
import org.vk.homestar.utils.UpdateChecker

class Homestar : JavaPlugin() {
    lateinit var databaseManager: DatabaseManager
    lateinit var homeManager: HomeManager
    lateinit var messageUtils: MessageUtils
    lateinit var homeCommand: HomeCommand
    lateinit var teleportManager: TeleportManager
    lateinit var chatInputManager: ChatInputManager
    lateinit var animationManager: AnimationManager

    // Set by the update check's callback on the HTTP client's thread and read on the server thread.
    @Volatile
    var latestVersion: String? = null

    override fun onEnable() {
        saveDefaultConfig()
        messageUtils = MessageUtils(this)
        messageUtils.load()

        databaseManager = DatabaseManager(this)
        databaseManager.connect()
        homeManager = HomeManager(this)
        homeManager.loadHomes()

        teleportManager = TeleportManager(this)
        chatInputManager = ChatInputManager(this)
        animationManager = AnimationManager(this)
        homeCommand = HomeCommand(this)
        // getCommand gives null for a name missing from the plug-in's descriptor, and that name is
        // then skipped.
        listOf("home", "sethome", "delhome", "renamehome", "phome", "setpublichome", "delpublichome", "homestar")
            .forEach { getCommand(it)?.setExecutor(homeCommand) }
        server.pluginManager.registerEvents(GeneralListeners(this), this)

        // latestVersion stays null until the check's callback sets it.
        UpdateChecker(this).checkForUpdates { latestVersion = it }
        logger.info("HomeStar v${pluginMeta.version} enabled.")
    }

    override fun onDisable() {
        databaseManager.close()
    }
}
