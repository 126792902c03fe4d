package uwu.serenity.kittyconfig.minecraft.extensions

import uwu.serenity.kittyconfig.plugins.Plugins

/**
 * The loaded plugins that add registries.
 */
fun getAdditionalRegistriesExtensions() = Plugins.all.filterIsInstance<AdditionalRegistriesPluginExtension>()
