// Stand-in for Minecraft's client: it joins a server on 127.0.0.1 with a player name, runs work on
// its own main thread, prints the player's chat lines, and fires the disconnect event after it
// forgets the server.
package net.minecraft

import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.minecraft.server.MinecraftServer

class class_310 private constructor() : Executor {
    private val mainThread = Executors.newSingleThreadExecutor { Thread(it, "Render thread").apply { isDaemon = true } }

    /**
     * The integrated server in singleplayer, set before it starts.
     */
    var server: MinecraftServer? = null
    var serverEntry: class_642? = null
    var connection: Connection? = null
    var field_1724: class_746? = null

    override fun execute(command: Runnable) = mainThread.execute(command)

    fun method_1576() = server

    fun method_1558() = serverEntry

    fun connect(port: Int, name: String) {
        if (server == null) serverEntry = class_642("127.0.0.1:$port")
        val connection = Connection(Socket(InetAddress.getLoopbackAddress(), port), this)
        this.connection = connection
        connection.listen({ channel, data ->
            if (channel == Connection.PLAY) execute {
                field_1724 = class_746()
                println("Joined the server as $name")
            } else Connection.RECEIVERS[channel]?.invoke(connection, data)
        }, ::leave)
        connection.send(Connection.LOGIN, name.toByteArray())
    }

    /**
     * Leaves before the socket closes, so the reader thread's own close finds nothing left to end.
     */
    fun disconnect() {
        val connection = connection
        leave("Quit").get()
        connection?.disconnect("Quit")
    }

    private fun leave(reason: String) = mainThread.submit {
        if (connection != null) {
            field_1724 = null
            server = null
            serverEntry = null
            println("Disconnected: $reason")
            ClientPlayConnectionEvents.DISCONNECT.listeners.forEach { it(class_634(), this) }
            connection = null
        }
    }

    companion object {
        private val instance = class_310()

        @JvmStatic
        fun method_1551() = instance
    }
}

/**
 * The client's player; chat lines go to the console.
 */
class class_746 {
    /**
     * The overlay flag is ignored here; the game shows such messages above the hotbar, not in
     * chat.
     */
    fun method_7353(message: class_2561, overlay: Boolean) = println("[CHAT] $message")
}

/**
 * A remote server the client joined.
 */
class class_642(val address: String)

class class_634
