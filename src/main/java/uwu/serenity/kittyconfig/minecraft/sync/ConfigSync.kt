/*
 * Keeps server configs in step with clients over one network channel. During the configuration
 * phase, SyncConfigsTask sends the state of each syncable config that is not quarantined, and the
 * client's reply ends the task. During play, edits from permitted players are decoded, validated,
 * then either broadcast to everyone or rolled back. The server reference set by startServer is
 * shared state: updateAfterLoad and the quarantine broadcasts do nothing until it is set and after
 * closeServer. The quarantine set of config ids keeps those configs out of every sync payload and
 * is rebroadcast whenever it changes.
 */
package uwu.serenity.kittyconfig.minecraft.sync

import com.mojang.authlib.GameProfile
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.serialization.Serializable
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.id
import uwu.serenity.kittyconfig.serializer
import uwu.serenity.kittyconfig.elements.consumeValidationResults
import uwu.serenity.kittyconfig.minecraft.KittyConfigMc
import uwu.serenity.kittyconfig.minecraft.KittyConfigRegistry
import uwu.serenity.kittyconfig.minecraft.config.KittyConfigConfig
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigEditFailedS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigEditSuccessS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigSyncClient
import uwu.serenity.kittyconfig.minecraft.sync.client.FailedPermissionCheckS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.QuarantinedConfigsS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.SyncConfigsS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.UpdateConfigS2CPacket
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.util.InternalKittyConfigApi
import uwu.serenity.kittyconfig.validation.Severity
import uwu.serenity.kittyconfig.validation.ValidationResult
import uwu.serenity.kittynetwork.api.HandlerThread
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.api.PlayerLookup
import uwu.serenity.kittynetwork.api.configuration.ConfigurationContext
import uwu.serenity.kittynetwork.api.configuration.ConfigurationTask
import uwu.serenity.kittynetwork.platform.createResourceLocation
import uwu.serenity.kittynetwork.serialization.NettyBuffers
import uwu.serenity.kittynetwork.serialization.newByteBufStuff

object ConfigSync {
    /**
     * The module is read only on first use. Encoding with a config's serializer and Unit captures
     * that config's current state. Decoding is used only for its effect on the config: the edit
     * handler ignores the returned value.
     */
    internal val SERIALFORMAT: NettyBuffers by lazy { newByteBufStuff(ConfigFormat.serializersModule) }
    /**
     * A copy-on-write set lets the sync task and resyncConfigs iterate while setQuarantine or
     * clearQuarantine change it. Each iteration works on a snapshot.
     */
    internal val QUARANTINED: MutableSet<String> = CopyOnWriteArraySet<String>()

    /**
     * Handlers marked MAIN, including the edit handler that rewrites config state, run on the main
     * thread. Error reports from clients are handled on the network thread.
     */
    internal val CHANNEL = NetworkChannel(createResourceLocation("kittyconfig", "sync"), 1) {
        registerConfigurationTask(::SyncConfigsTask)
        registerConfigurationS2C(SyncConfigsS2CPacket.Type, HandlerThread.MAIN, ConfigSyncClient::onSyncConfig)
        registerConfigurationC2S<ConfigSyncCompleteC2SPacket>(HandlerThread.NETWORK, ConfigSync::onCompleteConfigSync)
        registerPlayS2C<QuarantinedConfigsS2CPacket>(HandlerThread.NETWORK, ConfigSyncClient::handleQuarantined)
        registerPlayS2C<FailedPermissionCheckS2CPacket>(
            HandlerThread.MAIN,
            ConfigSyncClient::onFailedPermissionsCheck
        )
        registerPlayS2C<ConfigEditSuccessS2CPacket>(HandlerThread.MAIN, ConfigSyncClient::onEditSuccess)
        registerPlayS2C(ConfigEditFailedS2CPacket.Type, HandlerThread.MAIN, ConfigSyncClient::onEditError)
        registerPlayS2C(UpdateConfigS2CPacket.Type, HandlerThread.MAIN, ConfigSyncClient::onUpdateClientConfig)
        registerPlayC2S(EditConfigC2SPacket.Type, HandlerThread.MAIN, ConfigSync::onEditServerConfig)
        registerPlayC2S<ConfigUpdateErrorsC2SPacket>(HandlerThread.NETWORK, ConfigSync::handleConfigUpdateErrors)
    }

    /**
     * Null before startServer and after closeServer. Code that needs it returns early instead of
     * failing.
     */
    internal var server: MinecraftServer? = null

    @InternalKittyConfigApi
    fun startServer(server: MinecraftServer) {
        this.server = server
    }

    fun closeServer() {
        server = null
    }

    /**
     * The client's configuration phase stays on this task until finishTask(Key) is called. That
     * happens here when sync is skipped, or in onCompleteConfigSync once the client replies.
     */
    class SyncConfigsTask(val server: MinecraftServer, val owner: GameProfile) : ConfigurationTask {
        override val key: ConfigurationTask.Key
            get() = Key

        override fun ConfigurationContext.Server.run() {
            if (KittyConfigRegistry.configsToSync.isEmpty()) {
                finishTask(key)
                KittyConfigMc.info("No configs to sync. Skipping for player ${owner.name}")
                return
            }
            // The log below calls a player who passes server.method_19466 the singleplayer owner.
            // No configs are sent to that player.
            if (server.method_19466(owner)) {
                finishTask(key)
                KittyConfigMc.info("Player ${owner.name} is singleplayer owner, skipping config sync")
                return
            }
            KittyConfigMc.info("Started config sync for player ${owner.name}")
            // The payload holds each non-quarantined config's encoded state, the whole quarantine
            // set and the edit permission. Permission is computed once here, while edits are
            // checked again on every request.
            sendPacket(
                CHANNEL,
                SyncConfigsS2CPacket(
                    KittyConfigRegistry.configsToSync.keys
                        .filter { !QUARANTINED.contains(it.id) }
                        .associate {
                            it.id to SERIALFORMAT.encodeToByteArray(it.serializer, Unit)
                        }, QUARANTINED, isAllowedToEdit(server, owner)
                )
            )
        }

        /**
         * The companion object is the task's key, so the reply handler can finish the task without
         * holding the instance.
         */
        companion object Key : ConfigurationTask.Key()
    }

    /**
     * Builds one text from every config the client reports errors for. Ids not in the registry are
     * skipped, so they are neither listed nor able to cause a disconnect. The task is finished in
     * every case, even after disconnecting.
     */
    private fun onCompleteConfigSync(
        context: ConfigurationContext.Server,
        payload: ConfigSyncCompleteC2SPacket,
        server: MinecraftServer
    ) {
        val text = class_2561.method_43473()
        var disconnect = false
        // Example: with errors for configs a and b where only b has disconnectOnError set, both
        // are listed and the player is disconnected.
        payload.errors.forEach { (id, errors) ->
            val config = KittyConfigRegistry[id] ?: return@forEach
            val configToSync = KittyConfigRegistry.configsToSync[config]
            if (configToSync?.disconnectOnError == true) disconnect = true

            text.method_27693(id)
            errors.forEach { error ->
                text.method_10852(class_2561.method_43470("\n ${error.path}: ")
                    .method_27693("[${error.severity}] ${error.message}")
                    .method_27692(error.severity.styling()))
            }
        }
        // The header goes out whenever the payload has entries, even if every id was unknown and
        // the text is empty.
        if (payload.errors.isNotEmpty()) {
            server.method_43496(
                class_2561.method_43470("Failed to sync configs:")
                    .method_10852(text)
                    .method_27692(class_124.field_1061))
        }
        if (disconnect) context.disconnect(text)
        KittyConfigMc.info("Finished config sync")
        context.finishTask(SyncConfigsTask.Key)
    }

    /**
     * Sends one update packet per non-quarantined config to a single player. It reads no server
     * field, so it works whenever the caller has a player.
     */
    fun resyncConfigs(player: class_3222) {
        KittyConfigRegistry.configsToSync.keys
            .filter { !QUARANTINED.contains(it.id) }
            .forEach {
                CHANNEL.sendToPlayer(
                    player,
                    UpdateConfigS2CPacket(it.id, SERIALFORMAT.encodeToByteArray(it.serializer, Unit))
                )
            }
    }

    internal fun updateAfterLoad(config: KittyConfig) {
        // Loads that happen with no server running, such as before startServer, send nothing.
        if (server == null) return
        // The singleplayer owner shares the server's config instance, so it is left out
        CHANNEL.broadcast(
            PlayerLookup.all(server!!).filter { !server!!.method_19466(it.method_7334()) },
            UpdateConfigS2CPacket(config.id, SERIALFORMAT.encodeToByteArray(config.serializer, Unit))
        )
    }

    /**
     * Handles a client that failed to apply an update. An unknown id is dropped without a message.
     * When that config's disconnectOnError is set, player.method_14231 is called first, and the
     * error message is still built and sent.
     */
    private fun handleConfigUpdateErrors(
        payload: ConfigUpdateErrorsC2SPacket,
        server: MinecraftServer,
        player: class_3222
    ) {
        val config = KittyConfigRegistry[payload.id] ?: return
        val configToSync = KittyConfigRegistry.configsToSync[config]
        if (configToSync?.disconnectOnError == true) player.method_14231()
        val text = class_2561.method_43470(payload.id)
        payload.errors.forEach { error ->
            text.method_10852(
                class_2561.method_43470("\n ${error.path}: ")
                    .method_27693("[${error.severity}] ${error.message}")
                    .method_27692(error.severity.styling())
            )
        }
        server.method_43496(
            class_2561.method_43470("Config sync error on client " + player.method_7334().name + ":\n")
                .method_10852(text)
                .method_27692(class_124.field_1061)
        )
    }

    /**
     * Unknown ids and configs outside configsToSync get no reply at all. Only a failed permission
     * check is answered.
     */
    private fun onEditServerConfig(
        packet: EditConfigC2SPacket,
        server: MinecraftServer,
        player: class_3222
    ) {
        val gameProfile = player.method_7334()
        if (!isAllowedToEdit(server, gameProfile)) {
            CHANNEL.sendToPlayer(player, FailedPermissionCheckS2CPacket)
            return
        }
        val config = KittyConfigRegistry[packet.id] ?: return
        if (!KittyConfigRegistry.configsToSync.containsKey(config)) return
        // The current state is captured before decoding so that, if the edit fails, the server can
        // restore it and send it back for the client to revert to.
        val oldByteArray =
            SERIALFORMAT.encodeToByteArray(config.serializer, Unit)
        // Any Failed result counts, whatever its severity. For example, one WARNING on a field
        // rejects the whole edit and rolls it back.
        val errors = mutableListOf<Error>()

        try {
            SERIALFORMAT.decodeFromByteArray(config.serializer, packet.newData)
            config.consumeValidationResults { field, result ->
                if (result is ValidationResult.Failed) {
                    errors.add(
                        Error(
                            result.severity,
                            field.path.joinToString("/"),
                            result.message
                        )
                    )
                }
            }
        } catch (ex: Exception) {
            // An exception is not tied to a field, so its path is null. The message falls back to
            // the exception's class name when it has none.
            errors.add(Error(Severity.FATAL, null, ex.message ?: ex::class.java.name))
        }

        // The editor gets a success packet and then the update like every other player. Unlike
        // updateAfterLoad, this broadcast goes to all players.
        if (errors.isEmpty()) {
            CHANNEL.sendToPlayer(player, ConfigEditSuccessS2CPacket)
            val newByteArray =
                SERIALFORMAT.encodeToByteArray(config.serializer, Unit)
            CHANNEL.broadcast(PlayerLookup.all(server), UpdateConfigS2CPacket(config.id, newByteArray))
        } else {
            // The rejected values are dropped on the server too
            SERIALFORMAT.decodeFromByteArray(config.serializer, oldByteArray)
            // Validation results from restoring the old state are consumed and discarded.
            config.consumeValidationResults { _, _ -> }
            // The failure packet carries the restored bytes and the errors, so the client can show
            // the problems and revert.
            CHANNEL.sendToPlayer(player, ConfigEditFailedS2CPacket(config.id, oldByteArray, errors))
        }
    }

    /**
     * Without a server the change stays local and reaches clients at their next
     * configuration-phase sync.
     */
    private fun syncQuarantined() {
        val server = this.server ?: return
        CHANNEL.broadcast(PlayerLookup.all(server), QuarantinedConfigsS2CPacket(QUARANTINED))
    }

    /**
     * A match in allowedPlayers, by name or UUID string, grants access before any level or
     * deny-list check. Otherwise the player needs a high enough level and must not be denied.
     * Example: required level 2, player level 3 but listed in deniedPlayers gives false. If the
     * same player is also in allowedPlayers, the result is true.
     */
    private fun isAllowedToEdit(server: MinecraftServer, gameProfile: GameProfile): Boolean {
        return if (!KittyConfigConfig.allowedPlayers.contains(gameProfile.name) && !KittyConfigConfig.allowedPlayers.contains(
                gameProfile.id.toString()
            )
        ) {
            val permissionLevel = server.method_3835(gameProfile)
            // -1 falls back to the server's operator permission level
            val requiredPermissionLevel =
                if (KittyConfigConfig.requiredPermissionLevel == -1) server.method_3798()
                else KittyConfigConfig.requiredPermissionLevel
            // Like allowedPlayers, the deny list matches either the profile name or the UUID
            // string.
            val isInDeniedList = KittyConfigConfig.deniedPlayers.contains(gameProfile.name) ||
                    KittyConfigConfig.deniedPlayers.contains(gameProfile.id.toString())
            permissionLevel >= requiredPermissionLevel && !isInDeniedList
        } else true
    }

    /**
     * Every online player receives the whole updated set, not just the removed id.
     */
    fun clearQuarantine(config: KittyConfig) {
        QUARANTINED.remove(config.id)
        syncQuarantined()
    }

    /**
     * The config is left out of later sync payloads from now on. Players are told through the
     * rebroadcast set.
     */
    fun setQuarantine(config: KittyConfig) {
        QUARANTINED.add(config.id)
        syncQuarantined()
    }

    /**
     * Colours each error line by severity. The when has no else branch, so a new Severity value
     * needs a branch here.
     */
    fun Severity.styling(): class_124 = when (this) {
        Severity.WARNING -> class_124.field_1054
        Severity.ERROR -> class_124.field_1061
        Severity.FATAL -> class_124.field_1079
    }

    /**
     * Serializable because it travels in ConfigEditFailedS2CPacket. The path is a field path
     * joined with "/", or null for exceptions.
     */
    @Serializable
    data class Error(val severity: Severity, val path: String?, val message: String)
}
