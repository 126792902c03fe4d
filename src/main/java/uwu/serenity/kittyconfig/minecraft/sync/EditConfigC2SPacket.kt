/*
 * Pairs a config id with raw bytes, and Type writes and reads both fields on a class_2540 buffer
 * by hand.
 */
package uwu.serenity.kittyconfig.minecraft.sync

import net.minecraft.class_2540
import uwu.serenity.kittynetwork.api.type.PacketType

data class EditConfigC2SPacket (
    val id: String,
    val newData: ByteArray
) {

    object Type : PacketType<EditConfigC2SPacket> {
        override fun decode(buf: class_2540): EditConfigC2SPacket =
            EditConfigC2SPacket(
                id = buf.method_19772(),
                newData = buf.method_10795()
            )

        /**
         * The write order, id then newData, must match the read order in decode.
         */
        override fun EditConfigC2SPacket.encode(buf: class_2540) {
            buf.method_10814(id)
            buf.method_10813(newData)
        }

        override val clazz: Class<EditConfigC2SPacket> = EditConfigC2SPacket::class.java
    }

}
