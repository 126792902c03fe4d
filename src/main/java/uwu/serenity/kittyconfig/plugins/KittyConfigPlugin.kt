/*
 * Declares the hooks a plugin offers, each defaulting to doing nothing or allowing, and the shared
 * Settings the plugins fill in. Plugins loads every implementation once through ServiceLoader and
 * sorts them by descending priority. Each plugin then configures the settings and registers
 * validators in that order, so a later plugin's setDefaultFormat replaces an earlier one's.
 */
package uwu.serenity.kittyconfig.plugins

import java.nio.file.Path
import java.util.ServiceLoader

import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder
import kotlinx.serialization.modules.plus

import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.validation.ValidatorRegistrar

/**
 * Hooks into loading and saving configs. Plugins are found by name with [ServiceLoader].
 */
interface KittyConfigPlugin {
    /**
     * Plugins with a higher priority are asked first.
     */
    val priority: Int get() = 0

    fun shouldLoadConfig(config: KittyConfig): Boolean = true

    fun afterLoadConfig(config: KittyConfig) {}

    fun getDefaultDirectory(config: KittyConfig): Path? = null

    fun shouldSaveConfig(config: KittyConfig): Boolean = true

    fun afterSaveConfig(config: KittyConfig) {}

    fun Settings.configure() {}

    fun ValidatorRegistrar.registerValidators() {}

    class Settings {
        internal var defaultFormat: ConfigFormat? = null
        internal var cacheDefaultDirectory = true
        internal var serializersModule: SerializersModule = EmptySerializersModule()

        fun setDefaultFormat(format: ConfigFormat) {
            defaultFormat = format
        }

        fun disableDefaultDirectoryCache() {
            cacheDefaultDirectory = false
        }

        fun serializers(block: SerializersModuleBuilder.() -> Unit) {
            // Each call adds to the module built so far, so serializers from every plugin are
            // kept.
            serializersModule += SerializersModule(block)
        }
    }
}

/**
 * The plugins, loaded once, and what they set up once each.
 */
internal object Plugins {
    /**
     * Uses this interface's class loader; the sort is stable, so plugins with equal priority keep
     * the order ServiceLoader gave.
     */
    val all: List<KittyConfigPlugin> = ServiceLoader.load(KittyConfigPlugin::class.java, KittyConfigPlugin::class.java.classLoader)
        .sortedByDescending { it.priority }

    val settings = KittyConfigPlugin.Settings().apply { all.forEach { with(it) { configure() } } }

    val validators = ValidatorRegistrar().apply { all.forEach { with(it) { registerValidators() } } }
}
