package uwu.serenity.kittyconfig.serialization

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.SerializersModule

import uwu.serenity.kittyconfig.plugins.Plugins

/**
 * A text format that config files are written in.
 */
interface ConfigFormat {
    /**
     * Without a dot, as in "json5".
     */
    val extension: String

    fun <T> encode(serializer: SerializationStrategy<T>, value: T): String

    fun <T> decode(deserializer: DeserializationStrategy<T>, text: String): T

    /**
     * Read on each access, from settings that are built once.
     */
    companion object {
        /**
         * Every plugin's serializers, so contextual ones are found by any format.
         */
        val serializersModule: SerializersModule
            get() = Plugins.settings.serializersModule
    }
}
