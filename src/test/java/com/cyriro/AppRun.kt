package com.cyriro

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's runner, not a test: runs the app in Robolectric as Android would, from its launcher
 * intent, follows each activity it starts, prints each screen's visible texts and writes a PNG of it under
 * target/run/. Where a screen waits for the user, it taps the view the -Drun.clicks list names for that
 * screen (`Screen:viewId,…`, in order, `Screen:@n` for the n-th item of the dialog it shows, or `Screen:viewId=text`
 * to enter text; the default
 * goes from a first launch to the dashboard).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppRun {
    private val clicks = System.getProperty("run.clicks", DEFAULT_CLICKS).split(',').filter { it.isNotBlank() }
        .map { it.substringBefore(':') to it.substringAfter(':') }.toMutableList()
    private val out = File("target/run").apply { deleteRecursively(); mkdirs() }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 0
        while (intent != null && screen < 30) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().visible().get()
            intent = settle(activity)
            while (intent == null && !activity.isFinishing) {
                show(activity, ++screen)
                val click = clicks.firstOrNull { it.first == type.simpleName } ?: break
                clicks.remove(click)
                println(">> tap ${click.second}")
                val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
                if (click.second.startsWith("@")) (dialog as AlertDialog).listView.performItemClick(null, click.second.drop(1).toInt(), 0)
                else if ('=' in click.second) { // `Screen:viewId=text` enters text in a TextView or TextInputLayout
                    val view = activity.findViewById<View>(activity.resources.getIdentifier(click.second.substringBefore('='), "id", activity.packageName))
                    ((view as? TextInputLayout)?.editText ?: view as TextView).setText(click.second.substringAfter('='))
                } else {
                    val id = activity.resources.getIdentifier(click.second, "id", activity.packageName)
                    val view = dialog?.findViewById(id) ?: activity.findViewById<View>(id)
                    generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick() // a label's row
                }
                intent = settle(activity)
            }
        }
    }

    /** Lets the app's background work and main-thread messages run; returns the next activity it started. */
    private fun settle(activity: Activity): Intent? {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(150)
        }
        return null
    }

    private fun show(activity: Activity, screen: Int) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root = dialog?.window?.decorView ?: activity.window.decorView
        println("== screen $screen: ${activity.javaClass.simpleName}${if (dialog != null) " (dialog)" else ""}")
        texts(root).forEach { println("   $it") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "%02d-%s.png".format(screen, activity.javaClass.simpleName)).outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    private fun texts(view: View): List<String> = when {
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
