// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package org.bukkit.enchantments

class Enchantment private constructor(val key: String) {
    companion object {
        val LUCK_OF_THE_SEA = Enchantment("luck_of_the_sea")
    }
}
