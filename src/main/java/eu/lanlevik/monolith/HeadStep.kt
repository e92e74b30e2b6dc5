package eu.lanlevik.monolith

/** One step of the route strip, numbered from 1. */
data class HeadStep(val number: Int, val mark: StepMark, val title: Bilingual)
