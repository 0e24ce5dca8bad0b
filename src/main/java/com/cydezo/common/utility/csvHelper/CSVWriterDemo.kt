/*
 * Turns rows of nullable strings into lines joined by the separator and writes each one, ending in
 * a newline, to the wrapped FileWriter. writeAll only loops over writeNext, and close and flush
 * pass straight through to the writer.
 */
package com.cydezo.common.utility.csvHelper

import java.io.FileWriter
import java.io.IOException

/**
 * Writes rows of values as separator-delimited lines, quoting values that contain special
 * characters.
 */
class CSVWriterDemo(private val writer: FileWriter) {
    private var separator: String? = ";"

    @Throws(IOException::class)
    fun writeAll(allLines: List<Array<out String?>>) {
        for (line in allLines) {
            writeNext(line)
        }
    }

    @Throws(IOException::class)
    fun writeNext(nextLine: Array<out String?>) {
        val sb = StringBuilder()
        var i = 0
        val n = nextLine.size
        while (i < n) {
            if (i != 0) {
                sb.append(separator)
            }
            val nextElement: String? = nextLine[i]
            // A null value still gets its separator, so it shows up as an empty field: [a, null,
            // b] writes a;;b.
            if (nextElement == null) {
                i++
                continue
            }
            // Values holding a quote, comma, line break or the separator are wrapped in quotes
            // with inner quotes doubled, so say "hi" is written as "say ""hi""".
            if (stringContainsSpecialCharacters(nextElement)) {
                sb.append('"').append(escapeSpecialCharacters(nextElement)).append('"')
            } else {
                sb.append(nextElement)
            }
            i++
        }
        sb.append("\n")
        writer.write(sb.toString())
    }

    private fun stringContainsSpecialCharacters(line: String): Boolean {
        return line.indexOf('"') != -1 || line.indexOf(',') != -1 || line.contains(
            "\n"
        ) || line.contains("\r") || (!separator.isNullOrEmpty() && line.contains(separator!!))
    }

    private fun escapeSpecialCharacters(input: String): String {
        return input.replace("\"", "\"\"")
    }

    @Throws(IOException::class)
    fun close() {
        writer.close()
    }

    @Throws(IOException::class)
    fun flush() {
        writer.flush()
    }
}
