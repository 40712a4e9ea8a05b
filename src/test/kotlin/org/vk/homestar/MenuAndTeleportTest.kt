/*
 * Tests of the home menu and delayed teleports. inv prints the open inventory slot by slot, click
 * sends a click with a button, and waits let the row-by-row cascade and the one-second delay run.
 * Splitting the output, or checking it in order, ties each expectation to its moment.
 */
package org.vk.homestar

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MenuAndTeleportTest {
    @TempDir
    lateinit var dir: File

    private val delay = "teleport:\n  delay: 1\n"

    @Test
    fun `the menu cascades in, favourites first, 28 homes a page`() {
        val homes = (1..29).flatMap { listOf("Steve /sethome h$it", "wait 1") }.toTypedArray()
        // 28 homes a page, newest first: h29 in slot 10 to h2 in slot 43, so h1 is on page two.
        // There a right-click stars it, and it then sorts ahead of h29.
        val out = play(dir, "join Steve op", *homes, "Steve /homes", "Steve inv", "wait 7", "Steve inv",
            "Steve click 53 LEFT", "wait 7", "Steve inv", "Steve click 10 RIGHT", "wait 7", "Steve /homes", "wait 7", "Steve inv")
        val (before, first, second, favourite) = out.split("* inventory").drop(1)
        // Printed before the cascade's first tick, the menu is still empty.
        before.hasNot("COMPASS")
        first.has("4 COMPASS My Homes", "46 LIME_CONCRETE Create Home", "52 BOOK Overview", "10 PLAYER_HEAD h29 |",
            "43 PLAYER_HEAD h2 |", "53 ARROW Next page ->")
        second.has("10 PLAYER_HEAD h1 |", "45 ARROW <- Previous page")
        out.has("Home h1 added to favorites.")
        favourite.has("10 PLAYER_HEAD ★ h1 |", "11 PLAYER_HEAD h29 |")
    }

    @Test
    fun `clicks favourite, delete, switch mode and teleport, and favourites are kept`() {
        writeConfig(dir, delay)
        // camp, the newer home, is in slot 10 and base in 11. Right-clicking 11 stars base, which
        // moves it to 10, so shift-right on 11 deletes camp; slot 49 opens the public menu.
        play(dir, "join Steve", "Steve /sethome base", "wait 1", "Steve /sethome camp", "Steve /homes", "wait 7",
            "Steve click 11 RIGHT", "wait 7", "Steve click 11 SHIFT_RIGHT", "wait 7", "Steve inv", "Steve /home camp",
            "Steve click 49 LEFT", "wait 2").apply {
            has("Home base added to favorites.", "Home camp deleted.", "No home named camp",
                "[Steve] * opened HomeStar • Public Homes")
            hasNot("camp |")
        }
        // A new run still shows base starred. wait 18 and wait 3 span the 20 ticks of the delay
        // with a chat line between, and the chat does not cancel the teleport.
        play(dir, "join Steve", "Steve move 9 64 9", "Steve /homes", "wait 7", "Steve inv", "Steve click 10 LEFT",
            "wait 18", "Steve chat mark", "wait 3")
            .hasInOrder("10 PLAYER_HEAD ★ base |", "Teleporting in 1 seconds", "<Steve> mark", "* teleported to world 0.0 64.0 0.0")
        val seven = (1..7).flatMap { listOf("Steve /sethome h$it", "wait 1") }.toTypedArray()
        // As op Steve holds eight homes: starred base in slot 10, and h7 to h1 in 11 to 16 and 19.
        // Deleting base leaves seven, so slot 19 empties.
        play(dir, "join Steve op", *seven, "Steve /homes", "wait 2", "Steve click 10 SHIFT_RIGHT", "wait 7", "Steve inv")
            .apply { has("18 BLACK_STAINED_GLASS_PANE"); hasNot("19 PLAYER_HEAD") }
    }

    @Test
    fun `a home created from chat, cancel and bad names refused, the chat kept private`() {
        writeConfig(dir, "homes:\n  max-homes: 2")
        val menu = arrayOf("Steve /homes", "wait 7", "Steve click 46 LEFT")
        // The Create Home button starts chat input: den is created, cancel stops, and an empty
        // line and 'my home' are refused. Quitting clears the wait, so hello reaches Alex. With
        // den and two, the last click meets the limit.
        play(dir, "join Steve", "join Alex", *menu, "Steve chat den", "wait 1", *menu, "Steve chat cancel", "wait 1",
            *menu, "Steve chat", "wait 1", *menu, "Steve chat my home", "wait 1", *menu, "Steve quit", "join Steve",
            "Steve chat hello", "Steve /sethome two", *menu).apply {
            hasInOrder("Type the name", "Home den set.", "Home creation cancelled.", "Invalid home name",
                "Invalid home name", "[Alex] <Steve> hello", "limit of 2 homes")
            hasNot("<Steve> den", "<Steve> cancel", "<Steve> my home", "Home cancel set")
        }
    }

    @Test
    fun `home teleports after the wait, unknown names are refused`() {
        writeConfig(dir, delay)
        play(dir, "join Steve", "Steve /sethome base", "Steve move 4 64 4", "Steve /home base", "wait 18",
            "Steve chat mark", "wait 3", "Steve /home nowhere").hasInOrder("Teleporting in 1 seconds", "<Steve> mark",
            "* teleported to world 0.0 64.0 0.0", "Teleported.", "No home named nowhere")
    }

    @Test
    fun `a new block, damage and other commands cancel, each by its switch, and quitting silently`() {
        writeConfig(dir, delay)
        // A move inside block 5,5 does not cancel, while moving to 7,7, damage and /spawn each do.
        // A second /home replaces the first silently, and quitting cancels with no message: 3
        // cancelled, 2 teleported.
        val out = play(dir, "join Steve", "Steve /sethome base", "Steve move 5 64 5",
            "Steve /home base", "Steve move 5.5 64 5.2", "wait 21", "Steve /home base", "Steve move 7 64 7",
            "Steve /home base", "Steve damage", "Steve /home base", "Steve /spawn", "Steve /home base",
            "Steve /home base", "wait 21", "Steve /home base", "Steve quit", "wait 21")
        out.hasInOrder("* teleported", "Teleport cancelled.", "Teleport cancelled.", "Teleport cancelled.",
            "Unknown command", "* teleported")
        assertEquals(3, out.count("Teleport cancelled."))
        assertEquals(2, out.count("* teleported"))
        writeConfig(dir, delay + "  cancel-on-move: false\n  cancel-on-damage: false\n  cancel-on-command: false")
        play(dir, "join Steve", "Steve /home base", "Steve move 8 64 8", "Steve damage", "Steve /spawn", "wait 21")
            .apply { has("* teleported"); hasNot("Teleport cancelled.") }
    }
}
