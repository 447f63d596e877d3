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

    /**
     * A separate stand-in started with [options] (e.g. "--admin", email) on a free port, which the
     * app is then pointed at; it ends with the test JVM.
     */
    @Synchronized
    fun start(vararg options: String): String {
        val own = java.net.ServerSocket(0).use { it.localPort }
        val url = "http://127.0.0.1:$own/"
        val process = ProcessBuilder(listOf("node", "stubs/server/server.js", own.toString()) + options)
            .redirectErrorStream(true)
            .redirectOutput(File("target/standin-$own.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            if (listening(own)) return url.also { System.setProperty("famsafe.api.base", it) }
            Thread.sleep(100)
        }
        error("server stand-in did not start; see target/standin-$own.log")
    }

    private fun listening(port: Int = this.port) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
}
