package eu.lanlevik.monolith

/**
 * Фразы посетителю на его языках: до двух разных переводов из таблицы.
 */
object ShopperWords {

    /** Ключ таблицы, если ни один язык из списка не найден. */
    const val FALLBACK = ""

    val WELCOME = mapOf(
        "ru" to "Добро пожаловать!",
        "de" to "Herzlich willkommen!",
        "en" to "Welcome!",
        "pl" to "Serdecznie witamy!",
        "uk" to "Ласкаво просимо!",
    )

    val TODAY = mapOf(
        "ru" to "Сегодня пробуем",
        "de" to "Heute zum Probieren",
        "en" to "Today's tasting",
        "pl" to "Dziś degustacja",
        "uk" to "Сьогодні куштуємо",
    )

    val NEXT = mapOf(
        "ru" to "Следующая остановка",
        "de" to "Nächster Halt",
        "en" to "Next stop",
        "pl" to "Następny przystanek",
        "uk" to "Наступна зупинка",
    )

    val TASTE = mapOf(
        "ru" to "Возьмите пробу!",
        "de" to "Bitte probieren Sie!",
        "en" to "Please have a taste!",
        "pl" to "Proszę spróbować!",
        "uk" to "Скуштуйте, будь ласка!",
    )

    val STOP = mapOf("ru" to "", "de" to "STOPP", "en" to "STOP", "pl" to "STOP", "uk" to "")

    /** Первые два разных перевода в порядке языков из списка; пустая строка — перевода нет. */
    fun pick(table: Map<String, String>, langs: List<String>): Bilingual {
        val found = langs.mapNotNull { table[it]?.ifEmpty { null } }.distinct().take(2)
        if (found.isEmpty()) {
            val anyFallback = table[FALLBACK] ?: table.values.first()
            return Bilingual(anyFallback, null)
        }
        return Bilingual(found[0], found.getOrNull(1))
    }
}
