package com.calrivik.openassistant

import android.os.Looper
import android.widget.Toast
import com.calrivik.openassistant.data.MessageDatabase
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** The stand-in chat server from stubs/, started once for the whole run, and the key that it takes. */
object Stub {
    const val KEY = "test-key"
    val url: String by lazy {
        val process = ProcessBuilder("python3", "stubs/grok_stub.py", KEY)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread(process::destroy))
        "http://127.0.0.1:${process.inputStream.bufferedReader().readLine()}/v1"
    }
}

/**
 * A chat server for the cases that the stand-in doesn't make: it answers each request with the next
 * (status, body) of replies and keeps what it was sent.
 */
class ScriptedServer(vararg replies: Pair<Int, String>) : AutoCloseable {
    val bodies = mutableListOf<String>()
    val authorizations = mutableListOf<String>()
    private val next = replies.iterator()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            authorizations += exchange.requestHeaders.getFirst("Authorization")
            bodies += exchange.requestBody.readBytes().decodeToString()
            val (status, body) = next.next()
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/v1"

    override fun close() = server.stop(0)
}

/** A streamed reply with one chunk for each delta. */
fun sse(vararg deltas: String) =
    deltas.joinToString("") { "data: {\"choices\": [{\"delta\": $it}]}\n\n" } + "data: [DONE]\n\n"

/** MessageDatabase keeps one instance per process; each test starts with a new one. */
fun resetDatabase() = MessageDatabase::class.java.getDeclaredField("instance").run {
    isAccessible = true
    (get(null) as MessageDatabase?)?.close()
    set(null, null)
}

/**
 * Compose's test dispatcher resumes the screen's coroutines on the thread where their I/O ended,
 * where a device resumes them on the main thread; so toasts are made for the main looper here.
 */
@Implements(Toast::class)
class MainLooperToast : ShadowToast() {
    @Implementation
    fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}
