// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package org.bukkit.command

import net.kyori.adventure.audience.Audience

open class Command(val name: String)

class PluginCommand internal constructor(name: String, internal val aliases: List<String>) : Command(name) {
    private var executor: CommandExecutor? = null

    fun setExecutor(executor: CommandExecutor?) {
        this.executor = executor
    }

    internal fun execute(sender: CommandSender, label: String, args: Array<String>) {
        executor?.onCommand(sender, this, label, args)
    }
}

fun interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean
}

interface CommandSender : Audience {
    fun sendMessage(message: String)

    fun hasPermission(name: String): Boolean
}
