/*
 * One home: its name and its public and favourite flags change in place; the rest is fixed.
 */
package org.vk.homestar.models

import java.util.UUID
import org.bukkit.Location

data class Home(
    val id: UUID,
    val owner: UUID,
    var name: String,
    val location: Location,
    var isPublic: Boolean = false,
    var isFavorite: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
