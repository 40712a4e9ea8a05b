// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package org.bukkit.plugin

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

/** The event bus: handlers run in EventPriority order, and ignoreCancelled ones skip cancelled events. */
class PluginManager internal constructor() {
    private class Handler(val listener: Listener, val method: Method, val info: EventHandler)

    private val handlers = mutableListOf<Handler>()

    fun registerEvents(listener: Listener, plugin: JavaPlugin) {
        listener.javaClass.methods.forEach { method ->
            method.getAnnotation(EventHandler::class.java)?.let { handlers += Handler(listener, method, it) }
        }
        handlers.sortBy { it.info.priority }
    }

    fun callEvent(event: Event) {
        handlers.filter { it.method.parameterTypes[0].isInstance(event) }.forEach {
            if (it.info.ignoreCancelled && (event as? Cancellable)?.isCancelled == true) return@forEach
            try {
                it.method.invoke(it.listener, event)
            } catch (e: InvocationTargetException) {
                System.err.println("Could not pass ${event.javaClass.simpleName} to ${it.method.name}")
                e.cause?.printStackTrace()
            }
        }
    }
}
