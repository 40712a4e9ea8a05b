// Stand-in for the Paper server (not Paper itself): the host's part. It loads a plug-in by its plugin.yml,
// enables it, and plays the console's lines (see README.md) as players' actions, printing what they get.
package paperstub

import io.papermc.paper.event.player.AsyncChatEvent
import io.papermc.paper.plugin.configuration.PluginMeta
import java.io.BufferedReader
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.util.logging.Handler
import java.util.logging.LogRecord
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.entity.plain
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml

/** java -jar paper-stub-server.jar <plug-in jar>: the server's folder is the working directory. */
fun main(args: Array<String>) {
    runConsole(File(args[0]), File("").absoluteFile, System.`in`.bufferedReader(), System.out)
    exitProcess(0)
}

/** Starts a server in workDir with the plug-in at pluginFile (a jar or a classes folder), plays the lines, stops. */
fun runConsole(pluginFile: File, workDir: File, input: BufferedReader, out: PrintStream) {
    val server = Server(out)
    Bukkit.server = server
    val plugin = server.load(pluginFile, workDir)
    plugin.onEnable()
    for (line in input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
        if (line == "stop") break
        try {
            server.play(line)
        } catch (e: Exception) {
            out.println("error in '$line': $e")
            e.printStackTrace()
        }
    }
    plugin.onDisable()
}

@Suppress("UNCHECKED_CAST")
private fun Server.load(pluginFile: File, workDir: File): JavaPlugin {
    val loader = URLClassLoader(arrayOf(pluginFile.toURI().toURL()), Server::class.java.classLoader)
    val yml = loader.findResource("plugin.yml").openStream().use { Yaml().load<Map<String, Any?>>(it) }
    val meta = PluginMeta(yml["name"].toString(), yml["version"].toString())
    (yml["commands"] as? Map<String, Map<String, Any?>?>).orEmpty().forEach { (name, info) ->
        commands += PluginCommand(name, (info?.get("aliases") as? List<*>).orEmpty().map { it.toString() })
    }
    val plugin = Class.forName(yml["main"].toString(), true, loader).getDeclaredConstructor().newInstance() as JavaPlugin
    plugin.logger.useParentHandlers = false
    plugin.logger.addHandler(object : Handler() {
        override fun publish(record: LogRecord) = out.println("[${record.level}] [${meta.name}] ${record.message}")
        override fun flush() {}
        override fun close() {}
    })
    plugin.init(this, loader, File(workDir, "plugins/${meta.name}"), meta)
    return plugin
}

private fun Server.play(line: String) {
    val words = line.split(" ")
    when (words[0]) {
        "wait" -> repeat(words[1].toInt()) {
            scheduler.tick()
            Thread.sleep(50)
        }
        "join" -> Player(this, words[1], words.getOrNull(2) == "op").let {
            players[words[1]] = it
            names[it.uniqueId] = words[1]
            pluginManager.callEvent(PlayerJoinEvent(it))
        }
        else -> {
            val player = players[words[0]] ?: return out.println("no player ${words[0]} is online")
            val rest = line.substringAfter(' ')
            when {
                rest.startsWith("/") -> command(player, rest)
                words[1] == "chat" -> chat(player, rest.removePrefix("chat").removePrefix(" "))
                words[1] == "click" -> pluginManager.callEvent(
                    InventoryClickEvent(player.openInventory, words[2].toInt(), ClickType.valueOf(words[3]), player)
                )
                words[1] == "inv" -> printInventory(player)
                words[1] == "move" -> {
                    val world = words.getOrNull(5)?.let { Bukkit.getWorld(it) } ?: player.location.world
                    val to = Location(world, words[2].toDouble(), words[3].toDouble(), words[4].toDouble())
                    val event = PlayerMoveEvent(player, player.location, to)
                    pluginManager.callEvent(event)
                    if (!event.isCancelled) player.moveTo(to)
                }
                words[1] == "damage" -> pluginManager.callEvent(EntityDamageEvent(player))
                words[1] == "quit" -> {
                    players.remove(words[0])
                    player.isOnline = false
                    pluginManager.callEvent(PlayerQuitEvent(player))
                }
                else -> out.println("unknown line: $line")
            }
        }
    }
}

/** The preprocess event first; a command that no handler cancelled goes to its executor. */
private fun Server.command(player: Player, text: String) {
    val event = PlayerCommandPreprocessEvent(player, text)
    pluginManager.callEvent(event)
    if (event.isCancelled) return
    val parts = event.message.substring(1).split(" ")
    val label = parts[0].lowercase()
    val command = commands.find { it.name == label || label in it.aliases }
        ?: return player.sendMessage("Unknown command. Type \"/help\" for help.")
    command.execute(player, label, parts.drop(1).toTypedArray())
}

/** Chat is fired on its own thread, as a server does; what is left of it goes to its viewers. */
private fun Server.chat(player: Player, text: String) {
    val event = AsyncChatEvent(player, Component.text(text), players.values.toMutableSet<Audience>())
    thread { pluginManager.callEvent(event) }.join()
    // Each viewer gets the typed text in a fixed "<name> text" form, whatever a handler set as the
    // event's message or renderer, unlike Paper, which sends each viewer what the event's renderer
    // makes of its message.
    if (!event.isCancelled) event.viewers().forEach { it.sendMessage(Component.text("<${player.name}> $text")) }
}

private fun Server.printInventory(player: Player) {
    val inventory = player.openInventory.topInventory
    out.println("[${player.name}] * inventory ${plain(inventory.title)}")
    for (slot in 0 until inventory.size) {
        val item = inventory.getItem(slot) ?: continue
        val lore = item.itemMeta.lore().orEmpty().joinToString(" | ") { plain(it) }
        out.println("[${player.name}]   $slot ${item.type} ${plain(item.itemMeta.displayName())} | $lore")
    }
}
