/*
 * Applies config data pushed by the server on the client, and restores local values once that data
 * no longer applies. syncedConfigs records which ids currently hold server values: full syncs
 * replace it, single updates add to it, quarantine removes ids, and leaving the server reloads and
 * clears them all. Incoming bytes are decoded with each config's serializer, then validation
 * failures are gathered and sent back to the server. Edit requests go out from editServerConfig,
 * and the server's answers are shown to the player as chat messages when a player object exists.
 */
package uwu.serenity.kittyconfig.minecraft.sync.client

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_310
import uwu.serenity.kittyconfig.ConfigIO
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.minecraft.KittyConfigRegistry
import uwu.serenity.kittyconfig.elements.ConfigField
import uwu.serenity.kittyconfig.elements.consumeValidationResults
import uwu.serenity.kittyconfig.id
import uwu.serenity.kittyconfig.minecraft.KittyConfigMc
import uwu.serenity.kittyconfig.minecraft.sync.CONFIG_EDIT_DENIED
import uwu.serenity.kittyconfig.minecraft.sync.CONFIG_EDIT_FAILED
import uwu.serenity.kittyconfig.minecraft.sync.CONFIG_EDIT_SUCCESS
import uwu.serenity.kittyconfig.minecraft.sync.CONFIG_SYNC_FAILED
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync.styling
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSyncCompleteC2SPacket
import uwu.serenity.kittyconfig.minecraft.sync.ConfigUpdateErrorsC2SPacket
import uwu.serenity.kittyconfig.minecraft.sync.EditConfigC2SPacket
import uwu.serenity.kittyconfig.serializer
import uwu.serenity.kittyconfig.util.InternalKittyConfigApi
import uwu.serenity.kittyconfig.validation.Severity
import uwu.serenity.kittyconfig.validation.ValidationResult
import uwu.serenity.kittynetwork.api.configuration.ConfigurationContext
import java.util.concurrent.CopyOnWriteArraySet

object ConfigSyncClient {
    // Ids of configs whose values currently come from the server instead of the local files
    private val syncedConfigs: MutableSet<String> = CopyOnWriteArraySet()
    @InternalKittyConfigApi
    fun onLeaveServer() {
        // Restore the local values of every config that was overridden by the server
        for (id in syncedConfigs) {
            // Ids missing from the registry are skipped here but still dropped by the clear below.
            val config = KittyConfigRegistry.get(id) ?: continue
            ConfigIO.load(config)
        }
        syncedConfigs.clear()
    }

    /**
     * Asks the server to take this client's current values of the config; the server answers with
     * success, failure or refusal.
     */
    fun editServerConfig(config: KittyConfig) {
        // The whole config is encoded with SERIALFORMAT, the same format the receiving handlers
        // decode with.
        ConfigSync.CHANNEL.sendToServer(EditConfigC2SPacket(config.id, ConfigSync.SERIALFORMAT.encodeToByteArray(config.serializer, Unit)))
    }


    internal fun onSyncConfig(context: ConfigurationContext.Client, packet: SyncConfigsS2CPacket) {
        // Errors found while applying the server's data, by config id
        val errors = mutableMapOf<String, MutableList<ConfigSync.Error>>()

        // The set is replaced, not merged: configs from an earlier sync that this one leaves out
        // fall back to their local values and no longer count as synced.
        for (id in syncedConfigs - packet.configs.keys) KittyConfigRegistry.get(id)?.let { ConfigIO.load(it) }
        // Example: with {a, b} synced and a packet holding {b, c}, a is reloaded from local files,
        // the set becomes {b, c}, and then b and c are decoded below.
        syncedConfigs.clear()
        syncedConfigs.addAll(packet.configs.keys)

        KittyConfigMc.info("Received configs from server: {}", syncedConfigs)

        for ((id, data) in packet.configs) {
            val config = KittyConfigRegistry.get(id)
            // A config the client does not know is only a warning, and its id still stays in
            // syncedConfigs.
            if (config == null) {
                addError(errors, id, null, Severity.WARNING, "Config missing on client")
                continue
            }
            try {
                ConfigSync.SERIALFORMAT.decodeFromByteArray(config.serializer, data)
                // Validation runs after decoding, and each failure is keyed by its field path
                // joined with "/", so a path of [general, speed] becomes "general/speed".
                config.consumeValidationResults { f, r -> addFieldFailure(id, errors,  f, r)}
            } catch (ex: Exception) {
                ex.printStackTrace()
                // A decode exception marks the whole config as FATAL, with no field path attached.
                addError(errors, id, null, Severity.FATAL, ex.message ?: "Unknown error of type ${ex::class.java.name}")
            }
        }

        val player = class_310.method_1551().field_1724
        // The chat lines and the log lines appear only when a player exists, but the errors are
        // still sent to the server below.
        if(errors.isNotEmpty() && player != null) {
            player.method_7353(CONFIG_SYNC_FAILED, false)
            for ((id, error) in errors) {
                player.method_7353(class_2561.method_43470(" - $id").method_27692(class_124.field_1061), false)
                KittyConfigMc.error("Error(s) when loding config from server [$id]:\n${error.joinToString("\n") { it.message }}")
            }
        }
        // Always report back to the server, even when nothing went wrong
        context.sendPacket(ConfigSync.CHANNEL, ConfigSyncCompleteC2SPacket(errors))
    }

    internal fun onUpdateClientConfig(packet: UpdateConfigS2CPacket) {
        val config = KittyConfigRegistry.get(packet.id) ?: return
        val errors = mutableListOf<ConfigSync.Error>()
        // The id is added before decoding, so it counts as synced even if decoding then fails.
        syncedConfigs.add(packet.id)

        try {
            ConfigSync.SERIALFORMAT.decodeFromByteArray(config.serializer, packet.newData)
            config.consumeValidationResults { f, r -> addUpdateFailure(errors, f, r) }
        } catch (ex: Exception) {
            errors.add(ConfigSync.Error(Severity.FATAL, null, ex.toString()))
        }

        // Unlike a full sync, a single update reports back only when something failed.
        if (errors.isNotEmpty()) ConfigSync.CHANNEL.sendToServer(
            ConfigUpdateErrorsC2SPacket(
                config.id,
                errors,
            )
        )
    }

    internal fun handleQuarantined(packet: QuarantinedConfigsS2CPacket) {
        // Quarantined configs are no longer synced and fall back to their local values
        syncedConfigs.removeAll(packet.ids)
        // Ids the client does not have are skipped, since they have no local values to restore.
        for(id in packet.ids){
            val config = KittyConfigRegistry.get(id) ?: continue
            ConfigIO.load(config)
        }
    }

    internal fun onFailedPermissionsCheck(packet: FailedPermissionCheckS2CPacket){
        val player = class_310.method_1551().field_1724 ?: return
        player.method_7353(CONFIG_EDIT_DENIED, false)
    }
    internal fun onEditSuccess(packet: ConfigEditSuccessS2CPacket){
        val player = class_310.method_1551().field_1724 ?: return
        player.method_7353(CONFIG_EDIT_SUCCESS, false)
    }

    internal fun onEditError(packet: ConfigEditFailedS2CPacket){
        // An unknown id makes the whole packet a no-op, with no message shown.
        val serializer = KittyConfigRegistry.get(packet.id)?.serializer ?: return
        // Roll the local copy back to the server's data
        ConfigSync.SERIALFORMAT.decodeFromByteArray(serializer, packet.serverData)

        // The rollback above has already happened even when there is no player to show the message
        // to.
        val player = class_310.method_1551().field_1724 ?: return
        player.method_7353(CONFIG_EDIT_FAILED, false)
        val text = class_2561.method_43470(packet.id)
        for(error in packet.errors){
            // Each error is added on its own line as " path: [SEVERITY] message", and the severity
            // decides the styling.
            text.method_10852(class_2561.method_43470("\n ${error.path}: ").method_27693("[${error.severity}] ${error.message}").method_27692(error.severity.styling()))
        }
        player.method_7353(text, false)
    }

    private fun addError(errors: MutableMap<String, MutableList<ConfigSync.Error>>, configId: String, fieldPath: String?, severity: Severity, message: String) {
        // getOrPut creates the list for a config the first time it gets an error, so configs
        // without errors never get a key.
        errors.getOrPut(configId) {mutableListOf()}.add(ConfigSync.Error(severity, fieldPath, message))
    }

    private fun addFieldFailure(id: String, errors: MutableMap<String, MutableList<ConfigSync.Error>>, field: ConfigField, result: ValidationResult){
        if(result is ValidationResult.Failed){
            addError(errors, id, field.path.joinToString("/"), result.severity, result.message)
        }
    }

    private fun addUpdateFailure(errors: MutableList<ConfigSync.Error>, field: ConfigField, result: ValidationResult){
        // Results other than Failed are dropped, so only failures reach the server.
        if(result is ValidationResult.Failed){
            errors.add(ConfigSync.Error(result.severity, field.path.joinToString("/"), result.message))
        }
    }
}
