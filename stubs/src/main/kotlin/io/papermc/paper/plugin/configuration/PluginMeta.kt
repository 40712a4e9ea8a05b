// Stand-in for the Paper server's API (not Paper itself): only what HomeStar calls, so that it builds and runs here.
package io.papermc.paper.plugin.configuration

class PluginMeta(val name: String, val version: String)
