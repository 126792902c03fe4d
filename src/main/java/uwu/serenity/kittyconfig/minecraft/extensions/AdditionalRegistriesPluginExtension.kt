package uwu.serenity.kittyconfig.minecraft.extensions

import kotlin.reflect.KClass

import net.minecraft.class_2378
import net.minecraft.class_5321

interface AdditionalRegistriesPluginExtension {
    /**
     * Runs with a Context receiver, so registrations go through registerKey or the unary plus.
     */
    fun Context.additionalRegistries()

    abstract class Context {
        // Implementations decide where the pair is stored; the key is typed to a registry of
        // exactly T's elements.
        abstract fun <T : Any> registerKey(klass: KClass<T>, registryKey: class_5321<out class_2378<T>>)

        // Registers the registry key under the class of its element type
        inline operator fun <reified T : Any> class_5321<class_2378<T>>.unaryPlus() {
            registerKey(T::class, this)
        }
    }
}
