package com.melrelia.messagingapp

import java.io.File
import java.net.Socket

/**
 * Starts the server stand-in (stubs/server) once per test JVM and points the app at it through
 * the system property that AppConfig.BASE_URL reads.
 */
object StandIn {
    private val port = System.getProperty("standin.port", "8787").toInt()
    val baseUrl = "http://127.0.0.1:$port/"

    @Synchronized
    fun start(): String {
        System.setProperty("famsafe.api.base", baseUrl)
        if (listening()) return baseUrl
        val process = ProcessBuilder("node", "stubs/server/server.js", port.toString())
            .redirectErrorStream(true)
            .redirectOutput(File("target/standin.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            if (listening()) return baseUrl
            Thread.sleep(100)
        }
        error("server stand-in did not start; see target/standin.log")
    }

    private fun listening() = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
}
