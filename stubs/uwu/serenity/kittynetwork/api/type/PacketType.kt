// Small working replacement for the kittynetwork library's packet codec.
package uwu.serenity.kittynetwork.api.type

import net.minecraft.class_2540

interface PacketType<T : Any> {
    val clazz: Class<T>

    fun decode(buf: class_2540): T

    fun T.encode(buf: class_2540)
}
