/*
 * Packet type carrying lists of ConfigSync.Error grouped under string keys, made serializable for
 * the packet layer.
 */
package uwu.serenity.kittyconfig.minecraft.sync

import kotlinx.serialization.Serializable

import uwu.serenity.kittynetwork.api.Packet

@Packet
@Serializable
data class ConfigSyncCompleteC2SPacket(val errors: Map<String, List<ConfigSync.Error>>)
