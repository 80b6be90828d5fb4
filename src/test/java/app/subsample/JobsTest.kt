/*
 * Robolectric tests host SubsamplingImage in a ComposeView inside a real activity, then search the
 * view tree for the TouchGuardImageView it creates and poll until that view reports the expected
 * sWidth. One test swaps the shown data through Compose state, and another sends synthetic move
 * events straight to a guard view.
 */
package app.subsample

import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import io.github.elravel.SubsamplingImage
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.coroutines.Job
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Depth-first search that returns the first TouchGuardImageView found, or null.
     */
    private fun find(v: View?): TouchGuardImageView? = v as? TouchGuardImageView
        ?: (v as? ViewGroup)?.run { (0 until childCount).firstNotNullOfOrNull { find(getChildAt(it)) } }

    // Null when no image sWidth wide shows within the rounds.
    private fun await(sWidth: Int, rounds: Int = 100): TouchGuardImageView? {
        repeat(rounds) {
            // Idling the main looper runs pending frames and callbacks; the sleep below lets real
            // time pass between rounds.
            ShadowLooper.idleMainLooper(50, MILLISECONDS)
            find(activity.window.decorView)?.takeIf { it.sWidth == sWidth }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun subsamplingImageShowsEachLoadedImageAndKeepsItWhenLoadFails() {
        val data = mutableStateOf<Any?>(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))
        val one = mutableStateOf(false)
        activity.setContentView(ComposeView(activity).apply { setContent { SubsamplingImage(Modifier, data.value, 4f, one.value) } })
        // The first bitmap is 40 pixels wide, so its view is awaited by sWidth 40.
        assertEquals(4f, await(40)!!.maxScale)
        one.value = true
        data.value = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888)
        assertTrue(await(60)!!.enableMoveByOneFinger)
        data.value = File("missing.png")
        // Twenty rounds of at least 70 ms each; null means no view ever reported sWidth 0 after
        // the missing file.
        assertNull(await(0, 20))
    }

    /**
     * Builds a move event with the given pointer count and pointer ids 0 up to fingers minus 1.
     */
    private fun touch(fingers: Int) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, fingers,
        Array(fingers) { MotionEvent.PointerProperties().apply { id = it } }, Array(fingers) { MotionEvent.PointerCoords() },
        0, 0, 1f, 1f, 0, 0, 0, 0)

    @Test
    fun touchGuardSwallowsOneFingerUnlessMovesByOneFingerAreEnabled() {
        val view = TouchGuardImageView(activity, null)
        var reached = 0
        view.setOnTouchListener { _, _ -> reached++; true }
        assertTrue(view.dispatchTouchEvent(touch(1)))
        view.dispatchTouchEvent(touch(2))
        view.enableMoveByOneFinger = true
        view.dispatchTouchEvent(touch(1))
        // Two calls reached the listener, the two-finger event and the one-finger event after
        // enabling, so the first one-finger event was consumed yet never reached it.
        assertEquals(2, reached)
    }

    @Test
    fun jobDisposableHandleCancelsItsJob() = Job().let {
        JobDisposableHandle(it).dispose()
        assertTrue(it.isCancelled)
    }
}
