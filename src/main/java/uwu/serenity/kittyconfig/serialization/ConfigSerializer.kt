/*
 * Maps a config object's mutable properties to a serializable structure with one element per
 * property, so a format can read a file straight into the object and write it out again. The
 * elements are built once by reflection. Each takes a serializer from the plugins' module and the
 * validators its annotations ask for, and the descriptor turns those validators' comments into
 * element comments. Decoding sets each property, runs its validators and keeps the results until
 * consumeResults hands them over.
 */
package uwu.serenity.kittyconfig.serialization

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

import io.github.xn32.json5k.SerialComment
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.serializer

import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.elements.ConfigField
import uwu.serenity.kittyconfig.id
import uwu.serenity.kittyconfig.plugins.Plugins
import uwu.serenity.kittyconfig.validation.ValidationResult
import uwu.serenity.kittyconfig.validation.ValidatorRegistrar

/**
 * Serializes a config object as a structure of its `var` properties.
 */
internal class ConfigSerializer(private val config: KittyConfig) : KSerializer<Unit> {
    private class Element(
        val property: KMutableProperty1<KittyConfig, Any?>,
        val serializer: KSerializer<Any?>,
        val validators: Map<Annotation, ValidatorRegistrar.Validator<*>>
    )

    /**
     * Only mutable properties are kept, so a val is neither written nor read; element indices
     * follow this list's order, which the descriptor, serialize and deserialize all share.
     */
    private val elements = config::class.declaredMemberProperties
        .filterIsInstance<KMutableProperty1<KittyConfig, Any?>>()
        .map { property ->
            property.isAccessible = true
            Element(
                property,
                ConfigFormat.serializersModule.serializer(property.returnType),
                property.annotations.mapNotNull { annotation ->
                    Plugins.validators.validators[annotation.annotationClass]?.let { annotation to it }
                }.toMap()
            )
        }

    private val results = mutableListOf<Pair<ConfigField, ValidationResult>>()

    override val descriptor = buildClassSerialDescriptor(config.id) {
        for (element in elements) {
            // Validators without a comment add nothing; if none has one, the element carries no
            // annotation rather than an empty comment.
            val comment = element.validators.values.mapNotNull { it.comment }.joinToString("\n")
            element(
                element.property.name,
                element.serializer.descriptor,
                if (comment.isEmpty()) emptyList() else listOf(SerialComment(comment))
            )
        }
    }

    override fun serialize(encoder: Encoder, value: Unit) = encoder.encodeStructure(descriptor) {
        elements.forEachIndexed { index, element ->
            encodeSerializableElement(descriptor, index, element.serializer, element.property.get(config))
        }
    }

    override fun deserialize(decoder: Decoder) = decoder.decodeStructure(descriptor) {
        while (true) {
            val index = decodeElementIndex(descriptor)
            // Elements arrive in the file's order and any may be absent; an absent one keeps the
            // property's current value.
            if (index == CompositeDecoder.DECODE_DONE) break
            val element = elements[index]
            val value = decodeSerializableElement(descriptor, index, element.serializer)
            element.property.set(config, value)

            val field = ConfigField(listOf(element.property.name))
            // Validation runs after the set, so a value that fails is still applied; here the
            // results are only collected, under the same lock consumeResults takes.
            synchronized(results) {
                element.validators.forEach { (options, validator) -> results += field to validator.validate(options, value) }
            }
        }
    }

    fun consumeResults() = synchronized(results) { results.toList().also { results.clear() } }
}
