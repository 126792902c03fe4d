/*
 * Pairs a config id with its ConfigSync.Error list as a serializable packet.
 */
package uwu.serenity.kittyconfig.minecraft.sync

import kotlinx.serialization.Serializable
import uwu.serenity.kittynetwork.api.Packet

@Packet
@Serializable
data class ConfigUpdateErrorsC2SPacket (
    val id: String,
    val errors: List<ConfigSync.Error>
)
