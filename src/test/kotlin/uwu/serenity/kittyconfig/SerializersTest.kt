package uwu.serenity.kittyconfig

import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

import io.github.xn32.json5k.Json5
import kotlinx.serialization.SerializationException
import net.fabricmc.api.EnvType
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2378
import net.minecraft.class_2960
import net.minecraft.class_5321
import net.minecraft.class_6862
import uwu.serenity.kittyconfig.minecraft.extensions.AdditionalRegistriesPluginExtension
import uwu.serenity.kittyconfig.minecraft.serializers.ResourceLocationSerializer
import uwu.serenity.kittyconfig.minecraft.serializers.TagKeySerializer
import uwu.serenity.kittyconfig.plugins.KittyConfigPlugin

/**
 * The element type of the CATS registry.
 */
class Cat

val CATS = class_5321<class_2378<Cat>>()

/**
 * Found by name, like any plugin.
 */
class CatRegistriesPlugin : KittyConfigPlugin, AdditionalRegistriesPluginExtension {
    // Adds CATS, which is what lets TagKeySerializer(Cat::class) find a registry.
    override fun AdditionalRegistriesPluginExtension.Context.additionalRegistries() {
        +CATS
    }
}

class SerializersTest {
    init {
        // The serializers need a loader; the server side is enough for them.
        FabricLoader.current = FabricLoader(EnvType.SERVER, createTempDirectory())
    }

    @Test
    fun `tag keys are written with a # and read back for classes a plugin registers`() {
        val serializer = TagKeySerializer(Cat::class)
        val tag = class_6862.method_40092(CATS, class_2960.method_12829("kitty:fluffy")!!)
        // Tags are written with a leading # and read back equal.
        assertEquals("\"#kitty:fluffy\"", Json5.encodeToString(serializer, tag))
        assertEquals(tag, Json5.decodeFromString(serializer, "\"#kitty:fluffy\""))

        // Both a missing # and a malformed id are refused.
        for (text in listOf("\"kitty:fluffy\"", "\"#Kitty Fluffy\"")) {
            assertFailsWith<SerializationException> { Json5.decodeFromString(serializer, text) }
        }
        // No plugin adds a registry for String, so its tags are refused.
        assertFailsWith<SerializationException> { Json5.decodeFromString(TagKeySerializer(String::class), "\"#kitty:fluffy\"") }
    }

    @Test
    fun `resource locations keep other namespaces and refuse malformed ids`() {
        // The "kitty" namespace is kept as written.
        assertEquals("\"kitty:bed\"", Json5.encodeToString(ResourceLocationSerializer, class_2960.method_12829("kitty:bed")!!))
        assertFailsWith<SerializationException> { Json5.decodeFromString(ResourceLocationSerializer, "\"Not An Id\"") }
    }
}
