package uwu.serenity.kittyconfig.minecraft.sync.client

import kotlinx.serialization.Serializable
import uwu.serenity.kittynetwork.api.Packet

/**
 * The server accepted a client's edit.
 */
@Packet
@Serializable
object ConfigEditSuccessS2CPacket
