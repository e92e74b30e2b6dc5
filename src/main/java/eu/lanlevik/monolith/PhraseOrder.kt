/*
 * Cycles through a list of phrase ids and restarts from the first whenever sync gets a list that
 * differs in content or order.
 */
package eu.lanlevik.monolith

/**
 * Ротация фраз по кругу: начинаем сначала, когда сменился состав фраз.
 * Чистая логика — Android не нужен.
 */
class PhraseOrder {
    private var ids: List<String> = emptyList()
    private var next = 0

    fun sync(current: List<String>) {
        if (current != ids) {
            ids = current
            next = 0
        }
    }

    /** Следующую по кругу или null, если фраз нет. */
    fun take(): String? {
        if (ids.isEmpty()) return null
        val id = ids[next % ids.size]
        // Taking the remainder keeps next inside the list, so the counter never grows without
        // bound.
        next = (next + 1) % ids.size
        return id
    }
}
