/*
 * Helpers for the console tests: play runs the lines through runConsole on the built classes with
 * dir as the server folder, and the String checks assert on the output and return it for chaining.
 */
package org.vk.homestar

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import paperstub.runConsole

/** Plays console lines on the host stand-in, with the built plug-in, in dir; returns all it printed. */
fun play(dir: File, vararg lines: String): String {
    val out = ByteArrayOutputStream()
    runConsole(File("target/classes"), dir, lines.joinToString("\n").reader().buffered(), PrintStream(out, true))
    return out.toString()
}

fun writeConfig(dir: File, yaml: String) =
    File(dir, "plugins/HomeStar/config.yml").apply { parentFile.mkdirs() }.writeText(yaml.trimIndent())

fun String.has(vararg texts: String) = apply { texts.forEach { assertTrue(contains(it)) { "no '$it' in:\n$this" } } }

fun String.hasNot(vararg texts: String) = apply { texts.forEach { assertFalse(contains(it)) { "'$it' in:\n$this" } } }

/**
 * Pieces minus one: "a-b-c".count("-") is 2.
 */
fun String.count(text: String) = split(text).size - 1

/**
 * Each search starts after the previous match, so the texts must appear in this order without
 * overlapping.
 */
fun String.hasInOrder(vararg texts: String) = texts.fold(0) { from, text ->
    indexOf(text, from).also { assertTrue(it >= 0) { "no '$text' after index $from in:\n$this" } } + text.length
}
