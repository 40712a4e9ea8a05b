/*
 * Keeps an in-memory cache of each owner's homes, keyed by owner UUID, and writes every change
 * through to plugin.databaseManager. loadHomes replaces the whole cache with database rows grouped
 * by owner. The add, delete, rename and clear methods update the map first and then persist.
 * Counts and public-home queries read only the cache.
 */
package org.vk.homestar.managers

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.vk.homestar.Homestar
import org.vk.homestar.models.Home

class HomeManager(private val plugin: Homestar) {
    private val homes = ConcurrentHashMap<UUID, List<Home>>()
    private var totalLoaded = 0

    fun loadHomes() {
        try {
            val loadedHomes = plugin.databaseManager.loadAllHomes()
            // The cache is cleared only after loadAllHomes returns, so a failing load leaves the
            // previous homes in place.
            homes.clear()
            loadedHomes.groupBy { it.owner }.forEach { (owner, playerHomes) ->
                homes[owner] = playerHomes
            }
            totalLoaded = loadedHomes.size
        } catch (e: Exception) {
            // The failure is logged and not rethrown, so callers cannot tell that the load failed.
            plugin.logger.severe("Failed to load homes: ${e.message}")
        }
    }

    fun getTotalHomeCount(): Int = homes.values.sumOf { it.size }

    fun getTotalPlayerCount(): Int = homes.size

    fun getHomes(playerUUID: UUID): List<Home> = homes[playerUUID] ?: emptyList()

    fun getHome(playerUUID: UUID, name: String): Home? =
        homes[playerUUID]?.find { it.name.equals(name, ignoreCase = true) }

    fun addHome(home: Home) {
        homes.compute(home.owner) { _, existingHomes ->
            // Replace a home with the same id or name, otherwise append
            (existingHomes ?: emptyList()).toMutableList().apply {
                // A home matches by id or by case-insensitive name, so adding "Base" replaces an
                // existing "base" even if the ids differ.
                val existingIndex = indexOfFirst {
                    it.id == home.id || it.name.equals(home.name, ignoreCase = true)
                }
                if (existingIndex != -1) {
                    set(existingIndex, home)
                } else {
                    add(home)
                }
            }
        }
        plugin.databaseManager.saveHome(home)
    }

    fun deleteHome(home: Home) {
        homes.computeIfPresent(home.owner) { _, existingHomes ->
            val updatedHomes = existingHomes.filterNot { it.id == home.id }
            // Returning null removes the owner's key, so owners left with no homes drop out of
            // getTotalPlayerCount.
            if (updatedHomes.isNotEmpty()) updatedHomes else null
        }
        plugin.databaseManager.deleteHome(home.id)
    }

    fun getPublicHomes(): List<Home> =
        homes.values.flatten().filter { it.isPublic }

    fun getPublicHomeCount(): Int =
        homes.values.flatten().count { it.isPublic }

    fun clearPlayerData(playerUUID: UUID) {
        homes.remove(playerUUID)
        plugin.databaseManager.clearPlayerData(playerUUID)
    }

    fun renameHome(home: Home, newName: String) {
        homes.computeIfPresent(home.owner) { _, existingHomes ->
            existingHomes.map { existingHome ->
                if (existingHome.id == home.id) {
                    // The cached Home object is changed in place rather than copied.
                    existingHome.name = newName
                }
                existingHome
            }
        }
        home.name = newName
        plugin.databaseManager.saveHome(home)
    }

    fun reloadHomes() {
        loadHomes()
    }
}
