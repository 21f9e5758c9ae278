/*
 * Checks that NumberReader reads a four-byte big-endian int from a byte array and from a file, how
 * each entry point treats short or missing input, and that DirectExecutor runs tasks on the
 * calling thread.
 */
package parser.bytes

import concurrent.DirectExecutor
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

/** A number from bytes or a file, and the executor that runs on the caller's thread. */
class NumberReaderTest {

    @Test
    fun readsANumberFromBytesAndFromAFile() {
        // The bytes 0,0,1,2 read big-endian give 1*256 + 2 = 258.
        assertEquals(258, NumberReader.parse(byteArrayOf(0, 0, 1, 2)))
        val file = File.createTempFile("number", ".bin").apply { deleteOnExit() }
        // DataOutputStream.writeInt writes big-endian, which matches what parseFile reads.
        DataOutputStream(file.outputStream()).use { it.writeInt(-42) }
        assertEquals(-42, NumberReader.parseFile(file))
    }

    @Test
    fun shortInputAndAMissingFileGiveZero() {
        // parse throws on fewer than four bytes, while parseOrZero and parseFile turn that failure
        // into 0.
        assertThrows(EOFException::class.java) { NumberReader.parse(byteArrayOf(1)) }
        assertEquals(0, NumberReader.parseOrZero(byteArrayOf(1)))
        assertEquals(0, NumberReader.parseFile(File("/nonexistent/number.bin")))
    }

    @Test
    fun directExecutorRunsTheTaskOnTheCallingThread() {
        var ranOn: Thread? = null
        DirectExecutor.INSTANCE.execute { ranOn = Thread.currentThread() }
        assertSame(Thread.currentThread(), ranOn)
    }
}
