/*
 * Runs a guided tour against a server and keeps the screen and the audio in step with it. Start
 * and stop requests run on their own single-thread executors and status polls run on a third;
 * every result is posted back to the main looper, where all mutable state is read and written.
 * Polling keeps an event cursor made of the server boot id and the last seq, so each event is
 * handled once; after a resync or a boot change, the status is taken as a snapshot instead.
 * Arrival events trigger stop announcements, which may be delayed, and travel phrases are
 * scheduled by checkPhrases between stops. The generation counter (raised by end and release) and
 * stopEpoch (raised by each stop) let late replies and delayed work recognise that they no longer
 * apply.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Тур Monolith: старт и стоп через [TourClient], опрос статуса с курсором событий (boot + seq),
 * объявления остановок и фразы в пути через [TourAnnouncer].
 *
 * [TourListener] получает события и статусы для экрана. [last] — последний статус от сервера;
 * [lastError] — ошибка последнего опроса, если связь пропала (см. [statusLine]).
 */
class TourController(
  private val ctx: Context,
  private val listener: TourListener,
  onPlayStart: () -> Unit,
  onPlayEnd: () -> Unit,
) {
  /** Куда отдаёт результаты тура; вызывается на главном потоке. */
  interface TourListener {
    /** Новое событие тура (по seq). */
    fun onTourEvent(e: TourEvent, st: TourStatus)
    /** Каждый принятый статус. */
    fun onTourStatus(st: TourStatus)
    /** Статус принят как snapshot: первый опрос после resync или смена boot. */
    fun onTourResync(st: TourStatus)
    /** То, что стоит показать человеку (успех команды, ошибки). */
    fun toast(text: String)
    /** Состояние изменилось — обновить экран. */
    fun onTourChanged()
  }

  companion object {
    /** Пока тур идёт — спрашиваем часто. */
    const val POLL_RUNNING_MS = 2_000L
    /** Тура нет — статус спрашивается редко. */
    const val POLL_IDLE_MS = 30_000L
    /** Быстрый перезапрос после команды старта или стопа. */
    private const val POLL_SOON_MS = 500L
    /** Имя клиента по умолчанию, если в манифесте его нет. */
    const val DEFAULT_TENANT = "monolith"
  }

  /**
   * Only main-thread posts touch the plain vars below; released is volatile because a worker task
   * in start reads it.
   */
  private val main = Handler(Looper.getMainLooper())

  /** Опрос статуса. */
  private val net = Executors.newSingleThreadExecutor()

  /** Старт и стоп — каждый в своём потоке. */
  private val starts = Executors.newSingleThreadExecutor()
  /**
   * Stops get their own executor, so a stop request never waits in a queue behind a slow start or
   * a poll.
   */
  private val stops = Executors.newSingleThreadExecutor()

  /**
   * The play-end callback also schedules a phrase check, so a travel phrase can follow once an
   * announcement finishes; localClip is handed over as the resolver for stop clip files.
   */
  private val announcer =
    TourAnnouncer(ctx, { Core.log(it) }, onPlayStart, { onPlayEnd(); phrasesSoon() }, ::localClip)

  /** Опрос идёт, пока таб открыт (между [begin] и [end]). */
  private var active = false

  /** Растёт при [end] и [release]: поздние ответы прежней сессии отбрасываются. */
  private var generation = 0

  /** Последний разобранный [TourStatus]. null — статус ещё не получен. */
  var last: TourStatus? = null
    private set

  /** Ошибка последнего опроса; null после удачного. */
  var lastError: String? = null
    private set

  /**
   * Курсор событий: boot сервера и последний обработанный seq. При [resync] следующий статус
   * принимается как snapshot, его события не проигрываются.
   */
  private var boot: String? = null
  /**
   * -1 means there is no cursor yet, and pollNow then asks for a full status.
   */
  private var lastSeq = -1L
  /**
   * Starts true, so the first status after construction is taken as a snapshot and its events are
   * not replayed.
   */
  private var resync = true

  /** Когда получен последний статус (elapsedRealtime); -1 — ещё не было. */
  private var lastAt = -1L

  /** Растёт с каждым «Стоп»: поздние ответы и отложенные объявления сверяются с ним. */
  private var stopEpoch = 0

  /** «Стоп» нажат, а статус без running ещё не пришёл — фразы в пути молчат. */
  private var stopInRun = false

  /**
   * A single Runnable instance lets removeCallbacks cancel whichever poll is currently scheduled.
   */
  private val pollTick = Runnable { pollNow() }

  /** Опрос уже ушёл, ждём ответа; второй параллельно не шлём. */
  private var pollInFlight = false

  /** В прогрессе старт — повторно в очередь не ставим. */
  var actionInFlight = false
    private set

  /** Пересчёт фраз в пути. */
  private val phraseTick = Runnable { checkPhrases() }

  /** id фразы в пути, которую мы запустили. */
  private var phrasePlaying: String? = null

  /** Счётчик отложенных объявлений; пока он больше нуля, фразы молчат. */
  private var announcesDue = 0

  /** Начало текущего отрезка езды; -1 — не едем. */
  private var drivingSince = -1L

  /** Когда последняя фраза кончилась — с неё считается пауза до следующей. */
  private var phraseEndedAt = -1L

  /** Порядок фраз пути. */
  private val phraseOrder = PhraseOrder()

  /** Удержание кнопки «Стоп» после ответа на стоп и перезапуска сервера. */
  private val stopHold = StopHold()

  /** Контроллер отпущен: любая отложенная работа мертва. */
  @Volatile
  private var released = false

  /** Клипы остановок текущего тура уже запрошены. */
  private var prefetched = false

  /** Таб открыт: начать опрашивать. */
  fun begin() {
    if (released) return
    active = true
    // Events that happened while the tab was closed are not replayed; the first reply becomes a
    // snapshot.
    resync = true
    pollNow()
  }

  /**
   * Таб закрыт: остановить опрос и звук. Если тур мог идти (или состояние неизвестно), он
   * останавливается на сервере без «Домой».
   */
  fun end() {
    // Stops the tour whenever the server might still be running one: a start is pending, the last
    // status says running, no status has arrived yet, or the last poll failed.
    if (actionInFlight || last?.running == true || last == null || lastError != null) {
      if (!released) {
        val base = Core.prefs.serverBase
        Core.log("Тур: Monolith закрыт — останавливаю тур (без «Домой»)")
        // Failures are only logged, because the controller goes idle right after this either way.
        submitTo(stops) {
          try {
            TourClient.stop(base, false)
          } catch (e: Throwable) {
            Log.w("Tour", "stop on end: ${e.message}")
          }
        }
      }
    }
    active = false
    generation++ // поздние ответы и отложенные проигрывания мертвы
    pollInFlight = false
    main.removeCallbacks(pollTick)
    main.removeCallbacks(phraseTick)
    cutPhrase("Monolith закрывается")
    announcer.stopPlayback()
  }

  /** Владелец отпускает контроллер: снять всю отложенную работу с главного потока и закрыть потоки. */
  fun release() {
    if (released) return
    active = false
    generation++
    released = true
    // Clears pollTick, phraseTick, delayed announcements and any queued result posts in one call.
    main.removeCallbacksAndMessages(null)
    announcer.release()
    // After shutdown, submitTo swallows the rejection, so later start, stop or poll calls do
    // nothing.
    net.shutdown()
    starts.shutdown()
    stops.shutdown()
  }

  /**
   * Старт тура в фоне; результат применяется на главном потоке. Если «Стоп» нажат, пока старт
   * шёл, тур останавливается ещё раз.
   */
  fun start(languages: List<String>) {
    // Only one start may be outstanding; actionInFlight is cleared only on the main thread once
    // the reply is handled.
    if (actionInFlight) {
      listener.toast(ctx.getString(R.string.tour_busy))
      return
    }
    actionInFlight = true
    listener.onTourChanged()
    val base = Core.prefs.serverBase
    val tenant = Core.manifest?.client ?: DEFAULT_TENANT
    // gen and epoch are captured now and compared when the reply arrives, to see whether the tab
    // closed or Stop was pressed in between.
    val gen = generation
    val epoch = stopEpoch
    Core.log("Тур: старт (сервер $base, клиент $tenant, код робота ${DeviceCode.logState()}, языки ${languages.joinToString(" → ")})")
    submitTo(starts) {
      val result = runCatching { TourClient.start(base, tenant, languages) }
      // If the controller was released while the request ran, nothing would ever stop this tour,
      // so the worker stops it directly.
      if (result.isSuccess && released) {
        try {
          TourClient.stop(base, false)
        } catch (e: Throwable) {
          Log.w("Tour", "stop after a late start: ${e.message}")
        }
      }

      main.post {
        // Cleared even when released, so the flag never stays stuck.
        actionInFlight = false
        if (released) return@post
        result.onSuccess { st ->
          Core.log("Тур: запущен — ${st.message}")
          // stopInRun is cleared only if no Stop was pressed since this start was sent.
          if (epoch == stopEpoch) stopInRun = false
          if (gen == generation) takeActionStatus(st)
          // Example: start is sent at epoch 3, the user presses Stop (epoch 4), and then the start
          // succeeds; the tour is now running on the server, so it is stopped again without going
          // home.
          if (epoch != stopEpoch) {
            Core.log("Тур: старт пришёл после «Стоп» — останавливаю ещё раз")
            stop(home = false, base = base)
          } else {
            listener.toast(st.message.ifEmpty { ctx.getString(R.string.tour_started) })
            // Marks this tour's clips as requested, so onStatus does not prefetch them a second
            // time.
            prefetched = true
            announcer.prefetch(st.stops)
          }
        }
        result.onFailure { e ->
          val what = e.message ?: e.javaClass.simpleName
          val code = (e as? TourHttpException)?.errorCode
          Core.error("Тур: не запущен — $what${code?.let { " ($it)" } ?: ""}")
          listener.toast(
            if (TourClient.isTimeout(e))
              ctx.getString(R.string.tour_no_answer)
            else
              ctx.getString(R.string.tour_start_failed, what),
          )
          // A failed start leaves the real state unknown, so a quick poll is asked for.
          if (gen == generation) pollSoon()
        }
        listener.onTourChanged()
      }
    }
  }

  /** Стоп (с «Домой», если [home]); воспроизведение гасится сразу, запрос уходит в фоне. */
  fun stop(home: Boolean, base: String = Core.prefs.serverBase) {
    // Raised first, so in-flight start replies, poll replies and delayed announcements that
    // captured the old epoch all see that Stop came after them.
    stopEpoch++
    stopInRun = true
    cutPhrase("нажат «Стоп»")
    announcer.stopPlayback()
    val gen = generation
    Core.log("Тур: ${if (home) "стоп и домой" else "стоп"}")
    submitTo(stops) {
      val result = runCatching { TourClient.stop(base, home) }
      main.post {
        if (released) return@post
        result.onSuccess { st ->
          Core.log("Тур: остановлен — cancel=${st.stopCancel ?: "?"}, home=${st.stopHome ?: "?"} — ${st.message}")
          listener.toast(stopText(st, home))
          // Feeds the stop outcome and its time to stopHold, which keeps showStop true for a
          // while.
          stopHold.stopAnswered(st.stopCancel, SystemClock.elapsedRealtime())
          if (gen == generation) takeActionStatus(st)
        }
        result.onFailure { e ->
          val what = e.message ?: e.javaClass.simpleName
          Core.error("Тур: стоп не прошёл — $what")
          listener.toast(
            if (TourClient.isTimeout(e))
              ctx.getString(R.string.tour_stop_no_answer)
            else
              ctx.getString(R.string.tour_stop_failed, what),
          )
          if (gen == generation) pollSoon()
        }
      }
    }
  }

  /** Текст тоста по ответу на стоп: итог стопа и, если просили, итог «Домой». */
  private fun stopText(st: TourStatus, home: Boolean): String = buildList {
    if (home && st.stopHome == "busy")
      add(
        homeBusyLine(
          st.message,
          st.error,
          ctx.getString(R.string.tour_home_busy),
          ctx.getString(R.string.tour_cancel_failed),
          st.stopCancel == "failed",
        ),
      )
    else {
      add(st.message.ifEmpty { ctx.getString(R.string.tour_stopped) })
      if (st.stopCancel == "failed") add(ctx.getString(R.string.tour_cancel_failed))
    }
    if (home)
      when (st.stopHome) {
        "sent" -> add(ctx.getString(R.string.tour_home_sent))
        "failed" -> add(ctx.getString(R.string.tour_home_failed))
        "forbidden" -> add(ctx.getString(R.string.tour_home_forbidden))
      }
  }.joinToString("\n")

  /**
   * Applies the status returned by a start or stop command; it never processes events. It only
   * marks a resync when the boot changed, so the next poll takes a snapshot, and it then asks for
   * a quick poll and a phrase check.
   */
  private fun takeActionStatus(st: TourStatus) {
    if (boot != null && st.boot != boot) resync = true
    stopHold.status(st.running)
    last = st
    lastAt = SystemClock.elapsedRealtime()
    lastError = null
    listener.onTourStatus(st)
    listener.onTourChanged()
    pollSoon()
    checkPhrases()
  }

  /** Одной строкой — состояние тура; при потере связи добавляется строка об этом. */
  fun statusLine(): String {
    val st = last
    val err = lastError
    val body = when {
      // No status and no error gives "unknown"; no status with an error gives an empty body, so
      // only the offline line shows.
      st == null && err == null -> ctx.getString(R.string.tour_unknown)
      st == null -> ""
      st.running -> st.message.ifEmpty { st.state }
      saysHomeBusy(st.message) ->
        homeBusyLine(
          st.message,
          st.error,
          ctx.getString(R.string.tour_home_busy),
          ctx.getString(R.string.tour_cancel_failed),
          stopHold.active(SystemClock.elapsedRealtime()),
        )
      else -> {
        var line = st.message.ifEmpty { ctx.getString(R.string.tour_idle) }
        // The server error is appended unless the message already contains it.
        if (st.error != null && !line.contains(st.error)) line += " — ${st.error}"
        line
      }
    }
    if (err == null) return body
    // Empty lines are filtered out, so the offline line can stand alone.
    return listOf(
      body,
      ctx.getString(R.string.tour_offline, err),
    ).filter { it.isNotEmpty() }.joinToString("\n")
  }

  /** Тур сейчас идёт. */
  fun isRunning(): Boolean = last?.running == true

  /** Кнопка «Стоп» нужна (тур идёт или действует удержание). */
  fun showStop(): Boolean = isRunning() || stopHold.active(SystemClock.elapsedRealtime())

  /** Нужно ли остановить тур перед зарядкой. */
  fun needsStopBeforeCharge(): Boolean =
    chargeNeedsStop(last?.running, actionInFlight, stopHold.active(SystemClock.elapsedRealtime()))

  /**
   * Адрес сервера сейчас сменится: тур останавливается на прежнем сервере (без «Домой»),
   * курсор событий начинается заново.
   */
  fun serverChanging() {
    // The default base argument of stop is evaluated now, before the address changes, so the stop
    // goes to the old server.
    if (!released && (actionInFlight || (last?.running == true) || lastError != null)) {
      Core.log("Тур: сервер меняется — останавливаю тур на прежнем сервере (без «Домой»)")
      stop(home = false)
    }
    // With boot null, serverRestarted is not triggered by the new server's boot id; together with
    // resync, the next reply is taken as a snapshot.
    boot = null // другой сервер — курсор событий заново
    resync = true
  }

  fun pollNow() {
    // A pending tick is removed first, so an explicit call does not lead to a second poll soon
    // after.
    main.removeCallbacks(pollTick)
    // Опрос уже в пути — второй не шлём; следующий поставит scheduleNext по ответу.
    if (!active || released || pollInFlight) return
    pollInFlight = true
    val base = Core.prefs.serverBase
    // Passing null as since asks for the whole status, which the resync path needs.
    val since = if (resync || lastSeq < 0) null else lastSeq
    val gen = generation
    val epoch = stopEpoch
    submitTo(net) {
      val result = runCatching { TourClient.status(base, since) }
      // Время получения ответа — от него считается возраст событий.
      val receivedAt = SystemClock.elapsedRealtime()
      main.post {
        // Replies from a closed tab leave pollInFlight alone; end has already reset it.
        if (gen != generation || released) return@post // таб закрыт или контроллер отпущен
        pollInFlight = false
        result.onSuccess { onStatus(it, receivedAt, epoch) }
        result.onFailure { e ->
          val msg = e.message ?: e.javaClass.simpleName
          // Logged only when the message changes, so a lasting outage logs once rather than on
          // every poll.
          if (msg != lastError) Core.log("Тур: состояние не получено — $msg")
          lastError = msg
          listener.onTourChanged()
        }
        // Runs after both success and failure, so polling never stops while active.
        scheduleNext()
      }
    }
  }

  /** Быстрый перезапрос после команды. */
  private fun pollSoon() {
    if (!active || released) return
    main.removeCallbacks(pollTick)
    // While a poll is in flight nothing is posted; scheduleNext, run after its reply, sets the
    // next tick at the normal interval.
    if (!pollInFlight) main.postDelayed(pollTick, POLL_SOON_MS)
  }

  private fun scheduleNext() {
    main.removeCallbacks(pollTick)
    if (!active || released) return
    // The interval follows the latest status: 2 s while running, 30 s otherwise.
    val live = last?.running == true
    main.postDelayed(pollTick, if (live) POLL_RUNNING_MS else POLL_IDLE_MS)
  }

  /** Принять статус опроса: новые события по seq или snapshot при resync / смене boot. */
  private fun onStatus(st: TourStatus, receivedAt: Long, epoch: Int) {
    // Read before last is replaced, for the transition checks further down.
    val wasRunning = last?.running == true
    lastError = null
    stopHold.status(st.running)
    // Смена boot без running — сервер перезапущен.
    if (boot != null && st.boot != boot && !st.running) stopHold.serverRestarted(wasRunning, SystemClock.elapsedRealtime())
    last = st
    lastAt = receivedAt
    // Тур не идёт и нового «Стоп» с момента запроса не было — стоп подтверждён.
    if (!st.running && epoch == stopEpoch) stopInRun = false
    listener.onTourStatus(st)

    // --- события ---
    val sameBoot = !resync && st.boot == boot
    if (sameBoot) {
      for (e in st.events) {
        // Example: with lastSeq=7 and events 6, 7, 8, 9, only 8 and 9 are handled, and lastSeq
        // ends at 9.
        if (e.seq <= lastSeq) continue // уже обработано
        lastSeq = e.seq
        onEvent(e, st, receivedAt, epoch)
      }
      // The status seq can run ahead of the last listed event, and the cursor jumps to it.
      if (st.seq > lastSeq) lastSeq = st.seq
    } else {
      // Snapshot path: events are ignored, the cursor takes st.seq, and resync is cleared.
      if (boot != null && st.boot != boot)
        Core.log("Тур: сервер перезапущен — старые события пропускаю")
      boot = st.boot
      lastSeq = st.seq
      resync = false
      listener.onTourResync(st)
    }

    // --- переходы running ---
    if (st.running && !wasRunning) Core.log("Тур идёт: ${st.message}")
    if (!st.running && wasRunning) {
      Core.log("Тур не идёт: ${st.message}")
      stopAnnouncementTourOver()
    }

    // Клипы остановок — заранее, один раз за тур.
    if (st.running && !prefetched && st.stops.isNotEmpty()) {
      prefetched = true
      announcer.prefetch(st.stops)
    }
    if (!st.running) prefetched = false
    listener.onTourChanged()
    checkPhrases()
  }

  /**
   * Одно событие: отдать экрану и, для прибытия на остановку, объявить. Объявление пропускается,
   * если событие старше 30 с или после него нажат «Стоп».
   */
  private fun onEvent(e: TourEvent, st: TourStatus, receivedAt: Long, epoch: Int) {
    listener.onTourEvent(e, st)
    // n is null when the event has no index, and then prints as "?".
    val n = e.index?.plus(1) // номер остановки для человека (с 1)

    when (e.type) {
      "arrived" -> {
        val text = e.announcement
        // When the event has no clips, the clips of the stop with the same index in the status are
        // used.
        val clips = e.clips.ifEmpty { st.stops.firstOrNull { it.index == e.index }?.clips ?: emptyList() }
        val noun =
          "остановка ${n ?: "?"}${if (st.stopsTotal > 0) " из ${st.stopsTotal}" else ""}"

        if (e.skipped) {
          Core.log("Тур: $noun пропущена — без объявления")
        } else {
          cutPhrase("прибыл к остановке ${n ?: "?"}")
          drivingSince = -1L // на остановке не едем
          if (text == null || clips.isEmpty()) {
            Core.log("Тур: $noun — у остановки нет объявления")
          } else {
            // Возраст события по серверным часам.
            val ageMs =
              if (st.serverTimeMs > 0 && e.t > 0)
                (st.serverTimeMs - (e.t * 1000).toLong()).coerceAtLeast(0)
              else 0L
            if (ageMs > TourAnnouncer.MAX_AGE_MS) {
              Core.log("Тур: $noun — событию ${ageMs / 1000} с, объявление пропускаю")
            } else if (epoch != stopEpoch) {
              Core.log("Тур: $noun — объявление пропущено — нажат «Стоп»")
            } else {
              val langs = clips.joinToString(", ") { it.lang }
              val delay = 1000L * Core.prefs.announceDelaySec
              when {
                delay <= 0 -> {
                  Core.log("Тур: $noun — объявление $text ($langs)")
                  // receivedAt - ageMs is the local time the event is estimated to have happened,
                  // on the elapsedRealtime clock.
                  announcer.announce(text, clips, receivedAt - ageMs)
                }
                else -> {
                  // Отложенное объявление звучит, только если тур ещё идёт и «Стоп» не нажат.
                  Core.log("Тур: $noun — объявление $text ($langs) через ${delay / 1000} с")
                  val gen = generation
                  // While this count is above zero, checkPhrases treats audio as busy; the delayed
                  // block decrements it first, whatever happens next.
                  announcesDue++
                  main.postDelayed({
                    announcesDue--
                    when {
                      released || gen != generation -> {} // контроллер отпущен или таб закрыт
                      epoch != stopEpoch ->
                        Core.log("Тур: $noun — объявление пропущено — нажат «Стоп»")
                      // Plays only if the latest status still says running.
                      last?.running == true -> announcer.announce(text, clips, receivedAt - ageMs)
                      else -> Core.log("Тур: $noun — объявление пропущено — тур закончился")
                    }
                    phrasesSoon() // фраза могла ждать, пока объявление отложено
                  }, delay)
                }
              }
            }
          }
        }
      }
      "stopped" -> {
        Core.log("Тур: остановлен — ${st.message}")
        stopAnnouncementTourOver()
      }
      "loop_started" -> Core.log("Тур: новый круг")
      "loop_done" -> Core.log("Тур: круг закончен")
      "error" -> {
        Core.error("Тур: ошибка — ${st.error ?: st.message}")
        stopAnnouncementTourOver()
      }
    }
  }

  /** Тур закончился: прервать фразу в пути и играющее объявление. */
  private fun stopAnnouncementTourOver() {
    cutPhrase("тур не идёт")
    // Playback is stopped and logged only if something is actually playing.
    if (!announcer.isPlaying()) return
    announcer.stopPlayback()
    Core.log("Тур: объявление остановлено — тур закончился")
  }

  // -------------------------------------------------------------------------
  // Фразы в пути: звучат, пока тур идёт и робот едет между остановками,
  // с паузой между фразами из манифеста.
  // -------------------------------------------------------------------------

  /** Манифест обновился — пересчитать фразы. */
  fun manifestChanged() = phrasesSoon()

  /** Пересчитать фразы на следующем такте главного потока. */
  private fun phrasesSoon() {
    // Removing a pending tick, including a Wait delay, and posting again merges many triggers into
    // one check on the next turn.
    main.removeCallbacks(phraseTick)
    if (!released) main.post(phraseTick)
  }

  private fun checkPhrases() {
    main.removeCallbacks(phraseTick)
    if (released) return
    val now = SystemClock.elapsedRealtime()
    val m = Core.manifest
    val phrases = m?.route?.phrases ?: emptyList()
    // The order is synced with the current manifest ids on every check, so added or removed
    // phrases are taken into account.
    phraseOrder.sync(phrases.map { it.id })
    // Фраза доиграла без отклика — больше не считаем её играющей.
    if (phrasePlaying != null && !announcer.isPhrasePlaying()) phrasePlaying = null

    val st = last
    val running = st?.running == true
    val state = st?.state ?: ""

    // Идёт фраза: прервать, если есть причина, иначе дать ей доиграть.
    if (phrasePlaying != null) {
      // With no reason to cut, the phrase plays on and this check ends; phraseDone will schedule
      // the next one.
      val why = when {
        phrases.none { it.id == phrasePlaying } -> "фразы больше нет в манифесте"
        else -> PhrasePlan.cutReason(running, state)
      } ?: return
      cutPhrase(why)
    }

    // Возраст последнего статуса; -1 — статуса ещё не было.
    val statusAgeMs = if (lastAt < 0) -1L else now - lastAt
    val busy = announcesDue > 0 || announcer.isAnnouncing()
    // Фразы разрешены, пока таб открыт и «Стоп» не ждёт подтверждения.
    val allowed = active && !stopInRun
    if (!allowed || busy || !PhrasePlan.driving(running, state, statusAgeMs)) {
      // Any failed condition resets the segment, so the drive time counts again from the next
      // eligible check.
      drivingSince = -1L // не едем — отрезок езды начнётся заново
      return
    }
    if (drivingSince < 0) {
      drivingSince = now
      // A new segment clears the previous pause, so a gap from an earlier segment does not carry
      // over.
      phraseEndedAt = -1L
    }
    val decision = PhrasePlan.decide(
      running,
      state,
      statusAgeMs,
      busy,
      allowed,
      phrases.isNotEmpty(),
      now - drivingSince,
      if (phraseEndedAt >= 0) now - phraseEndedAt else null,
      1000L * (m?.route?.phraseGapS ?: PhrasePlan.DEFAULT_GAP_S),
    )
    when (decision) {
      PhrasePlan.Decision.Now -> if (m != null) startPhrase(m, now)
      is PhrasePlan.Decision.Wait -> main.postDelayed(phraseTick, decision.ms)
      PhrasePlan.Decision.NotNow -> {}
    }
  }

  private fun startPhrase(m: Manifest, now: Long) {
    // take supplies the next id in the order; the manifest may not know it.
    val phrase = m.phrase(phraseOrder.take())
    if (phrase == null) return // такой фразы в манифесте нет
    // Языки тура (или манифеста); играем те, чьи файлы целы на диске.
    val files = ArrayList<Pair<String, File>>()
    // Uses the tour's languages, or the manifest's when the status has none or there is no status.
    for (l in (last?.languages ?: emptyList()).ifEmpty { m.languages }) {
      val clip = m.phraseClip(phrase.id, l) ?: continue
      val f = Core.store.clipFile(clip)
      // A clip size of 0 or less means the length is unknown, so only existence is checked.
      if (!f.isFile || clip.bytes > 0 && f.length() != clip.bytes) {
        Core.log("Тур: фраза в пути ${phrase.id} ($l) — файла нет, пропускаю")
        continue
      }
      files.add(l to f)
    }
    if (files.isNotEmpty()) {
      Core.log("Тур: фраза в пути ${phrase.id} (${files.joinToString(", ") { it.first }})")
      phrasePlaying = phrase.id
      // Returns when playback started; phraseDone receives this id when it ends.
      if (announcer.phrase(phrase.id, files) { phraseDone(phrase.id) }) return
      phrasePlaying = null
    }
    // Не зазвучало — пауза считается отсюда.
    phraseEndedAt = now
    phrasesSoon()
  }

  private fun phraseDone(id: String) {
    // Ignores completion from a phrase that was already cut or replaced.
    if (phrasePlaying != id) return
    phrasePlaying = null
    phraseEndedAt = SystemClock.elapsedRealtime()
    phrasesSoon()
  }

  /** Прервать фразу в пути, если она играет. */
  private fun cutPhrase(reason: String) {
    if (phrasePlaying == null) return
    phrasePlaying = null
    // Cutting restarts the pause just as a natural end does.
    phraseEndedAt = SystemClock.elapsedRealtime()
    if (announcer.stopPhrase()) Core.log("Тур: фраза в пути прервана — $reason")
  }

  // -------------------------------------------------------------------------

  /**
   * Локальный файл клипа остановки: только если параметр `v` в [url] — начало sha256 клипа из
   * манифеста, а файл на диске есть и нужной длины.
   */
  internal fun localClip(stopId: String, lang: String, url: String): File? {
    val clip = Core.manifest?.clip(stopId, lang) ?: return null
    // Takes the v parameter of 6 to 64 hex digits and lowercases it; for example "?v=ab12CD" gives
    // "ab12cd", which must be a prefix of the manifest sha256 as stored.
    val sha = Regex("""[?&]v=([0-9a-fA-F]{6,64})""").find(url)?.groupValues?.get(1)?.lowercase()
      ?: return null
    if (!clip.sha256.startsWith(sha)) return null
    val f = Core.store.clipFile(clip)
    // A size of 0 or less means the length is unknown, so only existence is checked.
    return f.takeIf { it.isFile && (clip.bytes <= 0 || it.length() == clip.bytes) }
  }

  private fun submitTo(executor: ExecutorService, task: () -> Unit) {
    // execute on a shut-down executor throws RejectedExecutionException; catching it lets callers
    // run after release without checking.
    try {
      executor.execute { task() }
    } catch (e: Throwable) {
      // Исполнитель уже закрыт (release) — задача отбрасывается.
    }
  }
}
