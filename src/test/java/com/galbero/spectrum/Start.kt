/*
 * Runs an interactive session until standard input ends. A daemon thread queues each input line
 * and finally END. The main loop takes at most one line per round, dispatches it through
 * callFromPage, idles 10 ms and prints the pushes it has not printed yet.
 */
package com.galbero.spectrum

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The start (README): MainActivity under Robolectric until standard input ends. Each line "<handler> <data>"
 * goes to the web view as the page sends it; the answer, and all that native sends to the page, are printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = App()
        println("web view loads ${shadowOf(app.webView).lastLoadedUrl}")
        println("web server on http://localhost:9897/; type <handler> <data>, end with end of input")
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach { lines.put(it) }
            lines.put(END)
        }
        var printed = 0
        var ending = 0
        // After END, ending counts rounds, so the loop runs 299 rounds including END's, each at
        // least 10 ms; late answers and pushes still print.
        while (ending < 300) {
            val line = lines.poll(10, TimeUnit.MILLISECONDS)
            if (line == END) {
                ending = 1
            } else if (!line.isNullOrBlank()) {
                val handler = line.trim().substringBefore(' ')
                // A line without a space, such as getNetworkAddress, sends null data.
                val data = line.trim().substringAfter(' ', "").ifEmpty { null }
                app.webView.callFromPage(handler, data) { println("answer $handler: $it") }
            }
            app.idle(10)
            if (ending > 0) ending++
            val pushes = app.pushes()
            pushes.drop(printed).forEach { println("bridge: $it") }
            printed = pushes.size
        }
        app.close()
    }

    companion object {
        private const val END = "\u0000end"
    }
}
