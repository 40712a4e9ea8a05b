// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package org.bukkit.scheduler

import org.bukkit.plugin.java.JavaPlugin

/** Runs tasks by ticks; the host calls tick() 20 times a second. Tasks may be added from any thread. */
class BukkitScheduler internal constructor() {
    private var currentTick = 0L
    private val tasks = mutableListOf<BukkitTask>()

    fun runTask(plugin: JavaPlugin, task: Runnable): BukkitTask = runTaskLater(plugin, task, 1)

    fun runTaskLater(plugin: JavaPlugin, task: Runnable, delay: Long): BukkitTask = synchronized(tasks) {
        BukkitTask(task, currentTick + maxOf(1L, delay)).also { tasks += it }
    }

    internal fun tick() {
        val due = synchronized(tasks) {
            currentTick++
            tasks.filter { it.runAt <= currentTick }.also { tasks.removeAll(it) }
        }
        due.filterNot { it.isCancelled }.forEach { it.task.run() }
    }
}

class BukkitTask internal constructor(internal val task: Runnable, internal val runAt: Long) {
    @Volatile
    var isCancelled = false
        private set

    fun cancel() {
        isCancelled = true
    }
}
