// Stand-in for Minecraft's resource location, `namespace:path`.
package net.minecraft

class class_2960 private constructor(private val namespace: String, private val path: String) {
    fun method_12836() = namespace

    fun method_12832() = path

    override fun toString() = "$namespace:$path"

    override fun equals(other: Any?) = other is class_2960 && other.toString() == toString()

    override fun hashCode() = toString().hashCode()

    companion object {
        private val NAMESPACE = Regex("[a-z0-9_.-]+")
        private val PATH = Regex("[a-z0-9_./-]+")

        /**
         * Parses `namespace:path`, or a bare path under `minecraft`; null when either part is malformed.
         */
        @JvmStatic
        fun method_12829(id: String): class_2960? {
            // ":path" gives null here; the game reads it as minecraft:path.
            val namespace = id.substringBefore(':', "minecraft")
            val path = id.substringAfter(':')
            return if (NAMESPACE.matches(namespace) && PATH.matches(path)) class_2960(namespace, path) else null
        }
    }
}
