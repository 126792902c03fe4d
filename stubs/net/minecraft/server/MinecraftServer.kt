// Stand-in for Minecraft's server, dedicated or integrated in a client: it loads one world, listens
// on 127.0.0.1, runs each joining player's configuration tasks before play, and fires the Fabric
// events where the game fires them. Only the singleplayer owner has the operator level.
package net.minecraft.server

import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.concurrent.thread

import com.mojang.authlib.GameProfile
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents
import net.minecraft.Connection
import net.minecraft.class_2561
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_5218

class MinecraftServer(private val worldDirectory: Path, private val owner: String? = null) : Executor {
    private val mainThread = Executors.newSingleThreadExecutor { Thread(it, "Server thread").apply { isDaemon = true } }
    private lateinit var socket: ServerSocket
    val players: MutableList<class_3222> = CopyOnWriteArrayList()
    val port get() = socket.localPort

    override fun execute(command: Runnable) = mainThread.execute(command)

    private fun <T> onMainThread(task: () -> T): T = mainThread.submit(Callable(task)).get()

    fun method_27050(resource: class_5218): Path = worldDirectory.resolve(resource.path)

    fun method_19466(profile: GameProfile) = profile.name == owner

    fun method_43496(message: class_2561) = println(message)

    fun method_3835(profile: GameProfile) = if (method_19466(profile)) method_3798() else 0

    fun method_3798() = 4

    fun start(port: Int) = onMainThread {
        socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        ServerWorldEvents.LOAD.listeners.forEach { it(this, class_3218()) }
        ServerLifecycleEvents.SERVER_STARTED.listeners.forEach { it(this) }
        thread(isDaemon = true, name = "Server connections") { accept() }
        println("Server started on 127.0.0.1:${socket.localPort}")
    }

    /**
     * A data pack reload.
     */
    fun reload() = onMainThread {
        // The game's reload also reloads the data packs before players get this event; this stub
        // skips that and only fires the event.
        for (player in players) ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.listeners.forEach { it(player, false) }
    }

    /**
     * Unlike the game's shutdown, this stub saves no world and fires no event once stopped. It
     * only disconnects players and closes the listening socket.
     */
    fun stop() = onMainThread {
        ServerLifecycleEvents.SERVER_STOPPING.listeners.forEach { it(this) }
        players.forEach { it.connection.disconnect("Server closed") }
        socket.close()
    }

    private fun accept() {
        while (true) {
            val connection = Connection(runCatching { socket.accept() }.getOrNull() ?: return, this)
            connection.server = this
            connection.listen({ channel, data ->
                if (channel == Connection.LOGIN) execute { configure(connection, String(data)) }
                else Connection.RECEIVERS[channel]?.invoke(connection, data)
            }) { reason ->
                val player = connection.player ?: return@listen
                players.remove(player)
                println("${player.method_7334().name} left the game: $reason")
            }
        }
    }

    private fun configure(connection: Connection, name: String) {
        connection.profile = GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()), name)
        CONFIGURE.forEach { it(this, connection) }
        if (connection.tasks.isEmpty()) play(connection) else connection.tasks.values.forEach { it() }
    }

    internal fun play(connection: Connection) {
        if (connection.player != null || connection.isClosed) return
        val player = class_3222(connection.profile!!, connection)
        connection.player = player
        players += player
        connection.send(Connection.PLAY, ByteArray(0))
        println("${player.method_7334().name} joined the game")
        ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.listeners.forEach { it(player, true) }
    }

    companion object {
        /**
         * Hooks that add a joining player's configuration tasks to its connection.
         */
        val CONFIGURE: MutableList<(MinecraftServer, Connection) -> Unit> = CopyOnWriteArrayList()
    }
}
