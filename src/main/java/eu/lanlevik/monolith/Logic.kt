/*
 * Pure decision helpers with no shared state: a retry delay schedule, whether a charging stop must
 * be sent, how a home-command reply becomes the displayed line, and hex encoding. homeBusyLine
 * uses the same busy tail that saysHomeBusy detects.
 */
package eu.lanlevik.monolith

import kotlin.math.min

/**
 * Задержка перед следующей попыткой (мс) по числу подряд сбоев. `0` сбоев — без
 * задержки (`0`); задержка берётся из [steps] с потолком в последнюю ступень, пустое
 * расписание — `0`; `failures ≥ giveUpAfter` — в отбой (`null`).
 */
fun backoffMs(failures: Int, steps: LongArray, giveUpAfter: Int = Int.MAX_VALUE): Long? =
    when {
        // Checked first, so zero failures gives 0 even when giveUpAfter is 0.
        failures <= 0 -> 0L
        failures >= giveUpAfter -> null
        // Example with steps [1000, 5000]: 1 failure gives 1000, 2 gives 5000, and 7 is capped to
        // the last step and also gives 5000.
        steps.isEmpty() -> 0L
        else -> steps[min(failures, steps.size) - 1]
    }

/**
 * Нужно ли слать стоп зарядке: если не известно, что она остановлена
 * (`lastRunning != false`, в том числе `null`), если старт ещё в пути или стоп удерживается.
 */
fun chargeNeedsStop(lastRunning: Boolean?, startInFlight: Boolean, stopHeld: Boolean): Boolean =
    lastRunning != false || startInFlight || stopHeld

private const val SERVER_HOME_BUSY =
    ". Робот ещё стоит у точки (Keenon: занят). Нажмите «Домой» ещё раз примерно через полминуты."

/**
 * Содержит ли ответ сервера хвост «робот ещё занят» на команду «домой».
 */
fun saysHomeBusy(message: String): Boolean =
    message.contains(SERVER_HOME_BUSY)

/**
 * Итоговая строка по исходу «домой».
 *
 * - [message] — текст ответа;
 * - [error] — текст сбоя или null/пусто, если ошибки не было;
 * - [busyText] — подставляется, если ошибки нет, а ответ пуст или состоит из
 *   известной головы сервера с хвостом «занят»;
 * - [cancelFailedText] — дописывается новой строкой, если [cancelFailed].
 */
fun homeBusyLine(message: String, error: String?, busyText: String, cancelFailedText: String, cancelFailed: Boolean): String {
    // Ошибка считается своей, только если её текста ещё нет в ответе.
    val e = error?.takeIf { it.isNotEmpty() }
    // An error already quoted in the message is not appended and does not block the busy text.
    val ownError = e != null && !message.contains(e)
    val home = when {
        // Example: 'Тур не идёт' plus the busy tail becomes busyText, while any other head keeps
        // the server's own wording.
        !ownError && (
            message.isEmpty() ||
                message.endsWith(SERVER_HOME_BUSY) && message.removeSuffix(SERVER_HOME_BUSY) in SERVER_PLAIN_HEADS
            ) -> busyText
        // Example: message 'Timeout' with error 'closed' gives 'Timeout — closed'.
        ownError -> "$message — $e"
        else -> message
    }
    return if (cancelFailed) "$home\n$cancelFailedText" else home
}

// Головы сообщений сервера, после которых хвост «занят» заменяется на [busyText].
private val SERVER_PLAIN_HEADS = setOf(
    "Тур остановлен оператором",
    "Тур не идёт",
    "Тур: прежняя задача робота уже была завершена",
    "Тур: задача, которую робот ещё мог выполнять, отменена",
)

fun ByteArray.toHex(): String {
    val sb = StringBuilder(size * 2)
    for (b in this) {
        // Infix and and ushr group left to right, so the byte is masked to 0..255 before the
        // shift. Byte -1 gives 'ff'.
        sb.append(HEX[b.toInt() and 0xFF ushr 4])
        sb.append(HEX[b.toInt() and 0xF])
    }
    return sb.toString()
}

private val HEX = "0123456789abcdef".toCharArray()
