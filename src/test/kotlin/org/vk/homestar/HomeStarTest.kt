/*
 * End-to-end tests that run console scripts of joins, commands, moves and waits through play in a
 * fresh temporary server folder, then check the printed output. Tests that call play several times
 * on one folder see what the earlier run saved. That checks persistence in SQLite and, in one
 * test, MariaDB. The update test answers the version query from a local HTTP server, and the last
 * test checks the coroutine stream adapter.
 */
package org.vk.homestar

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.stream.Stream
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.vk.homestar.libs.kotlinx.coroutines.stream.consumeAsFlow

class HomeStarTest {
    @TempDir
    lateinit var dir: File

    /**
     * teleport.delay 0 makes teleports finish at once.
     */
    private val instant = "teleport:\n  delay: 0\n"

    @Test
    fun `starts with its files and stops`() {
        play(dir, "stop").has("Database connection established successfully!", "Database connection closed.")
        listOf("config.yml", "lang/messages_en.yml", "database.db").forEach {
            assertTrue(File(dir, "plugins/HomeStar/$it").isFile, it)
        }
    }

    @Test
    fun `sethome checks names and the limit, moves an existing home, and keeps homes in SQLite`() {
        writeConfig(dir, instant + "homes:\n  max-homes: 2")
        // No name gives usage, 65 characters exceed the 64 limit, and third is refused. BASE
        // matches base in any case, so it moves even at the limit.
        play(dir, "join Steve", "Steve /sethome", "Steve /sethome ${"x".repeat(65)}", "Steve /sethome base",
            "Steve /sethome mine", "Steve /sethome third", "Steve move 5 70 5", "Steve /sethome BASE", "wait 2")
            .has("Usage: /sethome <name>", "Invalid home name", "Home base set.", "Home mine set.",
                "limit of 2 homes", "Home base moved")
        // A new run reads base back at 5 70 5 from SQLite.
        play(dir, "join Steve", "join Alex op", "Steve /home base", "Alex /hs")
            .has("[Steve] * teleported to world 5.0 70.0 5.0", "Homes: 2 Players: 1")
        // The folder's limit is still 2, yet Alex's 40 homes plus Steve's 2 give 42: as op he is
        // not limited.
        play(dir, "join Alex op", *(1..40).map { "Alex /sethome h$it" }.toTypedArray())
        play(dir, "join Alex op", "Alex /hs").has("Homes: 42 Players: 2")
    }

    @Test
    fun `delhome and renamehome`() {
        writeConfig(dir, instant)
        // camp exists, so base camp is refused, and base becomes den. After camp is deleted, /home
        // camp, a second delhome camp and renaming the gone base each give No home named, three in
        // all.
        play(dir, "join Steve", "Steve /sethome base", "Steve /sethome camp", "Steve /renamehome base camp",
            "Steve /renamehome base den", "Steve /home den", "Steve /delhome camp", "Steve /home camp",
            "Steve /delhome camp", "Steve /renamehome base x")
            .has("already have a home named camp", "Home base renamed to den.", "* teleported", "Home camp deleted.")
            .also { assertEquals(3, it.count("No home named")) }
    }

    @Test
    fun `public homes are seen by others only while public`() {
        writeConfig(dir, instant)
        // Alex's first /phome fails while base is private, and the last fails once it is private
        // again; the wait lets the cascade fill the menu before inv.
        val out = play(dir, "join Steve", "join Alex", "Steve /sethome base", "Alex /phome Steve base",
            "Steve /setpublichome base", "Alex /phome Steve base", "Alex /phome", "wait 8", "Alex inv",
            "Alex /phome Steve", "Steve /delpublichome base", "Alex /phome Steve base")
        out.has("Home base is now public.", "[Alex] * teleported", "[Alex] * opened HomeStar • Public Homes",
            "[Alex]   10 PLAYER_HEAD base PUBLIC | -------------------- | Owner: Steve", "Home base is now private.")
        assertEquals(2, out.count("[Alex] HomeStar » No home named base"))
        assertEquals(2, out.count("[Alex] * opened HomeStar • Public Homes"))
    }

    @Test
    fun `admin panel, clear and reload for admins only, each alias run once`() {
        // Steve lacks homestar.admin; hs and homes are aliases that still dispatch by command
        // name.
        play(dir, "join Steve", "join Alex op", "Steve /sethome base", "Steve /setpublichome base", "Steve /hs",
            "Alex /hs", "Alex /hs clear Steve", "Alex /homestar info", "Alex /hs reload", "Steve /homes")
            .apply {
                has("[Steve] HomeStar » You do not have permission", "Version: v1.0.0", "Language: English",
                    "Database: SQLITE (connected)", "Homes: 1 Players: 1 Public: 1", "All homes of Steve were deleted.",
                    "Homes: 0 Players: 0 Public: 0", "HomeStar reloaded.")
                // Two panels come from Alex's /hs and /homestar info; clear and reload print none.
                assertEquals(2, count("[Alex] HomeStar\n"))
                // Only Steve's /homes opens a menu; his refused /hs opens nothing.
                assertEquals(1, count("[Steve] * opened"))
            }
    }

    @Test
    fun `unknown languages fall back to English and missing keys come back`() {
        writeConfig(dir, "language: de")
        // messages_de.yml does not exist, so English is loaded.
        play(dir, "stop").has("messages_de.yml not found, defaulting to English", "Loaded language: English")
        val messages = File(dir, "plugins/HomeStar/lang/messages_en.yml")
        // Dropping home-set and editing the teleport text show that a missing key is restored
        // while edited ones are kept.
        messages.writeText(messages.readLines().filterNot { "home-set:" in it }
            .joinToString("\n") { it.replace("Teleported.", "Whoosh.") })
        writeConfig(dir, instant)
        play(dir, "join Steve", "Steve /sethome base", "Steve /home base").has("Home base set.", "Whoosh.")
    }

    @Test
    fun `only admins are told of a version that differs from the running one`() {
        // 9.9.9 differs from the running 1.0.0, so only the first round expects the notice.
        for ((latest, told) in listOf("9.9.9" to true, "1.0.0" to false)) {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            http.createContext("/") { exchange ->
                val body = """[{"version_number":"$latest"}]""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            http.start()
            writeConfig(dir, "update-checker:\n  url: http://127.0.0.1:${http.address.port}/")
            val out = play(dir, "wait 10", "join Admin op", "join Bob", "wait 41")
            http.stop(0)
            assertEquals(told, out.contains("[Admin] Latest: v9.9.9"), out)
            if (told) out.has("[Admin] Current: v1.0.0", "[Admin]   [Download on Modrinth]")
            // Bob is not op, so no line may be addressed to him.
            out.hasNot("[Bob] ")
        }
    }

    @Test
    fun `homes and their flags kept in MariaDB`() {
        writeConfig(dir, """
            teleport: {delay: 0}
            database:
              type: MYSQL
              mysql: {host: 127.0.0.1, database: homestar_test, username: homestar, password: homestar}
            """)
        // Clearing Steve first removes homes left by earlier runs in the shared database.
        play(dir, "join Alex op", "Alex /hs clear Steve", "join Steve", "Steve /sethome base",
            "Steve /setpublichome base", "wait 2").has("Connecting to MySQL")
        // Moving base in a later run must keep its public flag, which the last run checks.
        play(dir, "join Steve", "join Alex op", "Steve move 3 64 3", "Steve /sethome base", "wait 2")
        play(dir, "join Alex op", "Alex /phome Steve base", "Alex /hs")
            .has("[Alex] * teleported to world 3.0 64.0 3.0", "Database: MYSQL (connected)", "Homes: 1 Players: 1 Public: 1")
    }

    @Test
    fun `consumeAsFlow emits the stream in order`() {
        // The flow keeps the stream's order, 3, 1, 2, unsorted.
        assertEquals(listOf(3, 1, 2), runBlocking { Stream.of(3, 1, 2).consumeAsFlow().toList() })
    }
}
