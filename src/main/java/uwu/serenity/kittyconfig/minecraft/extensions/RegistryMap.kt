/*
 * Collects registry keys by element class: each extension returned by
 * getAdditionalRegistriesExtensions calls registerKey on a context that puts the pair into the
 * map.
 */
package uwu.serenity.kittyconfig.minecraft.extensions

import kotlin.reflect.KClass

import net.minecraft.class_2378
import net.minecraft.class_5321

val RegistryMap: Map<KClass<*>, class_5321<out class_2378<*>>> = buildMap {
    val ctx = object : AdditionalRegistriesPluginExtension.Context() {
        override fun <T : Any> registerKey(klass: KClass<T>, registryKey: class_5321<out class_2378<T>>) {
            // A class registered twice keeps the last key put.
            put(klass, registryKey)
        }
    }
    getAdditionalRegistriesExtensions().forEach {
        with(it) {
            ctx.additionalRegistries()
        }
    }
}
