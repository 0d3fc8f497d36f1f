package com.obmetia.pickupcode.android

import com.google.gson.JsonObject
import com.obmetia.pickupcode.android.data.network.NetworkConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI

/**
 * Starts stubs/backend/server.py once per JVM on the port of the pickupcode.baseUrl setting (set by
 * app/pom.xml for every test), so the app's own calls reach it and never an address in NetworkConfig.
 */
object StubServer {
    /**
     * Read once when the object is first used; a run without the property fails on its first use.
     */
    val baseUrl: String = System.getProperty(NetworkConfig.BASE_URL_PROPERTY)
        ?: error("pickupcode.baseUrl is not set")
    private val port = URI(baseUrl).port

    @Synchronized
    fun ensureStarted() {
        // Any listener on the port counts, including a server left running by another JVM, so no
        // second one is started.
        if (listening()) return
        // The relative path depends on the working directory, which can be the module or the
        // repository root.
        val script = listOf("../stubs/backend/server.py", "stubs/backend/server.py").map(::File).first { it.exists() }
        // stderr is discarded, but stdout is kept for the readiness line read below.
        val process = ProcessBuilder("python3", script.path, "--port", port.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // The server stops when the JVM exits, not when this test ends.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the server prints its first line. If the process dies first, readLine
        // returns null and the check fails.
        val first = process.inputStream.bufferedReader().readLine()
        check(first == "LISTENING $port") { "stub server did not start: $first" }
    }

    /** Lets the promotion's grant (7 days of Pro for a first post link) apply to [userId]; the stub grants none by itself. */
    fun allowActivityGrant(userId: String) {
        val connection = URI("$baseUrl/test/activity-grant").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write(JsonObject().apply { addProperty("userId", userId) }.toString().toByteArray()) }
        check(connection.responseCode == 200) { "stub server did not mark $userId: ${connection.responseCode}" }
        connection.disconnect()
    }

    /**
     * Only tries to connect; any connection failure means nothing is listening yet.
     */
    private fun listening(): Boolean = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
}
