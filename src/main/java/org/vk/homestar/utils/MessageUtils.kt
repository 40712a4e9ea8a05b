/*
 * Loads per-language message YAML files from the plugin's lang folder, keeps each one in step with
 * the copy bundled in the jar, and turns message strings into colored text. load() must run first.
 * It extracts and tops up every bundled language file, picks the configured language, and fills
 * both config and the English fallbackConfig. The configured language falls back to English if it
 * is unsupported or missing on disk. Lookups then try the chosen language, then English, then
 * return the key itself, and convert ampersand color codes to section codes. sendPanel instead
 * renders MiniMessage markup.
 */
package org.vk.homestar.utils

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.configuration.file.YamlConfiguration
import org.vk.homestar.Homestar
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

class MessageUtils(private val plugin: Homestar) {

    /**
     * Both are lateinit and set only by load(), so prefix, getMessage and getRawMessage throw if
     * called before it.
     */
    private lateinit var config: YamlConfiguration
    private lateinit var fallbackConfig: YamlConfiguration
    /**
     * Starts as "en" and, after load(), is always one of SUPPORTED_LANGUAGES.
     */
    var currentLanguage: String = "en"
        private set

    private val miniMessage: MiniMessage = MiniMessage.miniMessage()
    private val ampersandSerializer = LegacyComponentSerializer.legacyAmpersand()
    private val sectionSerializer = LegacyComponentSerializer.legacySection()

    companion object {
        val SUPPORTED_LANGUAGES = listOf(
            "en", "pt", "es", "fr", "de", "ru", "it", "pl", "tr", "nl", "sv", "cs", "uk", "ja", "ko"
        )

        val LANGUAGE_NAMES = mapOf(
            "en" to "English",
            "pt" to "Português",
            "es" to "Español",
            "fr" to "Français",
            "de" to "Deutsch",
            "ru" to "Русский",
            "it" to "Italiano",
            "pl" to "Polski",
            "tr" to "Türkçe",
            "nl" to "Nederlands",
            "sv" to "Svenska",
            "cs" to "Čeština",
            "uk" to "Українська",
            "ja" to "日本語",
            "ko" to "한국어"
        )
    }

    fun load(){
        val langFolder = File(plugin.dataFolder, "lang")

        if (!langFolder.exists()) {
            langFolder.mkdirs()
        }

        // Runs before the language is chosen, so the file check below sees freshly extracted
        // files.
        saveAllLanguageFiles()

        val lang = plugin.config.getString("language") ?: "en"
        // A missing setting or an unknown code such as "xx" both end up as "en".
        currentLanguage = if (lang in SUPPORTED_LANGUAGES) lang else "en"

        val langFile = File(langFolder, "messages_$currentLanguage.yml")

        // Reached when the jar has no messages file for a supported language, since
        // saveAllLanguageFiles writes every bundled one that is absent.
        if (!langFile.exists()) {
            plugin.logger.warning("Language file messages_$currentLanguage.yml not found, defaulting to English")
            currentLanguage = "en"
        }

        config = YamlConfiguration.loadConfiguration(File(langFolder, "messages_$currentLanguage.yml"))
        // English is loaded even when it is current, so it backs up keys missing from any
        // language.
        fallbackConfig = YamlConfiguration.loadConfiguration(File(langFolder, "messages_en.yml"))

        plugin.logger.info("Loaded language: ${LANGUAGE_NAMES[currentLanguage]} ($currentLanguage)")
    }

    private fun saveAllLanguageFiles() {
        SUPPORTED_LANGUAGES.forEach { lang ->
            val resourcePath = "lang/messages_$lang.yml"
            val langFile = File(File(plugin.dataFolder, "lang"), "messages_$lang.yml")
            // The exists check and replace=false leave files already on disk alone, so the server
            // owner's edits survive a restart.
            if (!langFile.exists() && plugin.getResource(resourcePath) != null) {
                plugin.saveResource(resourcePath, false)
            }
            synchronizeLanguageFile(lang)
        }
    }

    // Copies keys missing from the language file on disk from the bundled resource.
    private fun synchronizeLanguageFile(lang: String) {
        val resourcePath = "lang/messages_$lang.yml"
        val targetFile = File(File(plugin.dataFolder, "lang"), "messages_$lang.yml")
        // Languages with no bundled resource are skipped, and any file on disk for them is left
        // untouched.
        val bundledResource = plugin.getResource(resourcePath) ?: return

        bundledResource.use { bundledStream ->
            InputStreamReader(bundledStream, StandardCharsets.UTF_8).use { bundledReader ->
                val bundledConfig = YamlConfiguration.loadConfiguration(bundledReader)
                val currentConfig = if (targetFile.exists()) {
                    YamlConfiguration.loadConfiguration(targetFile)
                } else {
                    YamlConfiguration()
                }

                var updated = false
                // Walks every nested key. Only absent keys are added, so existing values,
                // including ones the owner changed, are kept. The file is rewritten only when
                // something was added.
                bundledConfig.getKeys(true).forEach { key ->
                    if (!currentConfig.contains(key)) {
                        currentConfig.set(key, bundledConfig.get(key))
                        updated = true
                    }
                }

                if (updated) {
                    currentConfig.save(targetFile)
                }
            }
        }
    }

    fun getLanguageName(): String {
        return LANGUAGE_NAMES[currentLanguage] ?: "Unknown"
    }

    private fun colorize(text: String): String {
        // Round-trips through a Component to turn ampersand codes into section codes, e.g.
        // "&aHello" becomes "§aHello".
        return sectionSerializer.serialize(ampersandSerializer.deserialize(text))
    }

    fun toComponent(text: String): Component {
        // Converts to section codes first and then parses, so both & and § codes color the
        // resulting Component.
        return sectionSerializer.deserialize(colorize(text))
    }

    fun mm(text: String): Component {
        return miniMessage.deserialize(text)
    }

    fun sendPanel(audience: Audience, title: String, lines: List<String>) {
        // The title is spliced into the MiniMessage template unescaped, so any tags in it are
        // parsed. Each line is parsed as MiniMessage on its own, between two gray struck-through
        // rules.
        audience.sendMessage(mm("<gray><strikethrough>                                                </strikethrough>"))
        audience.sendMessage(mm("<gradient:#f6c453:#f08a5d><bold>$title</bold></gradient>"))
        lines.forEach { audience.sendMessage(mm(it)) }
        audience.sendMessage(mm("<gray><strikethrough>                                                </strikethrough>"))
    }

    val prefix: String
        get() {
            // Falls back to English, then to an empty prefix, so a null never reaches colorize.
            val rawPrefix = config.getString("messages.prefix")
                ?: fallbackConfig.getString("messages.prefix")
                ?: ""
            return colorize(rawPrefix)
        }

    fun getMessage(path: String): String {
        // Tries the chosen language at the path, then under "messages.", then the same two in
        // English. If all miss, the key itself is shown, e.g. getMessage("no-home") with no match
        // yields the prefix followed by "no-home".
        val message = config.getString(path)
            ?: config.getString("messages.$path")
            ?: fallbackConfig.getString(path)
            ?: fallbackConfig.getString("messages.$path")
            ?: path
        return colorize("$prefix$message")
    }

    fun getRawMessage(path: String): String {
        // Same lookup chain as getMessage, but no prefix is added.
        val message = config.getString(path)
            ?: config.getString("messages.$path")
            ?: fallbackConfig.getString(path)
            ?: fallbackConfig.getString("messages.$path")
            ?: path
        return colorize(message)
    }

}
