package uwu.serenity.kittyconfig

import java.io.OutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.fail

import net.minecraft.Connection
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync

/**
 * One end of a connection that a test drives: it keeps what the other side sends.
 */
class Peer(socket: Socket) {
    val connection = Connection(socket, Runnable::run)
    val frames = LinkedBlockingQueue<Any>()

    /**
     * Config-channel frames are kept as decoded packets; any other frame is kept as its channel
     * name, such as "play".
     */
    init {
        connection.listen({ channel, data ->
            frames += if (channel == ConfigSync.CHANNEL.id.toString()) ConfigSync.CHANNEL.decode(data).second else channel
        }) { frames += Closed(it) }
    }

    fun send(packet: Any) = ConfigSync.CHANNEL.send(connection, packet)

    /**
     * The next frame of type [T], passing over others; fails when the connection closes first.
     */
    inline fun <reified T> expect(): T {
        // Skipped frames are lost, and each poll waits up to 5 seconds, so the whole wait can run
        // longer.
        while (true) {
            val frame = frames.poll(5, TimeUnit.SECONDS) ?: fail("Nothing of ${T::class.simpleName} arrived")
            if (frame is T) return frame
            if (frame is Closed) fail("Closed before ${T::class.simpleName}: ${frame.reason}")
        }
    }

    companion object {
        fun join(port: Int, name: String) = Peer(Socket(InetAddress.getLoopbackAddress(), port)).apply {
            connection.send(Connection.LOGIN, name.toByteArray())
        }
    }
}

data class Closed(val reason: String)

fun await(condition: () -> Boolean) {
    /**
     * 50 checks 100 ms apart give up after about 5 seconds.
     */
    repeat(50) {
        if (condition()) return
        Thread.sleep(100)
    }
    fail("Waited in vain")
}

/**
 * Everything printed since it was first used, passed on to the console too.
 */
object Console {
    private val text = StringBuffer()
    private var from = 0

    init {
        val tee = { original: PrintStream ->
            PrintStream(object : OutputStream() {
                override fun write(b: Int) {
                    original.write(b)
                    // Each byte becomes one char, so only ASCII text matches as it was printed.
                    text.append(b.toChar())
                }
            }, true)
        }
        System.setOut(tee(System.out))
        System.setErr(tee(System.err))
    }

    /**
     * Waits for [part] to be printed after what the last call found.
     */
    fun waitFor(part: String) {
        await { text.indexOf(part, from) >= 0 }
        from = text.indexOf(part, from) + part.length
    }
}

/**
 * The config's encoding with [change] made, the config itself left as it was.
 */
fun bytesWith(config: KittyConfig, change: () -> Unit): ByteArray {
    val old = ConfigSync.SERIALFORMAT.encodeToByteArray(config.serializer, Unit)
    change()
    // The new bytes are encoded before the old ones are decoded back into the config.
    return ConfigSync.SERIALFORMAT.encodeToByteArray(config.serializer, Unit).also {
        ConfigSync.SERIALFORMAT.decodeFromByteArray(config.serializer, old)
    }
}
