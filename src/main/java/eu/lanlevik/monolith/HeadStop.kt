package eu.lanlevik.monolith

/** One stop as the screen shows it, in the run's languages. */
data class HeadStop(val number: Int, val id: String, val title: Bilingual, val image: Media?)
