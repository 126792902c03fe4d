@file:JvmName("KittyConfigMcPluginKt")

package uwu.serenity.kittyconfig.minecraft

import net.minecraft.class_5218

import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.minecraft.util.mapBacked

/**
 * The annotation lookup runs once per config and the result is kept in the backing map.
 */
val KittyConfig.isPerWorld by mapBacked { it.javaClass.isAnnotationPresent(LevelConfig::class.java) }

/**
 * Constructs a new [class_5218] or throws an error
 *
 * @param id the id of the resource
 */
@Suppress("INCOMPATIBLE_TYPE")
internal fun LevelResource(id: String): class_5218 {
	try {
		val constructor = class_5218::class.java.getDeclaredConstructor(String::class.java)
		// The constructor is reflected and forced accessible because it cannot be called directly
		// from here.
		constructor.isAccessible = true

		return constructor.newInstance(id)
	}catch (t: Throwable) {
		throw t
	}
}
