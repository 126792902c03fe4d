package uwu.serenity.kittyconfig.minecraft.extensions

import uwu.serenity.kittyconfig.plugins.Plugins

fun getRegistryMap() = RegistryMap

/**
 * The loaded plugins that add registries.
 */
fun getAdditionalRegistriesExtensions() = Plugins.all.filterIsInstance<AdditionalRegistriesPluginExtension>()
