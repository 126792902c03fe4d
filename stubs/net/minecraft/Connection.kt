// Stand-in for the game's network connection: frames, each a channel name and its bytes, over a
// socket both ways. The channels LOGIN, PLAY and DISCONNECT are the host's own; payload channels
// go to RECEIVERS.
package net.minecraft

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlin.concurrent.thread

import com.mojang.authlib.GameProfile
import net.minecraft.server.MinecraftServer

class Connection(private val socket: Socket, val mainThread: Executor) {
    private val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))

    /**
     * Set on the server's side of a connection.
     */
    var server: MinecraftServer? = null
    var profile: GameProfile? = null
    var player: class_3222? = null

    /**
     * The joining player's configuration tasks still open, by key.
     */
    val tasks: MutableMap<Any, () -> Unit> = ConcurrentHashMap()

    val isClosed get() = socket.isClosed

    /**
     * A frame that can't be sent ends the connection.
     */
    fun send(channel: String, data: ByteArray) = synchronized(output) {
        try {
            output.writeUTF(channel)
            output.writeInt(data.size)
            output.write(data)
            output.flush()
        } catch (ex: IOException) {
            socket.close()
        }
    }

    fun disconnect(reason: String) {
        send(DISCONNECT, reason.toByteArray())
        socket.close()
    }

    /**
     * The player reaches play once no configuration task is left.
     */
    fun finishTask(key: Any) {
        tasks.remove(key)
        val server = server!!
        if (tasks.isEmpty()) server.execute { server.play(this) }
    }

    /**
     * Reads frames on the connection's own thread until it ends, then hands on the reason.
     */
    fun listen(onFrame: (String, ByteArray) -> Unit, onClose: (String) -> Unit) = thread(isDaemon = true, name = "Netty IO") {
        var reason = "Connection closed"
        try {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            while (true) {
                val channel = input.readUTF()
                val data = ByteArray(input.readInt()).also(input::readFully)
                if (channel == DISCONNECT) {
                    reason = String(data)
                    break
                }
                onFrame(channel, data)
            }
        } catch (ex: Exception) {
            if (!socket.isClosed) reason = "Internal exception: $ex"
        }
        socket.close()
        onClose(reason)
    }

    companion object {
        const val LOGIN = "login"
        const val PLAY = "play"
        const val DISCONNECT = "disconnect"

        /**
         * Payload receivers by channel, as the game's networking API keeps them.
         */
        val RECEIVERS: MutableMap<String, (Connection, ByteArray) -> Unit> = ConcurrentHashMap()
    }
}
