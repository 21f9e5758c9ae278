package source

import java.io.DataInputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/** Reads a 4-byte big-endian integer, as DataOutputStream.writeInt writes it, from a stream or a file. */
class NumberSource(private val stream: InputStream) {

    constructor(path: String) : this(FileInputStream(path))

    @Throws(IOException::class)
    fun readNumber(): Int = DataInputStream(stream).use { it.readInt() }
}
