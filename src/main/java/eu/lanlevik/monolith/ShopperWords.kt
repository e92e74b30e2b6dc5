package eu.lanlevik.monolith

/**
 * Фразы посетителю на его языках: до двух разных переводов из таблицы.
 */
object ShopperWords {

    /** Ключ таблицы, если ни один язык из списка не найден. */
    const val FALLBACK = ""

    val WELCOME = mapOf(
        "" to "Добро пожаловать!",
        "" to "Herzlich willkommen!",
        "" to "Welcome!",
        "" to "Serdecznie witamy!",
        "" to "Ласкаво просимо!",
    )

    val TODAY = mapOf(
        "" to "Сегодня пробуем",
        "" to "Heute zum Probieren",
        "" to "Today's tasting",
        "" to "Dziś degustacja",
        "" to "Сьогодні куштуємо",
    )

    val NEXT = mapOf(
        "" to "Следующая остановка",
        "" to "Nächster Halt",
        "" to "Next stop",
        "" to "Następny przystanek",
        "" to "Наступна зупинка",
    )

    val TASTE = mapOf(
        "" to "Возьмите пробу!",
        "" to "Bitte probieren Sie!",
        "" to "Please have a taste!",
        "" to "Proszę spróbować!",
        "" to "Скуштуйте, будь ласка!",
    )

    val STOP = mapOf("" to "", "" to "STOPP", "" to "STOP", "" to "STOP", "" to "")

    /** Первые два разных перевода в порядке языков из списка. */
    fun pick(table: Map<String, String>, langs: List<String>): Bilingual {
        val found = langs.mapNotNull { table[it] }.distinct().take(2)
        if (found.isEmpty()) {
            val anyFallback = table[FALLBACK] ?: table.values.first()
            return Bilingual(anyFallback, null)
        }
        return Bilingual(found[0], found.getOrNull(1))
    }
}
