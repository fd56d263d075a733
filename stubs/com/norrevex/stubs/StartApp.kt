// The app's start as its users' host would make it, with Robolectric standing in for the Android device (a device
// is not rebuilt): it starts the stub server of stubs/ on the port that the settings (environment.properties)
// name, launches the launcher activity, and prints the texts of the visible views. Where Robolectric's native
// graphics load, it also writes the screen to target/screen.png (target/screen-N.png after each tap). The system
// property `taps` names views to tap in turn by their text ("Get started,…"); the screen is shown after each.
// Run: see the README's start command.
package com.norrevex.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norrevex.fmskit.services.Environment
import com.norrevex.genesisapp.MainActivity
import java.io.File
import java.net.URI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = ServicePlanningStubServer.start(URI(Environment.current().servicePlanningBaseUrl).port)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            show(activity, "screen")
            System.getProperty("taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .forEachIndexed { index, text ->
                    val view = visible(activity.window.decorView).firstOrNull { (it as? TextView)?.text?.toString() == text }
                        ?: error("No visible view says \"$text\"")
                    view.performClick()
                    show(activity, "screen-${index + 1}")
                }
        } finally {
            server.stop()
        }
    }

    /** Lets the app answer its calls to the stub server (bounded), then prints and draws the screen. */
    private fun show(activity: Activity, name: String) {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        println("---- ${activity.javaClass.simpleName}: ${activity.title}")
        visible(root).mapNotNull { (it as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) }.forEach { println(it) }
        try {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("(screen drawn to target/$name.png)")
        } catch (e: Throwable) {
            println("(no picture: ${e.message})")
        }
    }

    private fun visible(view: View): List<View> = if (!view.isShown) emptyList() else
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visible(group.getChildAt(it)) } } ?: emptyList())
}
