package com.example.epayslip

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The app's start (not a test: the normal test run skips it): launches the manifest's launcher activity under
// Robolectric, with the Firebase stand-ins, and prints the text on screen. Run: mvn -B test -Dtest=StartApp
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.simpleName} ==")
        printText(activity.window.decorView)
    }

    private fun printText(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is TextInputLayout -> println("${view.hint}: [${view.editText?.text ?: ""}]")
            is Button -> println("(${view.text})")
            is TextView -> if (view.text.isNotBlank() && view.parent?.parent !is TextInputLayout) println(view.text)
        }
        if (view is ViewGroup && view !is TextInputLayout) for (i in 0 until view.childCount) printText(view.getChildAt(i))
    }
}
