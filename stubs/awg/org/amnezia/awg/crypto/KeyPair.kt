// Stand-in for the tunnel library's KeyPair: a new or given X25519 private key and its public key,
// computed with BouncyCastle.
package org.amnezia.awg.crypto

import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519

class KeyPair(val privateKey: Key) {
    constructor() : this(Key(ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(SecureRandom(), it) }))

    val publicKey: Key = Key(ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(privateKey.bytes, 0, it, 0) })
}
