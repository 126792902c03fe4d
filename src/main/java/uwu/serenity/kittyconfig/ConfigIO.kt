/*
 * Loads a config from its file and writes it back, with the plugins deciding whether each step
 * runs, which directory is used and what happens afterwards. The format comes from the plugin
 * settings; decoding writes straight into the config's properties through its serializer. The
 * validation results that decoding left are then drained and each failure is logged.
 */
package uwu.serenity.kittyconfig

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

import org.slf4j.LoggerFactory

import uwu.serenity.kittyconfig.elements.consumeValidationResults
import uwu.serenity.kittyconfig.plugins.Plugins
import uwu.serenity.kittyconfig.validation.ValidationResult

object ConfigIO {
    private val logger = LoggerFactory.getLogger("KittyConfig")
    /**
     * Used only while the settings cache directories; keeps the directory found for each config so
     * later loads don't ask the plugins again.
     */
    private val defaultDirectories = ConcurrentHashMap<KittyConfig, Path>()

    /**
     * Reads `<directory>/<id>.<extension>` into the config when it exists, then writes the file back
     * with the defaults and comments. Every plugin may veto the load and the save.
     */
    fun load(config: KittyConfig, directory: Path? = null) {
        // Every plugin is asked, even after one has said no
        if (!Plugins.all.map { it.shouldLoadConfig(config) }.all { it }) return

        val format = Plugins.settings.defaultFormat ?: error("No plugin sets a default config format")
        val file = (directory ?: defaultDirectory(config)).resolve("${config.id}.${format.extension}")
        // A missing file is not an error: the config keeps its current values, and the save below
        // creates the file from them.
        if (file.exists()) {
            format.decode(config.serializer, file.readText())
            // Runs right after decode, so the results read here include the ones this decode
            // produced.
            config.consumeValidationResults { field, result ->
                if (result is ValidationResult.Failed) {
                    logger.error("Config {} at {}: [{}] {}", config.id, field.path.joinToString("/"), result.severity, result.message)
                }
            }
        }

        if (Plugins.all.map { it.shouldSaveConfig(config) }.all { it }) {
            file.parent.createDirectories()
            // Unit is passed because the serializer reads the values from the config itself, so
            // keys the file lacked are written with their current values.
            file.writeText(format.encode(config.serializer, Unit))
            Plugins.all.forEach { it.afterSaveConfig(config) }
        }
        // Runs even when saving was vetoed, and after afterSaveConfig when it was not.
        Plugins.all.forEach { it.afterLoadConfig(config) }
    }

    private fun defaultDirectory(config: KittyConfig): Path {
        val find = {
            Plugins.all.firstNotNullOfOrNull { it.getDefaultDirectory(config) }
                ?: error("No plugin gives a directory for config ${config.id}")
        }
        // With caching off, the plugins are asked again on every load.
        return if (Plugins.settings.cacheDefaultDirectory) defaultDirectories.getOrPut(config, find) else find()
    }
}
