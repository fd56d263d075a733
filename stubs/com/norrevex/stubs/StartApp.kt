// The app's start as its users' host would make it, with Robolectric standing in for the Android device (a device
// is not rebuilt): it starts the stub server of stubs/ on the port that the settings (environment.properties)
// name, launches the launcher activity, and prints the texts of the visible views. Where Robolectric's native
// graphics load, it also writes the screen to target/screen.png (target/screen-N.png after each tap). The system
// property `taps` names views or toolbar menu items to tap in turn by their text ("Get started,…") or a view by its
// id ("#playSongImage"); the screen is shown after each, and an activity that a tap starts is launched in its place.
// Its media player plays the seed's audio files.
// Run: see the README's start command.
package com.norrevex.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.norrevex.fmskit.services.Environment
import com.norrevex.genesisapp.MainActivity
import java.io.File
import java.net.URI
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = ServicePlanningStubServer.start(URI(Environment.current().servicePlanningBaseUrl).port)
        try {
            // The device's media: the seed's audio files (their URLs lie on an outside host), each as long as the seed says.
            for (song in readSeed("servicePlanningSeed.json")["songs"] as List<*>) for (file in (song as Map<*, *>)["files"] as List<*>) {
                val seconds = (file as Map<*, *>)["seconds"] as Long? ?: continue
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file["fileUrl"] as String), ShadowMediaPlayer.MediaInfo(seconds.toInt() * 1000, 0))
            }
            var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            show(activity, "screen")
            System.getProperty("taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .forEachIndexed { index, text ->
                    // The topmost of the views that say it, or have the id "#name" (those drawn last).
                    val id = if (text.startsWith("#")) activity.resources.getIdentifier(text.drop(1), "id", activity.packageName) else 0
                    val view = visible(activity.window.decorView).lastOrNull {
                        if (id != 0) it.id == id else (it as? TextView)?.text?.toString() == text
                    }
                    val item = visible(activity.window.decorView).filterIsInstance<Toolbar>().firstOrNull()?.menu?.let { menu ->
                        (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title?.toString() == text }
                    }
                    when {
                        // A row's text is tapped through the row that takes the click.
                        view != null -> (generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick()
                        item != null -> shadowOf(activity).clickMenuItem(item.itemId)
                        else -> error("No visible view or menu item says \"$text\"")
                    }
                    shadowOf(activity).nextStartedActivity?.let { intent ->
                        @Suppress("UNCHECKED_CAST")
                        val started = Class.forName(intent.component!!.className) as Class<out Activity>
                        activity = Robolectric.buildActivity(started, intent).setup().get()
                    }
                    show(activity, "screen-${index + 1}")
                }
        } finally {
            server.stop()
        }
    }

    /** Lets the app answer its calls to the stub server and the device's clock run (2 s), then prints and draws the screen. */
    private fun show(activity: Activity, name: String) {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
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

    /** The views shown on the screen (not those of a pager's page beside it), in drawing order. */
    private fun visible(view: View): List<View> = if (!view.isShown || !view.getGlobalVisibleRect(Rect())) emptyList() else
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visible(group.getChildAt(it)) } } ?: emptyList())
}
