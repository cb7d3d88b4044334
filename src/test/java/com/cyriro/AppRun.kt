package com.cyriro

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's runner, not a test: runs the app in Robolectric as Android would, from its launcher
 * intent, follows each activity it starts, prints each screen's visible texts and writes a PNG of it under
 * target/run/. Where a screen waits for the user, it taps the view the -Drun.clicks list names for that
 * screen (`Screen:viewId,…`, in order; a view, its n-th row as `viewId@n`, or a drawer, toolbar or options menu item;
 * `Screen:@n` for the n-th item of the dialog it shows; `Screen:viewId=text` to enter text; `Screen:back`;
 * `Screen:>cehprep://…` or `Screen:>class` to open a deep link or an activity as `am start` would. When an
 * activity finishes, the run goes back to the one under it; it ends when the clicks for the shown screen run out. The default
 * goes from a first launch to the dashboard).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppRun {
    /**
     * "A:x,,B:y" parses to [(A, x), (B, y)], with blank entries dropped. An entry without a colon
     * gives the whole entry as both screen and action.
     */
    private val clicks = System.getProperty("run.clicks", DEFAULT_CLICKS).split(',').filter { it.isNotBlank() }
        .map { it.substringBefore(':') to it.substringAfter(':') }.toMutableList()
    private var toast: String? = null
    /**
     * Emptied at the start of each run so images from a previous run do not mix in.
     */
    private val out = File("target/run").apply { deleteRecursively(); mkdirs() }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var intent: Intent? = launcher
        val stack = mutableListOf<Pair<ActivityController<Activity>, Intent>>() // the open activities, with their intents
        var screen = 0
        // Capping the run at 80 screens ends a run that cycles between screens.
        while (screen < 80) {
            val activity = if (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                println(">> start ${type.simpleName}")
                // visible() attaches the window so views get laid out and can be drawn. The intent
                // is kept for returning the result later.
                Robolectric.buildActivity(type, intent).setup().visible().also { stack += it to intent!! }.get()
            } else { // the shown activity finished: back to the one under it, with its result
                val (done, doneIntent) = stack.removeAt(stack.size - 1)
                // Also drops activities that finished on their own meanwhile. If none remain, the
                // run ends.
                stack.removeAll { it.first.get().isFinishing }
                val back = stack.lastOrNull()?.first ?: return
                println(">> ${done.get().javaClass.simpleName} finished")
                // Paused and resumed around the result, so the result arrives before onResume as
                // on a device.
                back.pause()
                // An activity started without a request code has no result to receive. That
                // failure is ignored.
                runCatching { shadowOf(back.get()).receiveResult(doneIntent, shadowOf(done.get()).resultCode, shadowOf(done.get()).resultIntent) }
                back.resume().get()
            }
            intent = settle(activity)
            while (intent == null && !activity.isFinishing) {
                show(activity, ++screen)
                // Clicks match the activity's simple name and are used in list order. When none is
                // left for this screen, the run ends.
                val click = clicks.firstOrNull { it.first == activity.javaClass.simpleName } ?: return
                clicks.remove(click)
                println(">> tap ${click.second}")
                // Taken before the action, which may dismiss the dialog.
                val dialog = dialogOf(activity)
                if (click.second == "back") activity.onBackPressed()
                else if (click.second.startsWith(">")) activity.startActivity( // as `am start` would: a deep link, or an activity
                    if ("://" in click.second) Intent(Intent.ACTION_VIEW, Uri.parse(click.second.drop(1))).setComponent(launcher.component)
                    else Intent().setClassName(activity, click.second.drop(1)))
                else if (click.second.startsWith("@")) { // the n-th item of the dialog's list
                    val n = click.second.drop(1).toInt()
                    val list = views(dialog!!.window!!.decorView).first { it is ListView || it.javaClass.name.endsWith("RecyclerView") }
                    // Child n is the n-th laid-out row, not the adapter position, so row n must be
                    // on screen.
                    if (list is ListView) list.performItemClick(null, n, 0) else (list as ViewGroup).getChildAt(n).performClick()
                }
                else if ('=' in click.second) { // `Screen:viewId=text` enters text in a TextView or TextInputLayout
                    val view = viewOf(activity, idOf(activity, click.second.substringBefore('=')))
                    ((view as? TextInputLayout)?.editText ?: view as TextView).setText(click.second.substringAfter('='))
                } else { // a view (`viewId@n`: its n-th row), else a drawer, toolbar or options menu item
                    val id = idOf(activity, click.second.substringBefore('@'))
                    var view = viewOf(activity, id)
                    if ('@' in click.second) view = (view as ViewGroup).getChildAt(click.second.substringAfter('@').toInt())
                    // Walks up to the first clickable ancestor, so an id on a label inside a
                    // clickable row still works. It throws if no ancestor is clickable.
                    if (view != null) generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
                    else views(activity.window.decorView).mapNotNull { (it as? NavigationView)?.menu ?: (it as? Toolbar)?.menu }
                        .firstOrNull { it.findItem(id) != null }?.performIdentifierAction(id, 0) ?: shadowOf(activity).clickMenuItem(id)
                }
                intent = settle(activity)
            }
        }
    }

    /** Lets the app's background work and main-thread messages run; returns the next activity it started. */
    private fun settle(activity: Activity): Intent? {
        // Up to 40 rounds of 150 ms, about 6 s, lets work on real background threads post back.
        // Returns at the first in-app activity started.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            // An intent with no component, such as a browser or share intent, is printed and
            // skipped.
            shadowOf(activity).nextStartedActivity?.let { if (it.component != null) return it else println(">> outside the app: $it") }
            Thread.sleep(150)
        }
        return null
    }

    private fun show(activity: Activity, screen: Int) {
        val dialog = dialogOf(activity)
        val root = dialog?.window?.decorView ?: activity.window.decorView
        println("== screen $screen: ${activity.javaClass.simpleName}${if (dialog != null) " (dialog)" else ""}")
        texts(root).forEach { println("   $it") }
        // The latest toast stays latest, so it is printed only when it differs from the one
        // printed before.
        ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { toast = it; println("   (toast) $it") }
        // A view of zero size still gets a 1×1 bitmap, since createBitmap rejects zero.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Named like 03-DashboardActivity.png, so the files sort in screen order.
        File(out, "%02d-%s.png".format(screen, activity.javaClass.simpleName)).outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    private fun idOf(activity: Activity, name: String) = activity.resources.getIdentifier(name, "id", activity.packageName)

    /** The view [id] of the shown dialog, else of [activity]: a shown one before a hidden one. */
    private fun viewOf(activity: Activity, id: Int): View? {
        val found = listOfNotNull(dialogOf(activity)?.window?.decorView, activity.window.decorView).asSequence()
            .flatMap { views(it) }.filter { it.id == id }
        return found.firstOrNull { it.isShown } ?: found.firstOrNull()
    }

    /** The dialog [activity] shows, if any. */
    private fun dialogOf(activity: Activity) =
        ShadowDialog.getLatestDialog()?.takeIf { dialog ->
            dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
        }

    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    private fun texts(view: View): List<String> = when {
        // Hidden views and all their children are skipped.
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        const val DEFAULT_CLICKS = "OnboardingSplashActivity:buttonGetStarted,AuthActivity:buttonContinueWithoutSigningUp," +
            "OnboardingCreateAccountActivity:buttonSkip,OnboardingCreateAccountActivity:buttonSkip,OnboardingCreateAccountActivity:@0," +
            "DashboardActivity:md_buttonDefaultNegative"
    }
}
