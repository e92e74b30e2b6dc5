/*
 * Builds the app's single main window from one inflated view binding: an idle screen with a Stop
 * button, or a content area in its place, plus an operator overlay holding a PIN pad, a menu, a
 * language picker for starting a tour, a settings form and a yes/no confirm panel. Anything the
 * window doesn't own is reached through Host or the shared Core objects. One main-looper Handler
 * times the toast, the operator's idle close and the PIN dots reset. Operator sub-panels switch
 * only through showPanel and close through closeOperator. Settings edits stay in draft fields
 * until saved, and release must be called when the window is dropped.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout

import eu.lanlevik.monolith.databinding.WindowMainBinding

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Celé hlavní okno: klidová obrazovka i provozní panel.
 *
 * Co okno potřebuje zvenku, dostává přes [Host].
 */
class MainWindow(
    private val ctx: Context,
    private val host: Host,
) {
    /** Co hlavní okno nemá samo a musí si vyžádat zvenku. */
    interface Host {
        /**
         * May be null; refreshMenu then shows the unknown-tour text and keeps Start disabled.
         */
        val tour: TourController?

        fun runLanguages(): List<String>?
        fun goHome()
        fun chargeViaDinerbot()
        fun stopTour()
        fun peekDinerbot()
        fun startTour(languages: List<String>)
        fun syncNow()
        fun updateApp()

        /** Otevřít mapy. false = nejdou otevřít. */
        fun openMaps(): Boolean

        /** Stav obrazovky v jednom řádku. */
        fun screenLine(): String

        /** Okno bere fokus (a tím klávesnici) jen po dobu, kdy je otevřený formulář nastavení. */
        fun setFocusable(focusable: Boolean)

        /** Přehraje zkušební zvuk v dané hlasitosti; vrací text pro toast. */
        fun testSound(percent: Int): String

        /**
         * displayChanged is true when the saved display target differs from the one stored before
         * saving.
         */
        fun settingsSaved(displayChanged: Boolean)
        fun operatorClosed()
        fun quit()
    }

    /**
     * Inflated once at construction; every panel of the window lives in this one view tree, and it
     * is public so the owner can reach the views.
     */
    val b = WindowMainBinding.inflate(LayoutInflater.from(ctx))
    /**
     * Handler on the main looper; toast hiding, the idle close and the delayed PIN dots reset are
     * all posted here, and release clears them together.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One PinGate for the whole life of the window, so whatever it keeps between checks survives
     * closing and reopening the operator panel.
     */
    private val pinGate = PinGate()

    /** Kořenový pohled okna. */
    val root: View get() = b.root

    /** Obsah místo klidové obrazovky, nebo naopak. */
    fun setContentOnMain(on: Boolean) {
        // Content and the idle screen are mutually exclusive, and the idle screen is told it is
        // inactive while hidden.
        with(b.contentHost) { visibility = if (on) View.VISIBLE else View.GONE }
        b.shopper.visibility = if (on) View.GONE else View.VISIBLE
        b.shopper.setActive(!on)
    }

    /**
     * Inputs and result of the last showHead call, kept so repeated calls with the same data cost
     * nothing.
     */
    private var headManifest: Manifest? = null
    private var headStop: Stop? = null
    private var headModel: HeadModel? = null
    private var stopText: String? = null
    private var headLanguages: List<String>? = null
    private var headStatus: TourStatus? = null

    /**
     * Překreslí klidovou obrazovku, jen když se změnily vstupy
     * a z nich spočtený model.
     */
    fun showHead(stop: Stop?, m: Manifest?, languages: List<String>, status: TourStatus?) {
        // Manifest, stop and status are compared by identity and languages by equality, so a new
        // but equal Manifest object passes this check and is caught by the model comparison below.
        if (m === headManifest && stop === headStop && status === headStatus && languages == headLanguages) return
        headManifest = m; headStop = stop; headStatus = status; headLanguages = languages
        val head = HeadScreen.decide(m, stop, status, languages, ctx.getString(R.string.app_name))
        // Second filter: the inputs changed but HeadScreen.decide produced an equal model, so
        // nothing is rebound.
        if (head == headModel) return
        headModel = head
        // Text a odsazení tlačítka se nastavují jen při změně textu.
        if (head.words.stop != stopText) {
            stopText = head.words.stop
            b.btnStop.text = head.words.stop
            centreStopContent()
        }
        b.shopper.bind(head)
    }

    /**
     * Vycentruje ikonu s textem v tlačítku: boční odsazení je polovina
     * zbývající šířky, nejméně 48 dp.
     */
    private fun centreStopContent() {
        val btn = b.btnStop
        // Index 0 of the relative compound drawables is the start icon; with no icon its width
        // counts as 0.
        val icon = btn.compoundDrawablesRelative[0]?.intrinsicWidth ?: 0
        val content = icon + btn.compoundDrawablePadding +
            btn.paint.measureText(btn.text.toString())
        // Example: minWidth 400 px and content 200 px give (400 − 200) / 2 = 100; at density 2,
        // dp(48) is 96, so the padding is 100. Content wider than minWidth gives a negative half,
        // and the 48 dp floor applies.
        val pad = maxOf(dp(48), ((btn.minWidth - content) / 2f).toInt())
        btn.setPaddingRelative(pad, btn.paddingTop, pad, btn.paddingBottom)
    }


    /** Běží prohlídka — podle toho se ukazuje tlačítko Stop. */
    private var stopShown = false

    fun setTourRunning(running: Boolean) {
        stopShown = running
        val vis = if (running) View.VISIBLE else View.GONE
        // Visibility is written only when it actually differs.
        if (b.btnStop.visibility != vis) b.btnStop.visibility = vis
        b.shopper.setStopShown(running)
        updatePinStop()
    }

    /** Stop na obrazovce PINu, dokud běží prohlídka a PIN ještě nebyl zadán. */
    private fun updatePinStop() {
        // All three must hold: a tour is running, the operator overlay is open, and the PIN pad is
        // the visible panel.
        val vis = if (stopShown && isOperatorOpen() && b.pin.root.visibility == View.VISIBLE)
            View.VISIBLE else View.GONE
        if (b.btnStopPin.visibility != vis) b.btnStopPin.visibility = vis
    }

    // ------------------------------------------------------------------------ provoz

    fun refreshStatus() {
        val status = Core.syncer.status
        val manifest = Core.syncer.current
        // Offline only when both the syncer status and the heartbeat report exactly false; any
        // other value from either side keeps the status online.
        val offline = status.online == false && Core.heartbeat.online == false

        // The first matching case wins: downloading beats offline, offline beats error, and "no
        // content" is shown only when nothing else applies.
        val (colorRes, text) = when {
            status.state == Syncer.State.DOWNLOADING -> {
                // Example: 25 of 100 bytes done gives 25; a total of 0 gives 0 instead of dividing
                // by zero.
                val pct = if (status.totalBytes > 0) (status.doneBytes * 100 / status.totalBytes).toInt() else 0
                // listOfNotNull leaves out the version part when there is no manifest, so the line
                // is then just the download text.
                R.color.warn_amber to listOfNotNull(
                    manifest?.let { ctx.getString(R.string.status_version, it.manifest.version) },
                    ctx.getString(R.string.status_downloading, pct),
                ).joinToString(" · ")
            }
            offline -> R.color.error_red to listOfNotNull(
                manifest?.let { ctx.getString(R.string.status_version, it.manifest.version) },
                ctx.getString(R.string.status_offline),
            ).joinToString(" · ")
            status.state == Syncer.State.ERROR -> R.color.error_red to listOfNotNull(
                manifest?.let { ctx.getString(R.string.status_version, it.manifest.version) },
                ctx.getString(R.string.status_error),
            ).joinToString(" · ")
            manifest == null -> R.color.text_muted to ctx.getString(R.string.status_none)
            else -> R.color.ok_green to ctx.getString(R.string.status_version, manifest.manifest.version)
        }
        (b.statusDot.background.mutate() as? GradientDrawable)?.setColor(ctx.getColor(colorRes))
        // The status line is shown on the PIN pad, so it is visible before the operator signs in.
        b.pin.pinStatus.text = text

        // Otevřené menu ukazuje stav synchronizace taky.
        if (b.menu.root.visibility == View.VISIBLE) refreshMenu()
    }

    /**
     * Each call replaces the text and restarts the full 4.5 s timer, because the pending hide is
     * removed before a new one is posted.
     */
    fun toast(text: CharSequence) {
        b.toast.text = text
        b.toast.visibility = View.VISIBLE
        b.toast.bringToFront()
        main.removeCallbacks(hideToast)
        main.postDelayed(hideToast, TOAST_MS)
    }

    private val hideToast = Runnable { b.toast.visibility = View.GONE }

    // --------------------------------------------------------------- operátor: otevřít

    fun isOperatorOpen() = b.operator.visibility == View.VISIBLE

    /** Panel je otevřený a PIN už byl zadán. */
    fun isOperatorAuthenticated() =
        isOperatorOpen() && b.pin.root.visibility != View.VISIBLE

    /** Každý dotek při otevřeném panelu odsune jeho automatické zavření. */
    fun onUserActivity() {
        // Touches while the overlay is closed don't start the idle timer.
        if (!isOperatorOpen()) return
        // Removing before posting keeps a single pending close, counted from the latest touch.
        main.removeCallbacks(operatorIdle)
        main.postDelayed(operatorIdle, OPERATOR_IDLE_MS)
    }

    private val operatorIdle = Runnable { closeOperator() }

    fun openPin() {
        // Opening the pad always starts from no digits and no message.
        pinTyped = ""
        b.pin.pinMessage.text = ""
        updatePinDots()
        showPanel(b.pin.root)
    }

    /**
     * Digits typed so far, never more than four; checkPin and openPin reset it.
     */
    private var pinTyped = ""

    private fun wirePin() {
        val keys = arrayOf(
            b.pin.k0, b.pin.k1, b.pin.k2, b.pin.k3, b.pin.k4,
            b.pin.k5, b.pin.k6, b.pin.k7, b.pin.k8, b.pin.k9,
        )
        // The array index is the digit appended, so the keys must stay in order k0 to k9.
        keys.forEachIndexed { digit, key ->
            key.setOnClickListener {
                // Presses after the fourth digit are ignored until the field is cleared.
                if (pinTyped.length >= PinGate.LENGTH) return@setOnClickListener
                pinTyped += digit
                updatePinDots()
                // The check runs by itself on the fourth digit; there is no confirm key.
                if (pinTyped.length == PinGate.LENGTH) checkPin()
            }
        }
        b.pin.kBack.setOnClickListener {
            // dropLast on an empty string leaves it empty, so Back is harmless with nothing typed.
            pinTyped = pinTyped.dropLast(1)
            updatePinDots()
        }
        b.pin.kCancel.setOnClickListener { closeOperator() }
    }

    private fun updatePinDots() {
        // Filled dots for typed digits and hollow ones for the rest; for example, two digits give
        // ●●○○.
        b.pin.pinDots.text = "●".repeat(pinTyped.length) + "○".repeat(PinGate.LENGTH - pinTyped.length)
    }

    private fun checkPin() {
        // elapsedRealtime is monotonic and counts time in deep sleep, so a lockout measured with
        // it is not shortened by changing the wall clock.
        val result = pinGate.check(pinTyped, Core.prefs.pin, SystemClock.elapsedRealtime())
        when (result) {
            is PinGate.Result.Ok -> openMenu()
            is PinGate.Result.Wrong ->
                b.pin.pinMessage.text = ctx.getString(R.string.pin_wrong, result.attemptsLeft)
            is PinGate.Result.Locked ->
                b.pin.pinMessage.text = ctx.getString(
                    R.string.pin_locked, ((result.remainingMs + 999) / 1000).toInt(),
                )
        }
        // Cleared after every result so the next try starts empty; the dots are redrawn 250 ms
        // later so the fourth filled dot is briefly visible first.
        pinTyped = ""
        main.postDelayed({ updatePinDots() }, 250)
    }

    // ------------------------------------------------------------------- operator: menu

    private fun wireMenu() {
        val m = b.menu

        // Listener assigned to the peek button below.
        val peek = View.OnClickListener { host.peekDinerbot() }

        m.btnClose.setOnClickListener { closeOperator() }
        m.btnStart.setOnClickListener { openStart() }
        m.btnStopTour.setOnClickListener { host.stopTour() }

        // Every confirm here passes openMenu as onBack, so "No" always returns to the menu.
        m.btnHome.setOnClickListener {
            confirm(
                text = ctx.getString(R.string.home_confirm),
                yes = ctx.getString(R.string.btn_home_yes),
                onBack = { openMenu() },
            ) {
                // After sending the robot home, the operator stays in the menu.
                host.goHome()
                openMenu()
            }
        }
        m.btnCharge.setOnClickListener {
            confirm(
                text = ctx.getString(R.string.charge_confirm),
                yes = ctx.getString(R.string.btn_charge_yes),
                onBack = { openMenu() },
            ) { host.chargeViaDinerbot() }
        }
        m.btnSync.setOnClickListener { host.syncNow(); toast(ctx.getString(R.string.sync_requested)) }
        m.btnUpdate.setOnClickListener { host.updateApp() }
        m.btnPeek.setOnClickListener(peek)
        m.btnMaps.setOnClickListener {
            confirm(
                text = ctx.getString(R.string.maps_confirm),
                yes = ctx.getString(R.string.btn_maps_yes),
                onBack = { openMenu() },
            ) {
                // Když mapy nejdou otevřít, zůstaneme v menu.
                if (!host.openMaps()) openMenu()
            }
        }
        m.btnSettings.setOnClickListener { openSettings() }
        m.btnQuit.setOnClickListener {
            // The confirm text depends on whether autostart is on.
            val text = if (Core.prefs.autostart)
                ctx.getString(R.string.quit_confirm, 15)
            else
                ctx.getString(R.string.quit_confirm_no_autostart)
            // Same confirm call as above, with the arguments given by position.
            confirm(text, ctx.getString(R.string.btn_quit_yes), { openMenu() }) { host.quit() }
        }
    }

    /**
     * Each opening redraws the menu, shows it, registers the update listener if none is
     * registered, and triggers an update check.
     */
    fun openMenu() {
        refreshMenu()
        showPanel(b.menu.root)
        if (updateListener == null) {
            // The listener ignores its arguments and redraws only while the menu is the visible
            // panel.
            val l = AppUpdater.Listener { _, _, _ ->
                if (b.menu.root.visibility == View.VISIBLE) refreshMenu()
            }
            updateListener = l
            AppUpdater.addListener(l)
        }
        // Při každém otevření menu hned zkontrolovat aktualizaci.
        Core.heartbeat.checkUpdateNow()
    }

    /**
     * Non-null exactly while registered with AppUpdater; closeOperator and release unregister it,
     * and the next openMenu registers a new one.
     */
    private var updateListener: AppUpdater.Listener? = null

    fun refreshMenu() {
        val m = b.menu

        val tour = host.tour
        // While an action is in flight, the tour's own status line is replaced by the starting
        // text.
        m.tourStatus.text = when {
            tour == null -> ctx.getString(R.string.tour_unknown)
            tour.actionInFlight -> ctx.getString(R.string.tour_starting)
            else -> tour.statusLine()
        }
        // Start jen s obsahem a když ovladač zrovna nic neprovádí.
        m.btnStart.isEnabled = Core.manifest != null && tour != null && !tour.actionInFlight

        m.syncStatus.text = syncLine()

        val info = Core.updateInfo
        m.appStatus.text = when {
            // While the updater runs, or has left a message, that message is shown on a second
            // line under the app line.
            AppUpdater.running || AppUpdater.lastText.isNotEmpty() ->
                ctx.getString(R.string.app_line, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE) +
                    "\n" + AppUpdater.lastText
            info != null -> ctx.getString(R.string.app_line_update, BuildConfig.VERSION_NAME, info.versionName)
            else -> ctx.getString(R.string.app_line, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        }
        // The Update button appears only when update info exists, and its label names that
        // version.
        m.btnUpdate.visibility = if (info != null) View.VISIBLE else View.GONE
        // Během běžící aktualizace ji znovu nespouštět.
        m.btnUpdate.isEnabled = !AppUpdater.running
        if (info != null) m.btnUpdate.text = ctx.getString(R.string.btn_update, info.versionName)

        m.screenStatus.text = host.screenLine()

        // The warning is hidden only for ABSENT; any other state shows it, with the running text
        // only for RUNNING.
        val labState = LabCheck.state(ctx)
        m.labWarning.visibility = if (labState == LabCheck.State.ABSENT) View.GONE else View.VISIBLE
        m.labWarning.setText(
            if (labState == LabCheck.State.RUNNING) R.string.lab_running else R.string.lab_installed
        )
    }

    /** Víceřádkový stav synchronizace pro menu. */
    private fun syncLine(): String {
        val status = Core.syncer.status
        val manifest = Core.syncer.current

        val lines = mutableListOf<String>()
        // The first line is always there: version and publish time, or the no-content text.
        lines += when {
            manifest != null -> ctx.getString(
                R.string.sync_line_ok,
                manifest.manifest.version,
                publishedText(manifest.manifest.publishedAt),
            )
            else -> ctx.getString(R.string.sync_line_none)
        }

        when (status.state) {
            Syncer.State.DOWNLOADING -> {
                // Same percentage as in refreshStatus, with 0 when the total is unknown.
                val pct = if (status.totalBytes > 0) (status.doneBytes * 100 / status.totalBytes).toInt() else 0
                // A missing target version is shown as 0.
                lines += ctx.getString(
                    R.string.sync_line_downloading,
                    status.targetVersion ?: 0L,
                    HttpFetch.mb(status.doneBytes),
                    HttpFetch.mb(status.totalBytes),
                    pct,
                )
            }
            Syncer.State.ERROR -> lines += ctx.getString(R.string.sync_line_error, status.error ?: "?")
            // In NONE, a stored error is shown as its raw text with no prefix.
            Syncer.State.NONE -> status.error?.let { lines += it }
            else -> {}
        }

        // Při chybě synchronizace stačí řádek s chybou.
        if (status.online == false && Core.heartbeat.online == false &&
            status.state != Syncer.State.ERROR
        ) {
            lines += ctx.getString(R.string.sync_line_offline)
        }
        // One line per fact, newline-separated for the multi-line status field.
        return lines.joinToString("\n")
    }

    /**
     * Čas zveřejnění (ISO-8601 v UTC) zkrácený na den a čas;
     * když nejde přečíst, vrací text beze změny.
     */
    private fun publishedText(iso: String?): String {
        if (iso == null) return "?"
        return runCatching {
            // The input must end in a literal Z after whole seconds, and is read as UTC.
            val inFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // No time zone is set here, so the time is shown in the device's default zone as
            // day.month. hour:minute.
            val outFmt = SimpleDateFormat("dd.MM. HH:mm", Locale.US)
            outFmt.format(inFmt.parse(iso))
        }.getOrDefault(iso)
    }

    // -------------------------------------------------------------- operátor: start

    private var chosenLanguages: List<String>? = null

    private fun wireStart() {
        b.start.btnStartBack.setOnClickListener { openMenu() }
        b.start.btnGo.setOnClickListener {
            // A click with nothing chosen does nothing.
            val langs = chosenLanguages ?: return@setOnClickListener
            host.startTour(langs)
            openMenu()
        }
    }

    /**
     * With no content the picker isn't opened at all; a toast explains why and the current panel
     * stays.
     */
    private fun openStart() {
        val manifest = Core.manifest
        if (manifest == null) {
            toast(ctx.getString(R.string.start_no_content))
            return
        }
        chosenLanguages = null
        b.start.btnGo.isEnabled = false
        b.start.startRoute.text = ctx.getString(R.string.start_route, manifest.routeText())

        b.start.langButtons.removeAllViews()
        val choices = mutableListOf<Pair<String, List<String>>>()
        // The "all languages" choice appears only when there are several, is listed first, and
        // names them in manifest order joined by the arrow string.
        if (manifest.languages.size > 1) {
            val all = manifest.languages.joinToString(ctx.getString(R.string.lang_arrow)) { langName(it) }
            choices += ctx.getString(R.string.start_all, all) to manifest.languages
        }
        for (lang in manifest.languages) {
            choices += ctx.getString(R.string.start_only, langName(lang)) to listOf(lang)
        }

        val buttons = mutableListOf<Button>()
        // One button per choice; each remembers its own language list.
        for ((label, langs) in choices) {
            val btn = Button(ctx, null, 0, R.style.Mono_Button_Choice).apply {
                text = label
                setOnClickListener {
                    chosenLanguages = langs
                    // Inside the click lambda, this is the clicked button, so exactly that button
                    // ends up selected.
                    buttons.forEach { it.isSelected = it === this }
                    b.start.btnGo.isEnabled = true
                }
            }
            buttons += btn
            b.start.langButtons.addView(btn, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(10) })
        }
        // Example: a single-language manifest yields one button and no "all" choice, so it is
        // selected at once and Go is already enabled.
        if (buttons.size == 1) buttons[0].performClick()

        showPanel(b.start.root)
    }

    /** Název jazyka v tom jazyce s velkým počátečním písmenem; když ho systém nezná, kód. */
    private fun langName(code: String): String {
        // The language name is given in that language and capitalised by that locale's rules, so
        // "cs" gives "Čeština"; an empty display name falls back to the code.
        val loc = Locale(code)
        return loc.getDisplayLanguage(loc)
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(loc) else it.toString() }
            .ifEmpty { code }
    }

    /**
     * Rounds half up: 48 at density 2.0 gives 96.5, then 96.
     */
    private fun dp(v: Int) = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    // -------------------------------------------------------------- operátor: nastavení

    private fun wireSettings() {
        val s = b.settings
        s.btnSettingsBack.setOnClickListener { openMenu() }
        s.btnSave.setOnClickListener { saveSettings() }

        // Před přepnutím na cloud si zapamatovat ručně zadanou místní adresu.
        s.btnCloud.setOnClickListener {
            val cur = s.editServer.text.toString().trim()
            if (cur.isNotEmpty() && !ServerAddress.isCloud(cur)) Core.prefs.lanServer = cur
            s.editServer.setText(ServerAddress.CLOUD_URL)
        }
        s.btnLan.setOnClickListener {
            // Naposledy použitá místní adresa, jinak uložený server mimo cloud, jinak výchozí.
            val lan = Core.prefs.lanServer
                ?: Core.prefs.server.takeIf { !ServerAddress.isCloud(it) }
                ?: "192.168.0.45"
            s.editServer.setText(lan)
        }

        // Filtr kódu robota; zahozené znaky ohlásí pod formulářem.
        s.editCode.filters = arrayOf(
            DeviceCode.filter { s.settingsMessage.text = ctx.getString(R.string.code_dropped) },
            InputFilter.LengthFilter(128),
        )

        s.announceDown.setOnClickListener {
            // The step bounds match showChoices: announce volume 0 to 100, with the buttons
            // disabled at either end.
            draftAnnounce = AnnounceVolume.step(draftAnnounce, up = false)
            showChoices()
        }
        s.announceUp.setOnClickListener {
            draftAnnounce = AnnounceVolume.step(draftAnnounce, up = true)
            showChoices()
        }
        // The test uses the unsaved draft volume, so levels can be tried before saving.
        s.btnSoundTest.setOnClickListener { toast(host.testSound(draftAnnounce)) }

        s.delayDown.setOnClickListener {
            draftDelay = AnnounceDelay.step(draftDelay, up = false); showChoices()
        }
        // Delay is in seconds, 0 to 10, judged by the button limits in showChoices.
        s.delayUp.setOnClickListener {
            draftDelay = AnnounceDelay.step(draftDelay, up = true); showChoices()
        }

        // These strings are also stored in prefs and compared in showChoices, so all three places
        // must use the same values.
        s.volNormal.setOnClickListener { draftVolume = "normal"; showChoices() }
        s.volQuiet.setOnClickListener { draftVolume = "quiet"; showChoices() }
        s.volOff.setOnClickListener { draftVolume = "off"; showChoices() }

        s.dispAuto.setOnClickListener { draftDisplay = "auto"; showChoices() }
        s.disp0.setOnClickListener { draftDisplay = "0"; showChoices() }
        s.disp1.setOnClickListener { draftDisplay = "1"; showChoices() }

        s.autoOn.setOnClickListener { draftAutostart = true; showChoices() }
        s.autoOff.setOnClickListener { draftAutostart = false; showChoices() }
    }

    private fun openSettings() {
        val s = b.settings
        val prefs = Core.prefs

        // Kód robota ani PIN se do polí nepředvyplňují; nápověda jen řekne, zda je kód uložen.
        s.editServer.setText(prefs.server)
        s.editCode.setText("")
        s.editCode.hint = ctx.getString(
            if (prefs.deviceCode.isEmpty()) R.string.code_hint else R.string.code_hint_stored
        )
        s.editPin.setText("")
        s.settingsMessage.text = ""

        // Drafts are reloaded from prefs on every opening, so changes left unsaved last time are
        // discarded.
        draftVolume = prefs.volume
        draftAnnounce = prefs.announceVolume
        draftDelay = prefs.announceDelaySec
        draftDisplay = prefs.displayTarget
        draftAutostart = prefs.autostart
        showChoices()
        refreshLog()

        showPanel(s.root)
        // Formulář potřebuje klávesnici, proto okno po dobu nastavení bere fokus.
        host.setFocusable(true)
    }

    /**
     * Placeholder values, replaced from prefs on each openSettings before they are shown.
     */
    private var draftVolume = "normal"
    private var draftAnnounce = 80
    private var draftDelay = 3
    private var draftDisplay = "auto"
    private var draftAutostart = true

    private fun showChoices() {
        val s = b.settings

        // Redraws every choice from the drafts; every draft change calls this, since the buttons
        // keep no state of their own.
        s.announceValue.text = ctx.getString(R.string.percent, draftAnnounce)
        s.announceDown.isEnabled = draftAnnounce > 0
        s.announceUp.isEnabled = draftAnnounce < 100
        s.delayValue.text = ctx.getString(R.string.seconds_short, draftDelay)
        s.delayDown.isEnabled = draftDelay > 0
        s.delayUp.isEnabled = draftDelay < AnnounceDelay.MAX

        s.volNormal.isSelected = draftVolume == "normal"
        s.volQuiet.isSelected = draftVolume == "quiet"
        s.volOff.isSelected = draftVolume == "off"

        s.dispAuto.isSelected = draftDisplay == "auto"
        s.disp0.isSelected = draftDisplay == "0"
        s.disp1.isSelected = draftDisplay == "1"

        s.autoOn.isSelected = draftAutostart
        s.autoOff.isSelected = !draftAutostart
    }

    fun isSettingsOpen() = isOperatorOpen() && b.settings.root.visibility == View.VISIBLE

    fun refreshLog() {
        // Log lines reversed so the newest appear at the top.
        b.settings.logText.text = Core.log.lines().reversed().joinToString("\n")
    }

    private fun saveSettings() {
        val s = b.settings
        val prefs = Core.prefs

        // Both checks run before anything is written, so invalid input leaves prefs untouched.
        val server = s.editServer.text.toString().trim()
        if (server.isEmpty()) {
            s.settingsMessage.text = ctx.getString(R.string.server_empty)
            return
        }
        val newPin = s.editPin.text.toString().trim()
        if (newPin.isNotEmpty() && !PinGate.valid(newPin)) {
            s.settingsMessage.text = ctx.getString(R.string.pin_invalid)
            return
        }

        // Změna serveru se posuzuje podle normalizované adresy.
        val serverChanged = ServerAddress.normalize(server) != prefs.serverBase

        // Prázdné pole ponechá uložený kód — kromě přechodu na jiný server, kde se kód zahodí.
        var code = s.editCode.text.toString().trim()
        // Example: field empty, a code stored, and the new server of a different origin than the
        // stored base, so the stored code is dropped; with the same origin it is kept.
        val codeDropped = code.isEmpty() && prefs.deviceCode.isNotEmpty() &&
            !ServerAddress.sameOrigin(server, prefs.serverBase)
        if (code.isEmpty()) code = if (codeDropped) "" else prefs.deviceCode
        // True for a newly typed code and also for a dropped one.
        val codeChanged = code != prefs.deviceCode

        // Compared before prefs are overwritten, while the old display target is still stored.
        val displayChanged = draftDisplay != prefs.displayTarget
        // The tour is told before the new server is written to prefs.
        if (serverChanged) host.tour?.serverChanging()

        prefs.server = server
        if (!ServerAddress.isCloud(server)) prefs.lanServer = server
        prefs.deviceCode = code
        // A blank PIN field keeps the old PIN.
        if (newPin.isNotEmpty()) prefs.pin = newPin

        prefs.volume = draftVolume
        prefs.announceVolume = draftAnnounce
        prefs.announceDelaySec = draftDelay
        prefs.displayTarget = draftDisplay
        prefs.autostart = draftAutostart

        // PIN se do logu nepíše, u kódu robota jen jeho stav.
        Core.log(
            "Настройки сохранены: сервер ${prefs.serverBase}, " +
                "код робота ${DeviceCode.logState()}" +
                (if (codeDropped) " (прежний сброшен: другой сервер)" else "") +
                (if (newPin.isNotEmpty()) ", PIN изменён" else "") +
                ", объявления ${prefs.announceVolume} %, пауза ${prefs.announceDelaySec} с, " +
                "звук видео ${prefs.volume}, экран ${prefs.displayTarget}, " +
                "автозапуск ${prefs.autostart}"
        )

        // Nový server nebo kód: hned synchronizovat, ohlásit se a zkontrolovat aktualizaci.
        if (serverChanged || codeChanged) {
            // Only a new server or code triggers the immediate sync, heartbeat and update check;
            // volume or display changes alone don't.
            Core.syncer.requestNow("настройки")
            Core.heartbeat.beatNow()
            Core.heartbeat.checkUpdateNow()
        }

        // Going to the menu afterwards passes through showPanel, which, since settings was
        // visible, hides the keyboard and makes the window unfocusable again.
        host.settingsSaved(displayChanged)
        hideKeyboard()
        toast(
            ctx.getString(R.string.settings_saved) +
                if (codeDropped) "\n" + ctx.getString(R.string.code_cleared) else ""
        )
        openMenu()
    }

    // --------------------------------------------------------------- operátor: potvrzení

    private fun confirm(text: String, yes: String, onBack: () -> Unit, onYes: () -> Unit) {
        // Only one confirm can be pending: a new call replaces both stored callbacks.
        b.confirm.confirmText.text = text
        b.confirm.btnYes.text = yes
        confirmYes = onYes
        confirmBack = onBack
        showPanel(b.confirm.root)
    }

    private var confirmYes: (() -> Unit)? = null
    private var confirmBack: (() -> Unit)? = null

    /**
     * Clears the callbacks so a stale yes/no can't fire again later.
     */
    private fun hideConfirm() {
        confirmYes = null
        confirmBack = null
        b.confirm.root.visibility = View.GONE
    }

    // ----------------------------------------------------------------- operátor: společné

    private fun showPanel(panel: View) {
        // Read before the loop hides the panels; it tells whether this switch leaves the settings
        // form.
        val settingsShownBefore = b.settings.root.visibility == View.VISIBLE
        // Exactly one sub-panel stays visible: the one passed in.
        for (sub in listOf<ViewGroup>(b.pin.root, b.menu.root, b.start.root, b.settings.root, b.confirm.root)) {
            sub.visibility = if (sub === panel) View.VISIBLE else View.GONE
        }
        b.operator.visibility = View.VISIBLE
        // The overlay is raised first and the toast after it, so toasts stay above the panels.
        b.operator.bringToFront()
        b.toast.bringToFront()
        updatePinStop()

        // Při odchodu z nastavení schovat klávesnici a vrátit oknu nefokusovatelnost.
        if (settingsShownBefore && panel !== b.settings.root) {
            hideKeyboard()
            host.setFocusable(false)
        }
        // Every panel switch counts as activity and restarts the two-minute idle close.
        onUserActivity()
    }

    fun closeOperator() {
        // Closing an already closed overlay does nothing, including no operatorClosed call to the
        // host.
        if (!isOperatorOpen()) return
        // Read before the panels are hidden, or it would always be false.
        val settingsShown = b.settings.root.visibility == View.VISIBLE
        main.removeCallbacks(operatorIdle)
        hideKeyboard()
        hideConfirm()
        // The confirm panel is not in this list because hideConfirm above already hid it and
        // cleared its callbacks.
        for (sub in listOf<ViewGroup>(b.pin.root, b.menu.root, b.start.root, b.settings.root)) {
            sub.visibility = View.GONE
        }
        b.operator.visibility = View.GONE
        updatePinStop()
        // The listener is unregistered on every close; the next openMenu registers a new one.
        updateListener?.let { AppUpdater.removeListener(it) }
        updateListener = null
        if (settingsShown) host.setFocusable(false)
        // The host hears about the close only after the overlay, keyboard and focus are fully
        // reset.
        host.operatorClosed()
    }

    private fun hideKeyboard() {
        // Any failure while hiding the keyboard is ignored.
        runCatching {
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(b.root.windowToken, 0)
        }
    }

    fun release() {
        // A null token removes every pending toast hide, idle close and PIN-dots reset at once.
        main.removeCallbacksAndMessages(null)
        updateListener?.let { AppUpdater.removeListener(it) }
        updateListener = null
        b.shopper.release()
    }

    // Napojení ovládacích prvků; až po inicializaci všech polí.
    init {
        // Media whose stored file is missing or not a regular file resolve to null.
        b.shopper.setFileOf { m: Media -> Core.store.mediaFile(m).takeIf { it.isFile } }
        b.btnGear.setOnClickListener { openPin() }
        b.btnStop.setOnClickListener { host.stopTour() }
        b.btnStopPin.setOnClickListener { host.stopTour() }
        // Dotyky na panelu nepropadnou na obrazovku pod ním.
        b.operator.setOnClickListener { }
        wirePin()
        wireMenu()
        wireStart()
        wireSettings()
        b.confirm.btnNo.setOnClickListener {
            // The callback is copied before hideConfirm clears it; because clearing runs first, a
            // callback that opens another confirm keeps its new callbacks.
            val back = confirmBack
            hideConfirm()
            back?.invoke()
        }
        b.confirm.btnYes.setOnClickListener {
            val yes = confirmYes
            hideConfirm()
            yes?.invoke()
        }
        // Draws the status dot and text once at construction, before any update arrives.
        refreshStatus()
    }

    /**
     * Both values are milliseconds passed to postDelayed; OPERATOR_IDLE_MS is public and TOAST_MS
     * private.
     */
    companion object {

        /** Jak dlouho zůstane toast vidět: čtyři a půl sekundy. */
        private const val TOAST_MS = 4500L

        /** Po dvou minutách bez doteku se provozní panel sám zavře. */
        const val OPERATOR_IDLE_MS = 120_000L
    }
}
