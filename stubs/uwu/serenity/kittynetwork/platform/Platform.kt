// Small working replacement for the kittynetwork library's platform helpers.
package uwu.serenity.kittynetwork.platform

import net.minecraft.class_2960

fun createResourceLocation(namespace: String, path: String) =
    class_2960.method_12829("$namespace:$path") ?: throw IllegalArgumentException("Invalid id $namespace:$path")
