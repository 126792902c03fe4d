// Stand-ins for Minecraft's registry, registry key, tag key and world-folder resource.
package net.minecraft

interface class_2378<T>

class class_5321<T>

data class class_6862<T>(val registry: class_5321<out class_2378<T>>, private val id: class_2960) {
    fun comp_327() = id

    companion object {
        @JvmStatic
        fun <T> method_40092(registry: class_5321<out class_2378<T>>, id: class_2960) = class_6862(registry, id)
    }
}

/**
 * A path inside the world folder.
 */
class class_5218 private constructor(val path: String)
