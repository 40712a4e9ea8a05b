/*
 * Asks the Modrinth versions endpoint for this project and reports, through a callback, a
 * version_number that differs from the running plugin's version. The request is sent
 * asynchronously, so checkForUpdates returns at once and the callback runs only when the response
 * has been handled.
 */
package org.vk.homestar.utils

import com.google.gson.JsonParser
import org.vk.homestar.Homestar
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class UpdateChecker(private val plugin: Homestar) {

    // config.yml's update-checker.url, so that a test can point it at this machine.
    private val modrinthUrl = plugin.config.getString("update-checker.url")
        ?: "https://api.modrinth.com/v2/project/homestar/version"
    /**
     * Read once, when the checker is constructed.
     */
    private val currentVersion: String = plugin.pluginMeta.version

    fun checkForUpdates(callback: (String?) -> Unit) {
        val client = HttpClient.newHttpClient()
        val request = HttpRequest.newBuilder()
            .uri(URI.create(modrinthUrl))
            .header("User-Agent", "HomeStar/$currentVersion")
            .build()

        client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply<String?> { response ->
                if (response.statusCode() == 200) {
                    try {
                        val json = JsonParser.parseString(response.body()).asJsonArray
                        if (json.size() > 0) {
                            // Only the first array entry is checked, and it is taken as the latest
                            // release.
                            val latestVersion = json[0].asJsonObject["version_number"].asString
                            // Plain string inequality, so any different version, older or newer,
                            // is reported.
                            if (latestVersion != currentVersion) {
                                return@thenApply latestVersion
                            }
                        }
                    } catch (e: Exception) {
                        plugin.logger.warning("Erro ao processar resposta do Modrinth: ${e.message}")
                    }
                }
                // A non-200 status, an empty array, a matching version or a parse error all end
                // here and give the callback null.
                null
            }
            .thenAccept { latestVersion ->
                callback(latestVersion)
            }
    }
}
