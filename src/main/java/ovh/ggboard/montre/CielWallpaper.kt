/*
 * Runs a live wallpaper whose engine keeps one scene, built by CielDraw from cached widget and
 * weather data, and paints it on the wallpaper surface. While the wallpaper is visible, a
 * self-reposting Runnable on the main-thread Handler drives everything. Each pass rebuilds a
 * missing or stale scene, starts a background refresh when none has run for two minutes, draws a
 * frame and schedules the next pass. Taps come from raw touch events or the launcher's tap
 * command. They choose a legend by screen region and may add a lake ripple; drawFrame reads
 * legendKeys, legendUntil and ripples. Refresh work runs on the IO dispatcher and rebuilds the
 * scene only when weather or data report a change.
 */
package ovh.ggboard.montre

import android.app.WallpaperManager
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fond d'écran « Ciel » — vie de la montre, plein écran, derrière les autres apps.
 *
 * Une boucle unique avance l'animation ; la surface n'est redessinée que
 * pendant que l'écran est visible.
 */
class CielWallpaper : WallpaperService() {

    override fun onCreateEngine(): Engine = CielEngine()

    inner class CielEngine : Engine() {
        private val handler = Handler(Looper.getMainLooper())
        private var visible = false
        private var lastRefresh = 0L
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        private var w = 0; private var h = 0
        private var scene: CielDraw.Scene? = null
        private var t0 = SystemClock.elapsedRealtime()
        // Seconds since t0, wrapped every hour: 3,601,500 ms elapsed gives 1.5. Because of this
        // wrap, a stored ripple start can be later than now().
        private fun now(): Float = ((SystemClock.elapsedRealtime() - t0) % 3_600_000L) / 1000f

        // Animation activée ou non dans les préférences.
        private val anim get() = Prefs(applicationContext).cielAnim

        // Interactions : légende éphémère + ondes du lac.
        private var legendKeys: String? = null
        private var legendUntil = 0L
        // Each entry holds x, y and a start time in now() seconds.
        private val ripples = mutableListOf<FloatArray>()   // (x, y, tDebut)
        private var downX = 0f; private var downY = 0f; private var downAt = 0L

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            setTouchEventsEnabled(true)
        }

        override fun onTouchEvent(e: MotionEvent) {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; downAt = e.eventTime }
                MotionEvent.ACTION_UP -> {
                    val s = scene ?: return
                    // A tap lasts under 300 ms and moves less than 14 times s.u on each axis. With
                    // s.u at 2.5, that is under 35 px.
                    val tap = e.eventTime - downAt < 300 &&
                        abs(e.x - downX) < 14 * s.u && abs(e.y - downY) < 14 * s.u
                    if (tap) tap(e.x.toInt(), e.y.toInt())
                }
            }
        }

        private fun tap(x: Int, y: Int) {
            val s = scene ?: return
            // A legend shown by tap sets legendUntil to T+4000, so further taps before T+500 are
            // ignored. The 3000 ms peek puts legendUntil-3500 in the past, so it never blocks
            // taps.
            if (System.currentTimeMillis() < legendUntil - 3500) return   // anti-rebond
            if (y > s.b + 6 * s.u && anim) {     // le lac ondule
                // Drops ripples older than 3 s and ripples whose start lies after now(), which
                // were stored before the hourly wrap.
                ripples.removeAll { now() - it[2] > 3f || it[2] > now() }   // retire aussi les ondes d'avant le bouclage de l'horloge
                ripples.add(floatArrayOf(x.toFloat(), y.toFloat(), now()))
            }
            // The first matching branch wins, so the lake takes priority over the fire, hiker,
            // Everest and upper bands. Above s.b - 0.3·s.h without birds, no branch matches and no
            // legend shows.
            val key = when {
                y > s.b + 6 * s.u -> "budget invest forme"
                abs(x - s.fireX) < 70 * s.u && y > s.b - 110 * s.u -> "protéines séances"
                s.hiker != null && x > s.hikerX0 - 30 * s.u && x < s.fireX - 70 * s.u &&
                    y > s.b - 70 * s.u -> "pas"
                s.vie.evProg != null && y < s.b - s.h * 0.22f && y > s.b - s.h * 0.4f &&
                    x > s.w * 0.44f && x < s.w * 0.86f -> "Everest"
                s.birds && y < s.b - s.h * 0.3f -> "trophée"
                y > s.b - s.h * 0.3f -> "note"
                else -> null
            }
            key ?: return
            show(key, 4000L)
        }

        /** Affiche la légende [keys] pendant [ms] ms, puis redessine pour l'effacer
         *  si l'écran est encore visible. */
        private fun show(keys: String, ms: Long) {
            legendKeys = keys; legendUntil = System.currentTimeMillis() + ms
            drawFrame()
            // The extra 100 ms puts the redraw after legendUntil, so drawFrame sees the legend as
            // expired and leaves it out.
            handler.postDelayed({ if (visible) drawFrame() }, ms + 100)
        }

        /** Toucher transmis par le lanceur. */
        override fun onCommand(
            action: String?, x: Int, y: Int, z: Int,
            extras: Bundle?, resultRequested: Boolean,
        ): Bundle? {
            // Launcher taps take the same path, including the debounce check.
            if (action == WallpaperManager.COMMAND_TAP) tap(x, y)
            return super.onCommand(action, x, y, z, extras, resultRequested)
        }

        override fun onVisibilityChanged(visibleNow: Boolean) {
            // Refreshes on return if the last refresh was over 45 s ago.
            if (visibleNow && System.currentTimeMillis() - lastRefresh > 45_000) refresh()
            visible = visibleNow
            // Clears any pending pass before starting a new one, so repeated visibility changes
            // never stack several loops.
            handler.removeCallbacks(loop)
            if (visible) {
                loop.run()
                // Aperçu des légendes au retour à l'écran.
                if (Prefs(applicationContext).cielPeek) scene?.let { show("note budget invest protéines", 3000L) }
            }
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            // Rebuilds at the new size, then paints at once.
            w = width; h = height; rebuild(); drawFrame()
        }

        override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) = drawFrame()

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // Clearing visible also stops the pass and the delayed legend redraw from drawing.
            visible = false
            handler.removeCallbacks(loop)
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            handler.removeCallbacks(loop)
            // Cancelling the scope keeps unfinished refresh coroutines from rebuilding after the
            // scene is recycled.
            scope.cancel()
            scene?.recycle(); scene = null
            super.onDestroy()
        }

        /** Reconstruit la scène depuis les caches. Ne détruit l'ancienne qu'une fois
         *  la nouvelle prête : le fond reste tracé en cas d'échec. */
        private fun rebuild() {
            if (w <= 0 || h <= 0) return
            // Any exception, a zero size or a null result keeps the current scene.
            val s = runCatching {
                CielDraw.scene(w, h, WidgetData.cached(applicationContext), CielMeteo.cached(applicationContext),
                    Calendar.getInstance(), resources.displayMetrics.density)
            }.getOrNull() ?: return
            scene?.recycle()
            scene = s
        }

        private fun drawFrame() {
            val s = scene ?: return
            val holder = surfaceHolder
            var canvas: Canvas? = null
            try {
                // Always the hardware canvas (a Surface that has used one cannot post a software
                // canvas any more); if locking it throws or returns null, falls back to lockCanvas.
                canvas = runCatching { holder.lockHardwareCanvas() }.getOrNull() ?: holder.lockCanvas()
                if (canvas == null) return
                // With animation off, time stays at 0, so every frame is identical.
                val t = if (anim) now() else 0f
                // Légende affichée tant qu'elle n'a pas expiré.
                val keys = if (System.currentTimeMillis() < legendUntil) legendKeys else null
                CielDraw.frame(canvas, s, t, keys, ripples)
            } catch (e: Exception) {
                // Image ratée : ignorée.
            } finally {
                // Posts only a canvas that was actually locked; any unlock failure is swallowed.
                canvas?.let { c -> runCatching { holder.unlockCanvasAndPost(c) } }
            }
        }

        private val loop = object : Runnable {
            override fun run() {
                if (!visible) return
                // Rebuilds when there is no scene or when scene.built is over 300,000 ms old by
                // the wall clock.
                if (scene == null || System.currentTimeMillis() - (scene?.built ?: 0L) > 5 * 60_000) rebuild()
                if (System.currentTimeMillis() - lastRefresh > 120_000) refresh()   // chien de garde du rafraîchissement
                drawFrame()
                // Integer division: the default 12 fps gives an 83 ms delay. With animation off,
                // the next pass comes after a minute.
                handler.postDelayed(this, if (anim) 1000L / (scene?.fps ?: 12) else 60_000L)
            }
        }

        /** Rafraîchit données + météo en tâche de fond ; reconstruit si quelque
         *  chose a réellement bougé. Une tentative ratée n'efface pas la scène. */
        private fun refresh() {
            // Stamped before launching, so the watchdog and the visibility check do not start a
            // second refresh while this one runs.
            lastRefresh = System.currentTimeMillis()
            scope.launch {
                val changed = withContext(Dispatchers.IO) {
                    val ctx = applicationContext
                    val meteoOk = runCatching { CielMeteo.refresh(ctx) }.getOrDefault(false)
                    val old = WidgetData.cached(ctx)
                    // If widget data was fetched within 45 s, no request is made and dataOk is
                    // false. Only a weather change can then trigger a rebuild.
                    val dataOk = if (old != null && System.currentTimeMillis() - old.optLong("fetched") <= 45_000L) {
                        false   // données récentes : pas de nouvelle requête
                    } else {
                        runCatching { WidgetData.refresh(ctx) }.getOrNull() != null
                    }
                    meteoOk || dataOk
                }
                // Back on the main dispatcher. visible is read when the work finishes, not when it
                // started.
                if (changed) { rebuild(); if (visible) drawFrame() }
            }
        }
    }
}
