package uwu.serenity.kittyconfig.minecraft.sync.client

import kotlinx.serialization.Serializable
import uwu.serenity.kittynetwork.api.Packet

/**
 * The server refused a client's edit, since the player may not edit its configs.
 */
@Packet
@Serializable
object FailedPermissionCheckS2CPacket
