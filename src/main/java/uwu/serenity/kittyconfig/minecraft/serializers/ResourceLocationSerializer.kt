/*
 * Reads and writes resource locations as plain strings for kotlinx.serialization, with a
 * descriptor that borrows the primitive string kind.
 */
package uwu.serenity.kittyconfig.minecraft.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import net.minecraft.class_2960

object ResourceLocationSerializer : KSerializer<class_2960> {
    override val descriptor = SerialDescriptor(
        "uwu.serenity.fencierfences.ResourceLocation",
        String.serializer().descriptor
    )

    override fun serialize(encoder: Encoder, value: class_2960) {
        // When method_12836() is "minecraft", only method_12832() is written, which gives a
        // shorter string. Any other value is written in full through toString().
        if (value.method_12836() == "minecraft") encoder.encodeString(value.method_12832())
        else encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): class_2960 {
        val str = decoder.decodeString()
        // method_12829 yields null for input it cannot parse, and that null is turned into a
        // SerializationException.
        return class_2960.method_12829(str) ?: throw SerializationException("$str is not a valid resource location")
    }

}
