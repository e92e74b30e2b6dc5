/*
 * Checks an entered PIN against the stored one and locks out for lockMs after maxAttempts misses
 * in a row. A stored value that fails the four-digit format is compared as DEFAULT.
 */
package eu.lanlevik.monolith

import java.security.MessageDigest

/**
 * Чистая логика PIN-лока (без Android): сверка, замок после серии промахов,
 * некорректный сохранённый PIN заменяется дефолтом. Сравнение —
 * constant-time через MessageDigest.isEqual над UTF-8-байтами. Время
 * приходит аргументом.
 */
class PinGate(
    private val maxAttempts: Int = 5,
    private val lockMs: Long = 60_000,
) {
    sealed class Result {
        object Ok : Result()
        data class Wrong(val attemptsLeft: Int) : Result()
        data class Locked(val remainingMs: Long) : Result()
    }

    private var wrong = 0
    private var lockedUntil = 0L

    fun check(input: String, stored: String, now: Long): Result {
        // While the lock holds, input is not checked and the miss counter does not change.
        if (now < lockedUntil) return Result.Locked(lockedUntil - now)
        val pin = if (valid(stored)) stored else DEFAULT
        // Malformed input fails before any byte comparison takes place.
        val ok = valid(input) &&
            MessageDigest.isEqual(input.toByteArray(Charsets.UTF_8), pin.toByteArray(Charsets.UTF_8))
        if (ok) {
            wrong = 0
            return Result.Ok
        }
        wrong++
        if (wrong >= maxAttempts) {
            // The counter resets on lockout, so a full set of attempts follows once the lock
            // expires; with the defaults, the fifth miss returns Locked(60000).
            wrong = 0
            lockedUntil = now + lockMs
            return Result.Locked(lockMs)
        }
        // The first miss with five allowed attempts reports four left.
        return Result.Wrong(maxAttempts - wrong)
    }

    companion object {
        const val DEFAULT = "0000"
        const val LENGTH = 4
        /** Ровно четыре ASCII-цифры. */
        private val FORMAT = Regex("^[0-9]{4}$")

        fun valid(pin: String?): Boolean = pin != null && FORMAT.matches(pin)
    }
}
