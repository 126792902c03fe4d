/*
 * Packet carrying one config id and its new byte payload, with a type object that writes the id
 * then the bytes and reads them back in that order.
 */
package uwu.serenity.kittyconfig.minecraft.sync.client

import net.minecraft.class_2540
import uwu.serenity.kittynetwork.api.type.PacketType

data class UpdateConfigS2CPacket(val id: String, val newData: ByteArray) {
    object Type : PacketType<UpdateConfigS2CPacket> {
        override val clazz = UpdateConfigS2CPacket::class.java


        override fun decode(buf: class_2540): UpdateConfigS2CPacket {
            return UpdateConfigS2CPacket(buf.method_19772(), buf.method_10795())
        }

        override fun UpdateConfigS2CPacket.encode(buf: class_2540) {
            buf.method_10814(id)
            buf.method_10813(newData)
        }
    }
}
