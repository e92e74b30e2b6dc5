/*
 * Turns a manifest, an arrived stop, a tour status and the run's language pick into one HeadModel
 * for the head's screen. decide first fixes the languages and the mode. It then numbers every
 * manifest route stop, and only outside IDLE finds a current position in the tour route to fill
 * the stop card and a window of route steps. Route positions come from the status's stops when it
 * lists any, else from the manifest route. Every title and text uses the same language list, so
 * all of them share one language order.
 */
package eu.lanlevik.monolith

import kotlin.math.min

/**
 * Decides what the head's screen shows: the route at reception (head idle,
 * nobody arrived), the upcoming stop and route steps while the tour drives,
 * and the arrived stop card (image + texts) while the head waits at a stop.
 * Texts are picked in at most two languages.
 */
object HeadScreen {

  /** At most two languages at once. */
  const val MAX_LANGUAGES = 2

  /** Stop steps shown at once. */
  const val STEP_WINDOW = 3

  /** Languages used when the manifest lists none. */
  val DEFAULT_LANGUAGES: List<String> = listOf("ru", "de")

  // Tour states in which the screen shows the driving surface.
  private val DRIVING_STATES = setOf("starting", "to_stop", "returning", "at_stop")

  /**
   * A tour route position: its id, the manifest stop when the manifest knows that id, and the text
   * used as title when stop is null.
   */
  private class RouteEntry(val id: String, val stop: Stop?, val fallback: String)

  /**
   * The languages to render, in priority order, at most [MAX_LANGUAGES]: this
   * run's pick first (only those the manifest lists), then the manifest's
   * ordered list. A null [m] or one without languages uses [DEFAULT_LANGUAGES].
   */
  fun languages(m: Manifest?, run: List<String>): List<String> {
    val listed = m?.languages ?: DEFAULT_LANGUAGES
    val picked = run.filter { it in listed }.distinct()
    val rest = listed.filterNot { it in picked }.distinct()
    // Example: manifest ["de","en","fr"] and run ["fr","xx","fr"] give picked ["fr"] and rest
    // ["de","en"], so the result is ["fr","de"].
    return (picked + rest).take(MAX_LANGUAGES)
  }

  /** Which surface to draw for the current snapshot, priority order. */
  fun mode(m: Manifest?, arrived: Stop?, st: TourStatus?): HeadMode = when {
    // An arrived stop the manifest does not know is ignored, so the status checks decide instead.
    arrived != null && m?.stop(arrived.id) != null -> HeadMode.AT_STOP
    st != null && st.running && st.state in DRIVING_STATES -> HeadMode.DRIVING
    else -> HeadMode.IDLE
  }

  /** The whole screen, decided. */
  fun decide(
    m: Manifest?,
    arrived: Stop?,
    st: TourStatus?,
    run: List<String>,
    appName: String,
  ): HeadModel {
    val languages = languages(m, run)
    val mode = mode(m, arrived, st)
    // The stop list always holds the whole manifest route, numbered from 1, in every mode.
    val route = m?.route?.stops.orEmpty()
    val stops = route.mapIndexed { i, s ->
      HeadStop(i + 1, s.id, title(s, s.title, languages), image(m, s))
    }

    var arrivedCard: HeadStop? = null
    var arrivedTexts: List<HeadText> = emptyList()
    var steps: List<HeadStep> = emptyList()
    var earlier = false
    var later = false

    if (mode != HeadMode.IDLE) {
      val tour = tourRoute(m, st)
      // Can become -1 in AT_STOP when the stop is not in the tour route, which leaves steps empty.
      var currentIndex = 0
      var returning = false
      when (mode) {
        HeadMode.AT_STOP -> {
          // Numbered by tour position, else by manifest position.
          val stop = m!!.stop(arrived!!.id)!!
          val idx = indexOf(tour, st, stop.id)
          val number =
            if (idx >= 0) idx + 1
            else (route.indexOfFirst { it.id == stop.id } + 1).coerceAtLeast(1)
          arrivedCard = HeadStop(number, stop.id, title(stop, stop.title, languages), image(m, stop))
          arrivedTexts = texts(stop, languages)
          currentIndex = idx
        }
        else -> {
          // DRIVING requires a non-null st.
          when (st!!.state) {
            "returning" -> {
              returning = true; currentIndex = tour.size
            }
            "starting" -> currentIndex = 0
            "at_stop" -> {
              val idx = indexOf(tour, st, st.stopAnnouncement)
              // The announced stop is already reached, so the next entry becomes current. Example:
              // announced at index 2 gives 3. An unknown announcement gives 0.
              currentIndex = if (idx >= 0) idx + 1 else 0
            }
            else -> {
              val idx = indexOf(tour, st, st.stopAnnouncement)
              // While driving to a stop, the announced stop itself is current. An unknown
              // announcement gives 0.
              currentIndex = idx.coerceAtLeast(0)
            }
          }
          // Past the last stop counts as returning.
          if (currentIndex >= tour.size) {
            returning = true
            currentIndex = tour.size
          }
          // The card shows the current stop, or the first one when returning.
          val focus = if (returning) 0 else currentIndex
          // An empty tour route leaves the card null.
          tour.getOrNull(focus)?.let {
            arrivedCard = HeadStop(
              number = focus + 1,
              id = it.id,
              title = entryTitle(it, languages),
              image = it.stop?.let { stop -> image(m, stop) },
            )
          }
        }
      }
      // Skips an AT_STOP stop that is missing from the tour route (-1) and an empty route.
      if (currentIndex >= 0 && tour.isNotEmpty()) {
        val all = tour.mapIndexed { i, e ->
          HeadStep(
            number = i + 1,
            mark = when {
              // While returning, every step is DONE and none is NOW.
              returning -> StepMark.DONE
              i < currentIndex -> StepMark.DONE
              i == currentIndex -> StepMark.NOW
              else -> StepMark.LATER
            },
            title = entryTitle(e, languages),
          )
        }
        // A window of STEP_WINDOW steps starting one before the current one.
        val from =
          if (all.size <= STEP_WINDOW) 0
          else (min(currentIndex, all.size - 1) - 1).coerceIn(0, all.size - STEP_WINDOW)
        val to = min(all.size, from + STEP_WINDOW)
        // Copies the slice, so the model does not hold a view of all.
        steps = all.subList(from, to).toList()
        earlier = from > 0
        later = to < all.size
      }
    }

    // The brand falls back to appName. The tagline is null without a manifest or when it has no
    // text in these languages.
    return HeadModel(
      mode = mode,
      languages = languages,
      words = words(languages),
      brandName = m?.brand?.name ?: appName,
      logo = m?.logo,
      tagline = m?.let { bilingual(it.tagline, languages) },
      route = stops,
      focus = arrivedCard,
      texts = arrivedTexts,
      steps = steps,
      stepsBefore = earlier,
      stepsAfter = later,
    )
  }

  // --- route ----------------------------------------------------------------

  /**
   * The route as the tour status lists it, ordered by index, or the manifest
   * route when the status has no stops. An entry without a label falls back
   * to its point.
   */
  private fun tourRoute(m: Manifest?, status: TourStatus?): List<RouteEntry> {
    val planned = status?.stops.orEmpty()
    if (planned.isNotEmpty()) {
      // Tour order follows the status index, not the list order.
      return planned.sortedBy { it.index }.map {
        RouteEntry(it.announcement, m?.stop(it.announcement), it.label.ifEmpty { it.point })
      }
    }
    return m?.route?.stops.orEmpty().map { RouteEntry(it.id, it, it.title) }
  }

  private fun entryTitle(e: RouteEntry, langs: List<String>): Bilingual =
    e.stop?.let { title(it, it.title, langs) } ?: Bilingual(e.fallback, null)

  /**
   * Position in [route] of [stopId]. When [stopId] is the status's current
   * announcement, its stop index is used first: the position of that index
   * among the sorted status stops, else the index itself if the route entry
   * there has the same id. Otherwise the first entry with the id, or -1.
   */
  private fun indexOf(route: List<RouteEntry>, status: TourStatus?, stopId: String?): Int {
    if (stopId == null) return -1
    val step = status?.stopIndex
    if (status != null && step != null && status.stopAnnouncement == stopId) {
      // Because tourRoute sorts the status stops the same way, pos matches the route's positions
      // whenever the route came from the status.
      val pos =
        status.stops.sortedBy { it.index }.indexOfFirst { it.index == step }
      if (pos in route.indices) return pos
      // When the route came from the manifest, the status index is used directly, but only if the
      // id there matches.
      if (step in route.indices && route[step].id == stopId) return step
    }
    // Without a matching status index, duplicate ids resolve to the first one.
    return route.indexOfFirst { it.id == stopId }
  }

  // --- texts ----------------------------------------------------------------

  /**
   * Title in the run's two languages: the first language as lead, the second
   * only when it is different text.
   */
  fun title(s: Stop, fallback: String, langs: List<String>): Bilingual {
    val main = langs.firstOrNull()?.let { s.titles[it] } ?: fallback
    // Example: with langs ["ru","de"], titles {ru:"A"} and fallback "B", the result is ("A","B").
    // With no titles at all, both parts are "B", so second is null.
    val second = langs.getOrNull(1)?.let { s.titles[it] ?: fallback }?.takeIf { it != main }
    return Bilingual(main, second)
  }

  /** A stop's image: the referenced media if it is one, never a video. */
  fun image(m: Manifest?, s: Stop): Media? =
    s.media?.let { m?.media?.get(it) }?.takeUnless { it.isVideo }

  /**
   * A stop's texts in the given languages, trimmed; missing and blank texts
   * are skipped.
   */
  fun texts(s: Stop, langs: List<String>): List<HeadText> {
    val out = mutableListOf<HeadText>()
    for (l in langs) {
      val t = s.texts[l]?.trim()
      // Keeps the order of langs.
      if (!t.isNullOrEmpty()) out.add(HeadText(l, t))
    }
    // No text in the run's languages: show the first non-blank one instead.
    if (out.isEmpty()) s.texts.entries.firstOrNull { it.value.isNotBlank() }?.let {
      out.add(HeadText(it.key, it.value.trim()))
    }
    return out
  }

  /** Two-language companion of a per-language map, first language as lead. */
  fun bilingual(texts: Map<String, String>, langs: List<String>): Bilingual? {
    // A language without text is skipped, so the second language present moves up. Example: texts
    // {de:"x"} with ["ru","de"] gives ("x", null).
    val parts = langs.mapNotNull { texts[it]?.trim()?.takeIf(String::isNotEmpty) }
    if (parts.isEmpty()) return null
    return Bilingual(parts[0], parts.getOrNull(1)?.takeIf { it != parts[0] })
  }

  /** The screen's furniture, in the run's languages. */
  fun words(langs: List<String>): HeadWords {
    // The stop word shows both languages on one line, joined by " · ".
    val stop = ShopperWords.pick(ShopperWords.STOP, langs)
    return HeadWords(
      welcome = ShopperWords.pick(ShopperWords.WELCOME, langs),
      today = ShopperWords.pick(ShopperWords.TODAY, langs),
      next = ShopperWords.pick(ShopperWords.NEXT, langs),
      taste = ShopperWords.pick(ShopperWords.TASTE, langs),
      stop = stop.second?.let { "${stop.main} · $it" } ?: stop.main,
    )
  }
}
