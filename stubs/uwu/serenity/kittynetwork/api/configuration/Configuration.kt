// Small working replacement for the kittynetwork library's configuration tasks: a joining player's
// tasks run on the server, and the player reaches play only when all are finished.
package uwu.serenity.kittynetwork.api.configuration

import net.minecraft.Connection
import net.minecraft.class_2561
import uwu.serenity.kittynetwork.api.NetworkChannel

interface ConfigurationTask {
    val key: Key

    fun ConfigurationContext.Server.run()

    abstract class Key
}

sealed class ConfigurationContext(protected val connection: Connection) {
    fun sendPacket(channel: NetworkChannel, packet: Any) = channel.send(connection, packet)

    class Client(connection: Connection) : ConfigurationContext(connection)

    class Server(connection: Connection) : ConfigurationContext(connection) {
        fun finishTask(key: ConfigurationTask.Key) = connection.finishTask(key)

        fun disconnect(reason: class_2561) = connection.disconnect(reason.toString())
    }
}
