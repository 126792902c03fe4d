/*
 * Packet holding a set of string ids, made serializable with kotlinx.serialization.
 */
package uwu.serenity.kittyconfig.minecraft.sync.client

import kotlinx.serialization.Serializable
import uwu.serenity.kittynetwork.api.Packet

@Packet
@Serializable
data class QuarantinedConfigsS2CPacket(val ids: Set<String>)
