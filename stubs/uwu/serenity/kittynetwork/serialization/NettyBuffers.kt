// Small working replacement for the kittynetwork library's serialization helpers, handing on to
// kotlinx-serialization-cbor.
package uwu.serenity.kittynetwork.serialization

import kotlinx.serialization.BinaryFormat
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

import net.minecraft.class_2540

typealias NettyBuffers = BinaryFormat

@OptIn(ExperimentalSerializationApi::class)
fun newByteBufStuff(module: SerializersModule): NettyBuffers = Cbor { serializersModule = module }

private val buffers = newByteBufStuff(EmptySerializersModule())

fun <T> class_2540.readSerializable(deserializer: DeserializationStrategy<T>): T =
    buffers.decodeFromByteArray(deserializer, method_10795())

fun <T> class_2540.writeSerializable(serializer: SerializationStrategy<T>, value: T) {
    method_10813(buffers.encodeToByteArray(serializer, value))
}
