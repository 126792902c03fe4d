/*
 * Adds Minecraft-specific behaviour to the config loader. Each config seen by shouldLoadConfig is
 * registered and has its sync quarantine cleared. On the client, per-world configs take their
 * directory from the current server's level resource. JSON5 is the default format, with a
 * contextual resource-location serializer. String values marked ValidResourceLocation are
 * validated by parsing them. The companion reloads every per-world config either into the level
 * folder or back to the default directory.
 */
@file:JvmName("KittyConfigMcPluginKt")

package uwu.serenity.kittyconfig.minecraft

import java.nio.file.Path

import kotlinx.serialization.modules.contextual

import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_5218
import net.minecraft.server.MinecraftServer

import uwu.serenity.kittyconfig.ConfigIO
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.json5.Json5Format
import uwu.serenity.kittyconfig.minecraft.extensions.AdditionalRegistriesPluginExtension
import uwu.serenity.kittyconfig.minecraft.serializers.ResourceLocationSerializer
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync
import uwu.serenity.kittyconfig.minecraft.util.mapBacked
import uwu.serenity.kittyconfig.plugins.KittyConfigPlugin
import uwu.serenity.kittyconfig.validation.Severity
import uwu.serenity.kittyconfig.validation.ValidationResult
import uwu.serenity.kittyconfig.validation.ValidatorRegistrar

abstract class KittyConfigMcPlugin(val configDir: Path, val onClient: Boolean) : KittyConfigPlugin, AdditionalRegistriesPluginExtension {
	override val priority: Int = 1000

	override fun shouldLoadConfig(config: KittyConfig): Boolean {
		KittyConfigRegistry.tryRegister(config)

		ConfigSync.clearQuarantine(config)

		// Per-world configs are skipped on a client connected to a remote server
		return if (onClient) {
			val mc = class_310.method_1551()
			// On the client, a config that is not per-world always loads. A per-world config loads
			// only if method_1576 returns non-null or method_1558 returns null. On the server,
			// every config loads.
			!config.isPerWorld || mc.method_1576() != null || mc.method_1558() == null
		}else {
			true
		}
	}

	override fun afterLoadConfig(config: KittyConfig) {
		// Only configs registered for syncing get their synced state refreshed after a load.
		if (KittyConfigRegistry.configsToSync.containsKey(config)) {
			ConfigSync.updateAfterLoad(config)
		}
	}

	override fun getDefaultDirectory(config: KittyConfig): Path? {
		if (onClient && config.isPerWorld) {
			val server = ConfigSync.server
			// With no server known yet, per-world configs fall back to the shared config
			// directory.
			if (server == null) {
				return configDir
			}

			return server.method_27050(LEVEL_CONFIGS)
		}

		return configDir
	}

	override fun KittyConfigPlugin.Settings.configure() {
		setDefaultFormat(Json5Format)
		if (onClient) {
			// On the client, the per-world directory changes with ConfigSync.server, so a cached
			// directory would go stale.
			disableDefaultDirectoryCache()
		}

		serializers {
			contextual(ResourceLocationSerializer)
		}
	}

	override fun ValidatorRegistrar.registerValidators() {
		register<ValidResourceLocation> {
			comment = "Must be a valid resource location"
			validationWithType<String> { options, value ->
				if (class_2960.method_12829(value) != null) {
					ValidationResult.Passed
				}else {
					ValidationResult.Failed(Severity.ERROR, "$value is not a valid resource location")
				}
			}
		}
	}

	override fun AdditionalRegistriesPluginExtension.Context.additionalRegistries() {

	}

	companion object {
		val LEVEL_CONFIGS = LevelResource("config")

		fun loadLevelConfigs(server: MinecraftServer, onClient: Boolean) {
			// On the client, configs load from the server's level config folder; otherwise they
			// load from the directory the plugin resolves.
			for (config in KittyConfigRegistry.all.filter { it.isPerWorld }) {
				if (onClient) {
					val levelPath = server.method_27050(LEVEL_CONFIGS)
					ConfigIO.load(config, levelPath)
				} else {
					ConfigIO.load(config)
				}
			}
		}

		fun unloadLevelConfigs() {
			for (config in KittyConfigRegistry.all.filter { it.isPerWorld }) {
				// Loading without a path sends each per-world config back to its default
				// directory.
				ConfigIO.load(config)
			}
		}
	}
}

/**
 * True when the config's runtime class carries the LevelConfig annotation.
 */
val KittyConfig.isPerWorld by mapBacked { it.javaClass.isAnnotationPresent(LevelConfig::class.java) }

/**
 * Constructs a new [class_5218] or throws an error
 *
 * @param id the id of the resource
 */
@Suppress("INCOMPATIBLE_TYPE")
internal fun LevelResource(id: String): class_5218 {
	val constructor = class_5218::class.java.getDeclaredConstructor(String::class.java)
	// The constructor is not public, so access is forced first; reflection exceptions reach the
	// caller.
	constructor.isAccessible = true

	return constructor.newInstance(id)
}
