package ru.telrimex.vpn

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * A server's rejection keeps its own detail text; an unreachable server gets one plain sentence.
 */
internal fun friendlyError(error: Throwable): String = when (error) {
    is UnknownHostException, is ConnectException, is SocketTimeoutException ->
        "Нет связи с сервером Telrimex. Проверьте интернет и попробуйте ещё раз."
    else -> error.message?.takeIf { it.isNotBlank() } ?: "Что-то пошло не так. Попробуйте ещё раз."
}
