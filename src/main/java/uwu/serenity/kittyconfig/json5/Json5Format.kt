package uwu.serenity.kittyconfig.json5

import io.github.xn32.json5k.Json5
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

import uwu.serenity.kittyconfig.serialization.ConfigFormat

object Json5Format : ConfigFormat {
    /**
     * Given without a dot; the dot is added when the file name is built.
     */
    override val extension = "json5"

    // Built on first use, since the plugins name this format while the serializers are still
    // being collected.
    private val json5 by lazy {
        Json5 {
            // One value per line, so a validator's comment sits above its own key.
            prettyPrint = true
            // Read once, at the first encode or decode.
            serializersModule = ConfigFormat.serializersModule
        }
    }

    /**
     * The serializer reads the config itself; for configs the value is Unit.
     */
    override fun <T> encode(serializer: SerializationStrategy<T>, value: T) = json5.encodeToString(serializer, value)

    override fun <T> decode(deserializer: DeserializationStrategy<T>, text: String) = json5.decodeFromString(deserializer, text)
}
