// Stand-ins for Minecraft's server-side player, tied to its connection, and a server world.
package net.minecraft

import com.mojang.authlib.GameProfile

class class_3222(private val profile: GameProfile, val connection: Connection) {
    fun method_7334() = profile

    fun method_14231() = connection.disconnect("Disconnected")
}

class class_3218
