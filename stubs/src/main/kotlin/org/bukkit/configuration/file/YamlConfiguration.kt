// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package org.bukkit.configuration.file

import java.io.File
import java.io.Reader
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/** A YAML tree read and written with SnakeYAML; a path names nested keys joined by dots. */
class YamlConfiguration {
    private var root: MutableMap<String, Any?> = LinkedHashMap()

    fun get(path: String): Any? = path.split('.').fold<String, Any?>(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    fun contains(path: String): Boolean = get(path) != null

    fun getString(path: String, def: String? = null): String? = get(path)?.toString() ?: def

    fun getInt(path: String, def: Int = 0): Int = (get(path) as? Number)?.toInt() ?: def

    fun getLong(path: String, def: Long = 0): Long = (get(path) as? Number)?.toLong() ?: def

    fun getBoolean(path: String, def: Boolean = false): Boolean = get(path) as? Boolean ?: def

    @Suppress("UNCHECKED_CAST")
    fun set(path: String, value: Any?) {
        val keys = path.split('.')
        val parent = keys.dropLast(1).fold(root) { node, key ->
            node.getOrPut(key) { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?>
        }
        parent[keys.last()] = value
    }

    /** The keys of the top level, or with deep every path, sections included. */
    fun getKeys(deep: Boolean): Set<String> = LinkedHashSet<String>().also { collectKeys(root, "", deep, it) }

    private fun collectKeys(node: Map<*, *>, prefix: String, deep: Boolean, into: MutableSet<String>) {
        node.forEach { (key, value) ->
            into += "$prefix$key"
            if (deep && value is Map<*, *>) collectKeys(value, "$prefix$key.", true, into)
        }
    }

    fun save(file: File) {
        file.parentFile?.mkdirs()
        file.writeText(Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(root))
    }

    companion object {
        fun loadConfiguration(file: File): YamlConfiguration =
            if (file.exists()) file.reader().use { loadConfiguration(it) } else YamlConfiguration()

        @Suppress("UNCHECKED_CAST")
        fun loadConfiguration(reader: Reader): YamlConfiguration = YamlConfiguration().apply {
            (Yaml().load<Any?>(reader) as? MutableMap<String, Any?>)?.let { root = it }
        }
    }
}
