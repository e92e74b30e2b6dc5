/*
 * One language's audio clip of a tour stop or event, as the tour server lists it.
 */
package eu.lanlevik.monolith

/** Клип одного языка: двухбуквенный код и абсолютный адрес http(s). */
class TourClip(val lang: String, val url: String)
