package eu.lanlevik.monolith

/** Пометка шага: сделан / сейчас / впереди. */
enum class StepMark { DONE, NOW, LATER }
