/*
 * Picks one action for a main-screen swap by priority: a retry for a first active swap, then an
 * open panel, then a hold. waitForTouch is called only when first and active are both true.
 */
package eu.lanlevik.monolith

/**
 * Решение, что делать при подмене основного экрана: повторить, отложить до
 * закрытия панели, отложить до снятия удержания или подменить сразу.
 */
object MainSwap {

    enum class Do { SWAP, RETRY, AFTER_PANEL, AFTER_LIFT }

    fun decide(
        first: Boolean,
        active: Boolean,
        held: Boolean,
        panelOpen: Boolean,
        tries: RaiseTries,
    ): Do = when {
        first && active && tries.waitForTouch() -> Do.RETRY
        panelOpen -> Do.AFTER_PANEL
        held -> Do.AFTER_LIFT
        else -> Do.SWAP
    }
}
