// Stand-in for the app's update server (not available here): a small HTTP server on loopback, built on the JDK's
// com.sun.net.httpserver, that publishes the update in a folder and signs its manifest. See README.
package pulse.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the update published in [folder], on a loopback [port] (a free one by default; [url]). GET /manifest: 204 while there is no manifest.json, else that manifest
 * with keys sorted and no whitespace (the form the app checks) and, when the folder holds signing-key.der (an
 * Ed25519 private key, PKCS#8), a "signature" of that text. GET /files/<name>: the folder's files/<name>.
 */
class UpdateServer(private val folder: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/manifest") { exchange -> answer(exchange) { manifest(it) } }
        server.createContext("/files/") { exchange -> answer(exchange) { file(it) } }
    }

    fun start(): UpdateServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, handler: (HttpExchange) -> Unit) {
        try { handler(exchange) } finally { exchange.close() }
    }

    private fun manifest(exchange: HttpExchange) {
        val manifest = File(folder, "manifest.json")
        if (!manifest.isFile) return exchange.sendResponseHeaders(204, -1)
        val body = canonical(JSONObject(manifest.readText()))
        val key = File(folder, "signing-key.der")
        val text = if (!key.isFile) body else {
            val signer = Signature.getInstance("Ed25519")
            signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(key.readBytes())))
            signer.update(body.toByteArray())
            val signature = Base64.getEncoder().encodeToString(signer.sign())
            body.dropLast(1) + ",\"signature\":{\"algorithm\":\"ed25519\",\"signature\":\"$signature\"}}"
        }
        send(exchange, text.toByteArray(), "application/json")
    }

    private fun file(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/files/")
        val file = File(folder, "files/$name")
        if (name.contains("..") || !file.isFile) return exchange.sendResponseHeaders(404, -1)
        send(exchange, file.readBytes(), "application/octet-stream")
    }

    private fun send(exchange: HttpExchange, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { "${quote(it)}:${canonical(value.get(it))}" }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> quote(value)
        else -> value.toString()
    }

    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append(String.format("\\u%04x", c.code))
            else -> append(c)
        }
        append('"')
    }
}

/** Runs the stand-in on its own: UpdateServer <folder> <port>. */
fun main(args: Array<String>) {
    val server = UpdateServer(File(args[0]), args[1].toInt()).start()
    println("update server on ${server.url} serving ${args[0]}")
}
