// Stand-in for the tunnel library's Key: a 32-byte Curve25519 key, read from and written as base64.
package org.amnezia.awg.crypto

import java.util.Base64

class Key internal constructor(internal val bytes: ByteArray) {
    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    companion object {
        // Throws IllegalArgumentException, where the library's fromBase64 throws
        // KeyFormatException.
        fun fromBase64(text: String): Key {
            val bytes = runCatching { Base64.getDecoder().decode(text) }
                .getOrElse { throw IllegalArgumentException("Key is not base64", it) }
            require(bytes.size == 32) { "Key must be 32 bytes, not ${bytes.size}" }
            return Key(bytes)
        }
    }
}
