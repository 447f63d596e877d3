package com.melrelia.messagingapp

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * Starts the server stand-in (stubs/server) once per test JVM and points the app at it through
 * the system property that AppConfig.BASE_URL reads.
 */
object StandIn {
    private val port = System.getProperty("standin.port", "8787").toInt()
    val baseUrl = "http://127.0.0.1:$port/"

    /** An account registered with this email on the shared stand-in gets the admin role. */
    const val ADMIN = "admin@standin.test"

    @Synchronized
    fun start(): String {
        System.setProperty("famsafe.api.base", baseUrl)
        if (!listening(port)) launch(port, "target/standin.log", "--admin", ADMIN)
        return baseUrl
    }

    /**
     * A separate stand-in started with [options] (e.g. "--access-ttl", seconds) on a free port, which
     * the app is then pointed at; it ends with the test JVM.
     */
    @Synchronized
    fun start(vararg options: String): String {
        val own = ServerSocket(0).use { it.localPort }
        launch(own, "target/standin-$own.log", *options)
        return "http://127.0.0.1:$own/".also { System.setProperty("famsafe.api.base", it) }
    }

    private fun launch(port: Int, log: String, vararg options: String) {
        val process = ProcessBuilder(listOf("node", "stubs/server/server.js", port.toString()) + options)
            .redirectErrorStream(true)
            .redirectOutput(File(log))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            if (listening(port)) return
            Thread.sleep(100)
        }
        error("server stand-in did not start; see $log")
    }

    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
}
