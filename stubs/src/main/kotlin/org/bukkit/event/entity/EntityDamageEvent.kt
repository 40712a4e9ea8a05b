// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package org.bukkit.event.entity

import org.bukkit.entity.Entity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class EntityDamageEvent(val entity: Entity) : Event(), Cancellable {
    override var isCancelled = false
}
