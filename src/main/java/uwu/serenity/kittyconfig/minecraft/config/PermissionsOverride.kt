/*
 * Serializable override pairing an id and player list with an allow or deny verdict.
 */
package uwu.serenity.kittyconfig.minecraft.config

import kotlinx.serialization.Serializable

@Serializable
data class PermissionsOverride(
    val id: String,
    val type: Type,
    val players: List<String>
) {
    enum class Type {
        ALLOW,
        DENY
    }
}
