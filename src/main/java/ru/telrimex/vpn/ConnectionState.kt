/*
 * Lists the five connection states as a plain enum with no data or behaviour.
 */
package ru.telrimex.vpn

enum class ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Blocked,
    Error,
}
