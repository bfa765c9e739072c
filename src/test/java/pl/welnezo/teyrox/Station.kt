package pl.welnezo.teyrox

import java.io.File
import java.io.IOException
import java.net.Socket

/**
 * Starts the station's stand-in, stubs/StationStub.java, once per run unless one already answers
 * on 127.0.0.1:443, and stops the one it started when the JVM ends. The tests give it a copy of
 * stubs/data in target/station that they may change; the launcher gives it stubs/data. The tests
 * need a stand-in of their own: stop one started by hand before they run.
 */
object Station {
    val data = File("target/station")
    private var process: Process? = null

    /** Each call gives the tests' copy of the data afresh. */
    fun start(dataDir: File = data) {
        if (dataDir == data) {
            data.deleteRecursively()
            File("stubs/data").copyRecursively(data)
        }
        if (answers()) return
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

    /** Rewrites one of the tests' data files, e.g. "panel/dane/radio.json". */
    fun change(file: String, transform: (String) -> String) {
        File(data, file).run { writeText(transform(readText())) }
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
