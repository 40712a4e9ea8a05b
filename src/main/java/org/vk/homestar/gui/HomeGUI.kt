/*
 * Builds a six-row chest menu that lists either the viewer's own homes or public homes, 28 per
 * page, and turns clicks on it into teleport, favorite, delete, paging, mode-switch and
 * home-creation actions. The constructor creates the inventory with this object as its holder, and
 * getInventory returns it, which ties the inventory back to its HomeGUI. open draws borders, home
 * heads, buttons and a header, opens the inventory and then passes every placed item to the
 * animation manager. open and handleSlot each rebuild the sorted list through currentHomes, so a
 * clicked slot maps to the home drawn there only while the stored homes and sort setting are
 * unchanged.
 */
package org.vk.homestar.gui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.Sound
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.SkullMeta
import org.vk.homestar.Homestar
import org.vk.homestar.models.Home

/**
 * page is zero-based, targetPlayer only narrows public mode to one owner's homes, and isPublicMode
 * chooses between the public listing and the viewer's own homes.
 */
class HomeGUI(
    private val plugin: Homestar,
    private val player: Player,
    private val page: Int = 0,
    private val targetPlayer: UUID? = null,
    private val isPublicMode: Boolean = false
) : InventoryHolder {

    private val inventory: Inventory
    /**
     * Renders each home's createdAt, read as epoch milliseconds through Date(Long), in the JVM
     * default time zone.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm")
    /**
     * The fallback appears twice because getString can still return null, and the Elvis operator
     * keeps the type non-null.
     */
    private val separator = plugin.config.getString("gui.theme.separator", "§8§m--------------------") ?: "§8§m--------------------"
    /**
     * These are the inner 7x4 cells of the 9-wide grid (slot = row * 9 + column). Their order
     * fixes which list index lands where, and their count, 28, is the page size used in open and
     * handleSlot.
     */
    private val homeSlots = listOf(
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    )
    init {
        val titleKey = if (isPublicMode) "gui-public-title" else "gui-title"
        val title = Component.text("HomeStar ", NamedTextColor.GOLD)
            .append(Component.text("• ", NamedTextColor.DARK_GRAY))
            .append(Component.text(plugin.messageUtils.getRawMessage(titleKey), NamedTextColor.WHITE))
        // 54 slots is six rows of nine, which the slot numbers used below assume.
        inventory = Bukkit.createInventory(this, 54, title)
    }

    fun open() {
        val homes = currentHomes()

        // Collects every slot filled during this draw with its item, so the open animation
        // receives exactly what was placed.
        val animatedItems = mutableMapOf<Int, ItemStack>()

        // Bordures
        val border = createItem(getBorderMaterial(), " ")
        // Top row, leaving slot 4 for the info compass.
        for (i in 0..8) {
            if (i != 4) {
                inventory.setItem(i, border)
                animatedItems[i] = border
            }
        }
        // Bottom row, leaving 46, 49 and 52 for the create, mode and stats buttons. Slots 45 and
        // 53 get a border first and are overwritten by the arrows only when those pages exist.
        for (i in 45..53) {
            if (i !in listOf(46, 49, 52)) {
                inventory.setItem(i, border)
                animatedItems[i] = border
            }
        }
        // Left and right columns of the four middle rows, framing the home slots.
        for (i in listOf(9, 18, 27, 36, 17, 26, 35, 44)) {
            inventory.setItem(i, border)
            animatedItems[i] = border
        }

        // Afficher les homes
        val start = page * homeSlots.size
        // Example: 30 homes on page 1 gives start 28 and end min(56, 30) = 30, so homes 28 and 29
        // go into slots 10 and 11. For a page past the end, end is below start and no heads are
        // drawn.
        val end = minOf(start + homeSlots.size, homes.size)

        for (i in start until end) {
            val slot = homeSlots[i - start]
            val item = createHomeItem(homes[i])
            inventory.setItem(slot, item)
            animatedItems[slot] = item
        }

        // Navigation
        if (page > 0) {
            // The label shows page itself, which is the 1-based number of the previous page (index
            // page - 1).
            val item = createNavigationItem(
                Material.ARROW,
                "§a<- ${plugin.messageUtils.getRawMessage("gui-previous-page")}",
                listOf(plugin.messageUtils.getRawMessage("gui-page").replace("{page}", page.toString()))
            )
            inventory.setItem(45, item)
            animatedItems[45] = item
        }

        // The next arrow appears only when homes remain beyond this page. Example: exactly 28
        // homes on page 0 gives 28 > 28, false, so no arrow. page + 2 is the next page's 1-based
        // number.
        if (homes.size > (page + 1) * homeSlots.size) {
            val item = createNavigationItem(
                Material.ARROW,
                "§a${plugin.messageUtils.getRawMessage("gui-next-page")} ->",
                listOf(
                    separator,
                    plugin.messageUtils.getRawMessage("gui-page").replace("{page}", (page + 2).toString()),
                    separator
                )
            )
            inventory.setItem(53, item)
            animatedItems[53] = item
        }

        // Bouton public/personnel
        if (isPublicMode) {
            val item = createNavigationItem(
                Material.CHEST,
                "§e${plugin.messageUtils.getRawMessage("gui-back-personal")}",
                listOf(
                    separator,
                    plugin.messageUtils.getRawMessage("gui-back-personal-lore"),
                    separator
                ),
                true
            )
            inventory.setItem(49, item)
            animatedItems[49] = item
        } else {
            val item = createNavigationItem(
                Material.ENDER_CHEST,
                "§d${plugin.messageUtils.getRawMessage("gui-browse-public")}",
                listOf(
                    separator,
                    plugin.messageUtils.getRawMessage("gui-browse-public-lore"),
                    separator
                ),
                true
            )
            inventory.setItem(49, item)
            animatedItems[49] = item
        }

        // Bouton créer home
        if (!isPublicMode) {
            // A limit of -1 is treated as unlimited. Example: a limit of 3 with 3 homes makes
            // canCreate false, so the button is red and does not glow.
            val limit = plugin.homeCommand.getHomeLimit(player)
            val displayLimit = if (limit == -1) "∞" else limit.toString()
            val homeCount = homes.size
            val canCreate = limit == -1 || homeCount < limit

            val item = createNavigationItem(
                if (canCreate) Material.LIME_CONCRETE else Material.RED_CONCRETE,
                if (canCreate) "§a§l${plugin.messageUtils.getRawMessage("gui-create-home-title")}" else "§c§l${plugin.messageUtils.getRawMessage("gui-limit-reached-title")}",
                listOf(
                    separator,
                    plugin.messageUtils.getRawMessage("gui-create-home-lore-1"),
                    plugin.messageUtils.getRawMessage("gui-create-home-lore-2"),
                    "",
                    "§7Homes: §e$homeCount§7/§e$displayLimit",
                    if (canCreate) plugin.messageUtils.getRawMessage("gui-create-home-ready") else plugin.messageUtils.getRawMessage("gui-create-home-full"),
                    separator
                ),
                canCreate
            )
            inventory.setItem(46, item)
            animatedItems[46] = item

            // The overview book is drawn only in personal mode, so slot 52 stays empty in public
            // mode.
            val statsItem = createStatsItem(homes)
            inventory.setItem(52, statsItem)
            animatedItems[52] = statsItem
        }

        // Info header
        val infoItem = createInfoItem(homes.size)
        inventory.setItem(4, infoItem)
        animatedItems[4] = infoItem

        // The inventory is opened before the animation starts, so the cascade runs on the menu the
        // player is already viewing.
        player.openInventory(inventory)

        // Lancer l'animation
        plugin.animationManager.cascadeOpen(player, inventory, animatedItems)
    }

    /**
     * Public mode with a target lists only that owner's public homes. Without a target it uses the
     * public list from homeManager. Personal mode lists all of the viewer's homes, private ones
     * included.
     */
    private fun currentHomes(): List<Home> {
        val homes = if (isPublicMode) {
            if (targetPlayer != null) {
                plugin.homeManager.getHomes(targetPlayer).filter { it.isPublic }
            } else {
                plugin.homeManager.getPublicHomes()
            }
        } else {
            plugin.homeManager.getHomes(player.uniqueId)
        }

        // A missing or unknown setting falls into the SMART branch: favorites first, then newest,
        // then name ignoring case. NAME and NEWEST ignore favorites.
        return when (plugin.config.getString("homes.sort-mode", "SMART")?.uppercase()) {
            "NAME" -> homes.sortedBy { it.name.lowercase() }
            "NEWEST" -> homes.sortedByDescending { it.createdAt }
            else -> homes.sortedWith(
                compareByDescending<Home> { it.isFavorite }
                    .thenByDescending { it.createdAt }
                    .thenBy { it.name.lowercase() }
            )
        }
    }

    /**
     * A name that matches no material makes matchMaterial return null, so the black pane is used.
     */
    private fun getBorderMaterial(): Material {
        return plugin.config.getString("gui.theme.border-material", "BLACK_STAINED_GLASS_PANE")
            ?.let { Material.matchMaterial(it.uppercase()) } ?: Material.BLACK_STAINED_GLASS_PANE
    }

    /**
     * Text with § color codes is turned into an Adventure Component through messageUtils.
     */
    private fun component(text: String): Component = plugin.messageUtils.toComponent(text)

    private fun componentLore(lines: List<String>): MutableList<Component> {
        return lines.map(::component).toMutableList()
    }

    /**
     * The counts cover the whole list passed in, not just the current page.
     */
    private fun createStatsItem(homes: List<Home>): ItemStack {
        val item = ItemStack(Material.BOOK)
        val meta = item.itemMeta
        val limitValue = plugin.homeCommand.getHomeLimit(player)
        val limit = if (limitValue == -1) "∞" else limitValue.toString()

        meta.displayName(component("§6§l${plugin.messageUtils.getRawMessage("gui-overview-title")}"))
        meta.lore(
            componentLore(
                listOf(
                    separator,
                    "§7Total homes: §e${homes.size}§7/§e$limit",
                    "§7Favorites: §6${homes.count { it.isFavorite }}",
                    "§7Public: §a${homes.count { it.isPublic }}",
                    separator
                )
            )
        )
        item.itemMeta = meta
        return item
    }

    /**
     * totalHomes is the size of the whole list, and the page line is 1-based.
     */
    private fun createInfoItem(totalHomes: Int): ItemStack {
        val item = ItemStack(Material.COMPASS)
        val meta = item.itemMeta
        val title = if (isPublicMode) plugin.messageUtils.getRawMessage("gui-public-title") else plugin.messageUtils.getRawMessage("gui-title")

        meta.displayName(component("§6§l$title"))
        meta.lore(
            componentLore(
                listOf(
                    separator,
                    plugin.messageUtils.getRawMessage("gui-showing").replace("{count}", totalHomes.toString()),
                    plugin.messageUtils.getRawMessage("gui-page").replace("{page}", (page + 1).toString()),
                    if (isPublicMode) plugin.messageUtils.getRawMessage("gui-mode-public") else plugin.messageUtils.getRawMessage("gui-mode-personal"),
                    separator
                )
            )
        )
        item.itemMeta = meta
        return item
    }

    /**
     * The head shows the owner's skin through their OfflinePlayer, whether or not that player is
     * online.
     */
    private fun createHomeItem(home: Home): ItemStack {
        val item = ItemStack(Material.PLAYER_HEAD)
        val meta = item.itemMeta as SkullMeta

        val owner = Bukkit.getOfflinePlayer(home.owner)
        meta.owningPlayer = owner

        val namePrefix = if (home.isFavorite) "§6\u2605 " else ""
        val nameSuffix = if (home.isPublic) " §aPUBLIC" else ""
        meta.displayName(component("$namePrefix§f§l${home.name}$nameSuffix"))

        // The hidden enchantment only adds the glint that marks favorites.
        if (home.isFavorite) {
            meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true)
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS)
        }

        val ownerName = owner.name ?: "Unknown"
        val worldLine = plugin.messageUtils.getRawMessage("gui-world").replace("{world}", home.location.world.name)
        val dateLine = plugin.messageUtils.getRawMessage("gui-date").replace("{date}", dateFormat.format(Date(home.createdAt)))
        // The world name is matched by substring, ignoring case, with nether tested first.
        // Example: world_nether takes the nether accent and world_the_end the end accent. Any
        // other name containing "end" also takes the end accent.
        val worldAccent = when {
            home.location.world.name.contains("nether", true) -> plugin.messageUtils.getRawMessage("gui-world-nether")
            home.location.world.name.contains("end", true) -> plugin.messageUtils.getRawMessage("gui-world-end")
            else -> plugin.messageUtils.getRawMessage("gui-world-overworld")
        }

        val lore = mutableListOf<String>()
        lore.add(separator)

        // The owner line appears in public mode or when the home belongs to someone else.
        if (isPublicMode || home.owner != player.uniqueId) {
            lore.add(plugin.messageUtils.getRawMessage("gui-owner").replace("{owner}", ownerName))
        }

        lore.add("§7World: $worldAccent §8(${home.location.world.name})")
        lore.add(
            plugin.messageUtils.getRawMessage("gui-location")
                .replace("{x}", home.location.blockX.toString())
                .replace("{y}", home.location.blockY.toString())
                .replace("{z}", home.location.blockZ.toString())
        )
        // Strips a leading §7 and any spaces from the message and then adds one §7. Example: "§7
        // World: x" becomes "§7World: x".
        lore.add("§7" + worldLine.replace(Regex("^§7\\s*"), ""))
        lore.add("§7" + dateLine.replace(Regex("^§7\\s*"), ""))

        if (home.isPublic) {
            lore.add(plugin.messageUtils.getRawMessage("gui-public-visible"))
        }
        if (home.isFavorite) {
            lore.add(plugin.messageUtils.getRawMessage("gui-favorite-pinned"))
        }

        lore.add(separator)
        lore.add(plugin.messageUtils.getRawMessage("gui-left-click-short"))

        // The right-click hints appear only for the owner, matching the ownership checks in
        // handleSlot.
        if (home.owner == player.uniqueId) {
            lore.add(plugin.messageUtils.getRawMessage("gui-right-click-short"))
            lore.add(plugin.messageUtils.getRawMessage("gui-shift-right-click-short"))
        }

        meta.lore(componentLore(lore))
        item.itemMeta = meta
        return item
    }

    /**
     * Used for the border panes, which get a display name but no lore.
     */
    private fun createItem(material: Material, name: String, glow: Boolean = false): ItemStack {
        val item = ItemStack(material)
        val meta = item.itemMeta
        meta.displayName(component(name))

        if (glow) {
            meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true)
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS)
        }

        item.itemMeta = meta
        return item
    }

    /**
     * Lore is set only when lines are given, so an empty list leaves the item's default lore
     * unchanged.
     */
    private fun createNavigationItem(material: Material, name: String, lore: List<String> = emptyList(), glow: Boolean = false): ItemStack {
        val item = ItemStack(material)
        val meta = item.itemMeta
        meta.displayName(component(name))

        if (lore.isNotEmpty()) {
            meta.lore(componentLore(lore))
        }

        if (glow) {
            meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true)
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS)
        }

        item.itemMeta = meta
        return item
    }

    /**
     * Maps the raw slot back to a list index through homeSlots plus the page offset. Example: slot
     * 19 on page 1 gives indexOf 7 + 28 = 35. An index at or past the list size means an empty
     * slot, and the click is ignored.
     */
    fun handleSlot(slot: Int, click: ClickType) {
        val homes = currentHomes()

        if (slot in homeSlots) {
            val index = homeSlots.indexOf(slot) + (page * homeSlots.size)
            if (index < homes.size) {
                val home = homes[index]

                when (click) {
                    ClickType.LEFT -> {
                        player.playSound(player.location, Sound.UI_BUTTON_CLICK, 0.5f, 1.2f)
                        player.closeInventory()
                        plugin.teleportManager.teleport(player, home.location)
                    }
                    ClickType.RIGHT -> {
                        if (home.owner == player.uniqueId) {
                            // The flag is flipped on the listed Home object, which is then handed
                            // to addHome. The following open() redraws this same inventory, so a
                            // SMART sort moves the home to its new place.
                            home.isFavorite = !home.isFavorite
                            plugin.homeManager.addHome(home)

                            if (home.isFavorite) {
                                player.playSound(player.location, Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 2.0f)
                                player.sendMessage(plugin.messageUtils.getMessage("home-favorited").replace("{name}", home.name))
                            } else {
                                player.playSound(player.location, Sound.BLOCK_NOTE_BLOCK_BASS, 0.5f, 1.0f)
                                player.sendMessage(plugin.messageUtils.getMessage("home-unfavorited").replace("{name}", home.name))
                            }

                            open()
                        }
                    }
                    ClickType.SHIFT_RIGHT -> {
                        if (home.owner == player.uniqueId) {
                            // After deletion, open() redraws the current page in place rather than
                            // building a new GUI.
                            plugin.homeManager.deleteHome(home)
                            player.playSound(player.location, Sound.ENTITY_ITEM_BREAK, 0.8f, 1.0f)
                            player.sendMessage(plugin.messageUtils.getMessage("home-deleted").replace("{name}", home.name))
                            open()
                        }
                    }
                    else -> {
                        // Any other click type on a home, such as shift-left or middle, only plays
                        // a soft sound.
                        player.playSound(player.location, Sound.UI_BUTTON_CLICK, 0.3f, 0.8f)
                    }
                }
            }
        } else {
            when (slot) {
                45 -> {
                    if (page > 0) {
                        player.playSound(player.location, Sound.UI_BUTTON_CLICK, 0.5f, 1.0f)
                        // Paging builds a new HomeGUI, and with it a new inventory, keeping the
                        // same target and mode.
                        HomeGUI(plugin, player, page - 1, targetPlayer, isPublicMode).open()
                    }
                }
                53 -> {
                    if (homes.size > (page + 1) * homeSlots.size) {
                        player.playSound(player.location, Sound.UI_BUTTON_CLICK, 0.5f, 1.0f)
                        HomeGUI(plugin, player, page + 1, targetPlayer, isPublicMode).open()
                    }
                }
                49 -> {
                    player.playSound(player.location, Sound.UI_BUTTON_CLICK, 0.5f, 1.2f)
                    // Switching mode always returns to page 0 and drops targetPlayer, so leaving a
                    // single owner's public list goes back to the viewer's own homes.
                    HomeGUI(plugin, player, 0, null, !isPublicMode).open()
                }
                // The limit is checked again against a fresh home count instead of relying on the
                // button's drawn color. Public mode ignores this slot.
                46 -> {
                    if (!isPublicMode) {
                        val playerHomes = plugin.homeManager.getHomes(player.uniqueId)
                        val limit = plugin.homeCommand.getHomeLimit(player)

                        if (limit == -1 || playerHomes.size < limit) {
                            plugin.chatInputManager.startHomeCreation(player)
                        } else {
                            player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f)
                            player.sendMessage(plugin.messageUtils.getMessage("limit-reached").replace("{limit}", limit.toString()))
                        }
                    }
                }
            }
        }
    }

    /**
     * Required by InventoryHolder, and returns the single inventory created in init.
     */
    override fun getInventory(): Inventory = inventory
}
