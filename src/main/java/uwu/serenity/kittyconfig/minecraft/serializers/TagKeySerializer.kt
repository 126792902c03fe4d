/*
 * Converts tag keys to and from strings prefixed with "#". The element class given to the
 * constructor picks, through RegistryMap, the registry key needed to rebuild the tag on decode. It
 * also names the descriptor, so each element type gets its own serial name. The nested object
 * offers only a descriptor with no element type.
 */
package uwu.serenity.kittyconfig.minecraft.serializers

import kotlin.reflect.KClass

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import net.minecraft.class_2378
import net.minecraft.class_2960
import net.minecraft.class_5321
import net.minecraft.class_6862

import uwu.serenity.kittyconfig.minecraft.extensions.RegistryMap

class TagKeySerializer<T : Any>(val klass: KClass<T>) : KSerializer<class_6862<T>> {
    override val descriptor = SerialDescriptor(
        "uwu.serenity.kittyconfig.TagKey<${klass.qualifiedName}>",
        String.serializer().descriptor
    )

    override fun serialize(encoder: Encoder, value: class_6862<T>) {
        // Writes "#" before comp_327(), matching the prefix that deserialize demands.
        encoder.encodeString("#${value.comp_327()}")
    }

    override fun deserialize(decoder: Decoder): class_6862<T> {
        val str = decoder.decodeString()
        if (!str.startsWith("#")) {
            throw SerializationException("Tag key id must start with #: $str")
        }
        // A klass with no RegistryMap entry, or one whose value is not a class_5321, fails here
        // before the id is parsed. The generic part of the cast is not checked.
        @Suppress("UNCHECKED_CAST")
        val registryKey = RegistryMap[klass] as? class_5321<out class_2378<T>>
            ?: throw SerializationException("Unregistered")
        // For "#foo:bar", drop(1) leaves "foo:bar" for method_12829.
        val id = class_2960.method_12829(str.drop(1))
            ?: throw SerializationException("Not a valid tag location: $str")
        return class_6862.method_40092(registryKey, id)
    }

    @OptIn(ExperimentalSerializationApi::class)
    object DescriptorOnlyTagKeySerializer : KSerializer<class_6862<*>> {
        override val descriptor = SerialDescriptor(
            "uwu.serenity.kittyconfig.TagKey",
            String.serializer().descriptor
        )

        override fun serialize(encoder: Encoder, value: class_6862<*>) {
            throw SerializationException("This serializer can only be used for a descriptor")
        }

        override fun deserialize(decoder: Decoder): class_6862<*> {
            throw SerializationException("This serializer can only be used for a descriptor")
        }

    }
}
