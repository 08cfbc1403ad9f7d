/*
 * Builds the chosen activity through create, start and resume, and runs its main looper. It then
 * draws the window's decor view into a bitmap and writes that bitmap out as a PNG.
 */
package com.dordafen.marcopolo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, where Robolectric is its host: not a test, so the plain test command skips
 * it. `mvn test -Dtest=Launch [-Dactivity=DeepLinkTestActivity]` starts MainActivity (or the named
 * activity), lets it settle and writes what its window shows to target/<activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        // The name must be a class in this package; an unknown name stops the run with
        // ClassNotFoundException.
        val name = System.getProperty("activity") ?: "MainActivity"
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName("com.dordafen.marcopolo.$name") as Class<Activity>
        val activity = Robolectric.buildActivity(type).setup().get()
        // A second of looper time lets posted work and the first frame run before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val view = activity.window.decorView
        // The view's laid-out size sets the bitmap size; native graphics mode makes the drawing
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/$name.png")
    }
}
