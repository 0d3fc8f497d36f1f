package com.obmetia.pickupcode.android

import com.obmetia.pickupcode.android.data.network.NetworkConfig
import java.io.File

/**
 * The stand-in server (stubs/backend/server.py) on a loopback port, started once per test JVM on
 * first use and stopped when the JVM exits. Starting it points the app at it through
 * [NetworkConfig.BASE_URL_PROPERTY]: call [start] before anything touches NetworkClient/ApiManager.
 */
object StubServer {
    val baseUrl: String by lazy {
        val script = File("../stubs/backend/server.py").takeIf { it.exists() } ?: File("stubs/backend/server.py")
        val process = ProcessBuilder("python3", script.path, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine()
        check(line?.startsWith("LISTENING ") == true) { "stub server did not start: $line" }
        "http://127.0.0.1:${line!!.removePrefix("LISTENING ").trim()}".also {
            System.setProperty(NetworkConfig.BASE_URL_PROPERTY, it)
        }
    }

    /** Starts the server if needed and returns its base URL. */
    fun start(): String = baseUrl
}
