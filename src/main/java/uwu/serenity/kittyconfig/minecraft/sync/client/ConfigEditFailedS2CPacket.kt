/*
 * Carries the server's rejection of a client's config edit: the config id, the server's current
 * serialized data and the errors it found, with Type reading and writing these fields in one fixed
 * order.
 */
package uwu.serenity.kittyconfig.minecraft.sync.client

import net.minecraft.class_2540
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync
import uwu.serenity.kittynetwork.api.type.PacketType
import uwu.serenity.kittynetwork.serialization.readSerializable
import uwu.serenity.kittynetwork.serialization.writeSerializable

data class ConfigEditFailedS2CPacket(val id: String, val serverData: ByteArray, val errors: List<ConfigSync.Error>) {
    object Type : PacketType<ConfigEditFailedS2CPacket> {
        override val clazz = ConfigEditFailedS2CPacket::class.java
        // Layout: id, server-side config data, then a var-int count followed by that many serialized errors
        override fun decode(buf: class_2540) = ConfigEditFailedS2CPacket(buf.method_19772(), buf.method_10795(), (0 until buf.method_10816()).map { buf.readSerializable(ConfigSync.Error.serializer()) })
        override fun ConfigEditFailedS2CPacket.encode(buf: class_2540) {
            buf.method_10814(id)
            buf.method_10813(serverData)
            // The count must be written before the errors so decode knows how many to read back,
            // and any reordering here has to be mirrored in decode.
            buf.method_10804(errors.size)
            for (e in errors) buf.writeSerializable(ConfigSync.Error.serializer(), e)
        }
    }
}
