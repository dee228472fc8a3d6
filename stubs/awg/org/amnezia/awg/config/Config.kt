// Stand-in for the tunnel library's Config: parses wg-quick text, the [Interface] section with the
// AWG fields (Jc, Jmin, Jmax, S1, S2, H1-H4) and each [Peer], and refuses a bad line or a missing key.
package org.amnezia.awg.config

import java.io.InputStream
import org.amnezia.awg.crypto.Key

class Config private constructor(
    val interfaceFields: Map<String, String>,
    val peers: List<Map<String, String>>,
) {
    companion object {
        private val INTERFACE_KEYS = setOf(
            "PrivateKey", "Address", "DNS", "MTU", "ListenPort",
            "Jc", "Jmin", "Jmax", "S1", "S2", "H1", "H2", "H3", "H4",
        )
        private val PEER_KEYS = setOf("PublicKey", "PresharedKey", "Endpoint", "AllowedIPs", "PersistentKeepalive")
        private val NUMBERS = setOf(
            "MTU", "ListenPort", "Jc", "Jmin", "Jmax", "S1", "S2", "H1", "H2", "H3", "H4", "PersistentKeepalive",
        )

        /**
         * This stub reports errors as IllegalArgumentException from require, whereas the library's
         * Config.parse throws BadConfigException. It also keeps each value as raw text, checking
         * only that numeric keys parse as Long and that the keys are 32-byte base64, with no check
         * of addresses or endpoints.
         */
        fun parse(stream: InputStream): Config {
            var interfaceFields: MutableMap<String, String>? = null
            val peers = mutableListOf<MutableMap<String, String>>()
            var section: MutableMap<String, String>? = null
            var keys = emptySet<String>()
            stream.bufferedReader(Charsets.UTF_8).readLines().forEachIndexed { index, raw ->
                val line = raw.substringBefore('#').trim()
                when {
                    line.isEmpty() -> Unit
                    line == "[Interface]" -> {
                        require(interfaceFields == null) { "Line ${index + 1}: a second [Interface]" }
                        section = linkedMapOf<String, String>().also { interfaceFields = it }
                        keys = INTERFACE_KEYS
                    }
                    line == "[Peer]" -> {
                        section = linkedMapOf<String, String>().also { peers.add(it) }
                        keys = PEER_KEYS
                    }
                    else -> {
                        val key = line.substringBefore('=', "").trim()
                        val value = line.substringAfter('=', "").trim()
                        val current = section
                        require(current != null && key in keys && value.isNotEmpty()) { "Line ${index + 1}: bad line \"$raw\"" }
                        require(key !in NUMBERS || value.toLongOrNull() != null) { "Line ${index + 1}: $key is not a number" }
                        current[key] = value
                    }
                }
            }
            val fields = requireNotNull(interfaceFields) { "No [Interface] section" }
            Key.fromBase64(requireNotNull(fields["PrivateKey"]) { "[Interface] has no PrivateKey" })
            requireNotNull(fields["Address"]) { "[Interface] has no Address" }
            peers.forEach { Key.fromBase64(requireNotNull(it["PublicKey"]) { "[Peer] has no PublicKey" }) }
            return Config(fields, peers)
        }
    }
}
