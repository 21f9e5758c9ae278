package crypto

/** The key a request body is encrypted with; the default key means the body goes in plain JSON. */
class EncryptionKey(val key: String, val version: String) {
    companion object {
        fun defaultKey() = EncryptionKey("", "")
    }
}
