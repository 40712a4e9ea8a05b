// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package org.bukkit.plugin.java

import io.papermc.paper.plugin.configuration.PluginMeta
import java.io.File
import java.io.InputStream
import java.net.URLClassLoader
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.YamlConfiguration

abstract class JavaPlugin {
    lateinit var server: Server
        private set
    lateinit var dataFolder: File
        private set
    lateinit var pluginMeta: PluginMeta
        private set
    val logger: Logger = Logger.getAnonymousLogger()
    private lateinit var loader: URLClassLoader
    private var configuration: YamlConfiguration? = null

    /** config.yml of the data folder, read at first use and after reloadConfig. */
    val config: YamlConfiguration
        get() = configuration ?: YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml")).also { configuration = it }

    open fun onEnable() {}

    open fun onDisable() {}

    /** A file of the plug-in's own jar. */
    fun getResource(path: String): InputStream? = loader.findResource(path)?.openStream()

    fun saveResource(path: String, replace: Boolean) {
        val target = File(dataFolder, path)
        if (target.exists() && !replace) return
        val resource = getResource(path) ?: throw IllegalArgumentException("No resource $path in the jar")
        target.parentFile.mkdirs()
        resource.use { input -> target.outputStream().use { input.copyTo(it) } }
    }

    fun saveDefaultConfig() = saveResource("config.yml", false)

    fun reloadConfig() {
        configuration = null
    }

    fun getCommand(name: String): PluginCommand? = server.commands.find { it.name == name }

    internal fun init(server: Server, loader: URLClassLoader, dataFolder: File, meta: PluginMeta) {
        this.server = server
        this.loader = loader
        this.dataFolder = dataFolder
        this.pluginMeta = meta
    }
}
