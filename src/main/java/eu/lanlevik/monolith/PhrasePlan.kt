/*
 * Holds the pure scheduling rules for spoken phrases while the tour is driving. gapS clamps the
 * configured gap. driving requires a running tour, a driving state and a status no older than
 * FRESH_MS. decide combines these gates with the first-phrase delay and the gap between phrases,
 * and cutReason turns the state into a short explanation.
 */
package eu.lanlevik.monolith

/**
 * Чистая часть автоплана фраз (без Android): гейт движения, решение о
 * следующей фразе и читаемая причина отказа.
 */
object PhrasePlan {

    /** Пауза между фразами по умолчанию, с. */
    const val DEFAULT_GAP_S = 20
    const val MIN_GAP_S = 5
    const val MAX_GAP_S = 600
    /** Задержка первой фразы после начала движения. */
    const val FIRST_DELAY_MS = 4000L
    const val FRESH_MS = 10_000L           // статус старше этого не считается свежим

    /** Состояния тура, в которых робот едет. */
    val DRIVING_STATES = setOf("starting", "to_stop", "returning")

    /**
     * Null falls back to 20 s; for example, 2 becomes 5 and 1000 becomes 600.
     */
    fun gapS(raw: Int?): Int = (raw ?: DEFAULT_GAP_S).coerceIn(MIN_GAP_S, MAX_GAP_S)

    /**
     * A negative status age also fails the range check.
     */
    fun driving(running: Boolean, state: String, statusAgeMs: Long): Boolean =
        running && state in DRIVING_STATES && statusAgeMs in 0..FRESH_MS

    sealed class Decision {
        data class Wait(val ms: Long) : Decision()
        object Now : Decision()
        /** Не тот момент. */
        object NotNow : Decision()
    }

    /**
     * Итог: сколько ждать перед фразой (первая — через FIRST_DELAY_MS после
     * начала движения, остальные — через gapMs после конца предыдущей).
     */
    fun decide(
        running: Boolean, state: String, statusAgeMs: Long,
        announcementBusy: Boolean, allowed: Boolean, hasPhrases: Boolean,
        sinceDrivingMs: Long, sincePhraseEndMs: Long?, gapMs: Long,
    ): Decision {
        if (!hasPhrases || !allowed || announcementBusy || !driving(running, state, statusAgeMs))
            return Decision.NotNow
        val last = sincePhraseEndMs
        // The longer wait wins: driving for 1000 ms, with the last phrase ended 15000 ms ago and a
        // 20000 ms gap, gives max(3000, 5000) = 5000; with no earlier phrase only the first delay
        // counts.
        val waitMs = maxOf(
            FIRST_DELAY_MS - sinceDrivingMs,
            if (last == null) 0L else gapMs - last,
        )
        return if (waitMs <= 0) Decision.Now else Decision.Wait(waitMs)
    }

    /** Короткая причина, почему фразы сейчас не идут (null — робот едет). */
    fun cutReason(running: Boolean, state: String): String? = when {
        !running -> "тур не идёт"
        state in DRIVING_STATES -> null
        state == "at_stop" -> "робот у остановки"
        state == "pausing" -> "пауза между кругами"
        state == "stopping" -> "тур останавливается"
        state == "offline" -> "робот пропал из сети"
        else -> "состояние тура «$state»"
    }
}
