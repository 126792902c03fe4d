/*
 * Packs named byte payloads, a set of quarantined names and an edit flag into one packet, with a
 * nested type object that writes it to and reads it from a buffer. Decode must read the fields in
 * exactly the order encode writes them.
 */
package uwu.serenity.kittyconfig.minecraft.sync.client

import net.minecraft.class_2540
import uwu.serenity.kittynetwork.api.type.PacketType

data class SyncConfigsS2CPacket(val configs: Map<String, ByteArray>, val quarantined: Set<String>, val canEdit: Boolean) {
    object Type : PacketType<SyncConfigsS2CPacket> {
        override val clazz = SyncConfigsS2CPacket::class.java

        override fun decode(buf: class_2540): SyncConfigsS2CPacket {
            // The count is read first, then that many name and payload pairs; a count of zero
            // gives an empty map.
            val configs = buildMap {
                repeat(buf.method_10816()) {
                    put(buf.method_19772(), buf.method_10795())
                }
            }

            val quarantined = buildSet {
                repeat(buf.method_10816()) {
                    add(buf.method_19772())
                }
            }

            val canEdit = buf.readBoolean()

            return SyncConfigsS2CPacket(configs, quarantined, canEdit)
        }

        override fun SyncConfigsS2CPacket.encode(buf: class_2540) {
            buf.method_10804(configs.size)

            configs.forEach { (name, data) ->
                buf.method_10814(name)
                buf.method_10813(data)
            }

            buf.method_10804(quarantined.size)

            quarantined.forEach {
                buf.method_10814(it)
            }

            buf.writeBoolean(canEdit)
        }
    }
}
