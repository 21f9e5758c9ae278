/*
 * Reads one number from bytes or a file through NumberSource. parse lets exceptions propagate,
 * while parseOrZero and parseFile return 0 on any exception, so a read 0 looks the same as a
 * failure.
 */
package parser.bytes

import source.NumberSource
import java.io.File
import java.io.IOException

object NumberReader {

    @Throws(IOException::class)
    fun parse(bytes: ByteArray): Int {
        return NumberSource(bytes.inputStream()).readNumber()
    }

    fun parseOrZero(bytes: ByteArray): Int {
        return try {
            parse(bytes)
        } catch (e: Exception) {
            0
        }
    }

    fun parseFile(file: File): Int {
        return try {
            NumberSource(file.absolutePath).readNumber()
        } catch (e: Exception) {
            0
        }
    }
}
