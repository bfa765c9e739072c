package pl.welnezo.teyrox

import java.io.File
import java.io.IOException
import java.net.Socket

/**
 * Starts the station's stand-in, stubs/StationStub.java, once per run unless one already answers
 * on 127.0.0.1:443, and stops the one it started when the JVM ends. The tests give it a copy of
 * stubs/data in target/station that they may change; the launcher gives it stubs/data.
 */
object Station {
    val data = File("target/station")
    private var process: Process? = null

    fun start(dataDir: File = data) {
        if (answers()) return
        if (dataDir == data) {
            data.deleteRecursively()
            File("stubs/data").copyRecursively(data)
        }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val started = ProcessBuilder(java, "stubs/StationStub.java", dataDir.path).inheritIO().start()
        process = started
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        waitFor { answers() }
    }

    /** Stops the stand-in that this run started, so that the station can't be reached. */
    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
        waitFor { !answers() }
    }

    /** The greetings that the stand-in took, a line each. */
    fun greetings(): List<String> = File(data, "greetings.log").takeIf { it.exists() }?.readLines() ?: emptyList()

    private fun answers() = try {
        Socket("127.0.0.1", 443).close()
        true
    } catch (e: IOException) {
        false
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "the station's stand-in did not start or stop" }
            Thread.sleep(100)
        }
    }
}
