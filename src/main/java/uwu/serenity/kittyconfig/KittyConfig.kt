package uwu.serenity.kittyconfig

import java.util.concurrent.ConcurrentHashMap

import kotlinx.serialization.KSerializer

import uwu.serenity.kittyconfig.serialization.ConfigSerializer

/**
 * A config is an `object` implementing this interface; its `var` properties are its values.
 */
interface KittyConfig

/**
 * Gives a config its id, which is also its file name inside the config directory.
 */
@Target(AnnotationTarget.CLASS)
annotation class Config(val id: String)

val KittyConfig.id: String
    get() = javaClass.getAnnotation(Config::class.java).id

/**
 * One serializer per config object, so its validation results collect in one place.
 */
private val serializers = ConcurrentHashMap<KittyConfig, ConfigSerializer>()

/**
 * Built once per config. Encoding writes the current values; decoding writes straight into the
 * config's properties and checks each value it sets.
 */
val KittyConfig.serializer: KSerializer<Unit>
    get() = serializers.computeIfAbsent(this, ::ConfigSerializer)
