package app.subsample

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class TouchGuardImageView(context: Context, attr: AttributeSet?) : SubsamplingScaleImageView(context, attr) {
    /**
     * Read on every dispatch, so changing it takes effect from the next touch event.
     */
    var enableMoveByOneFinger: Boolean = false
    /**
     * Updated only while single-finger moves are disabled; otherwise it keeps the value from the
     * last guarded event.
     */
    var touchable: Boolean = false

    // Override dispatchTouchEvent and swallow single-finger touches unless moving by one finger is enabled.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        return if (enableMoveByOneFinger) {
            super.dispatchTouchEvent(event)
        } else {
            // More than one pointer means a pinch or a two-finger pan.
            touchable = event.pointerCount > 1
            if (touchable) {
                // If there are two or more touches,
                // pass the event to the superclass and process it as usual.
                super.dispatchTouchEvent(event)
            } else {
                // If the number of touches is zero or one,
                // do nothing and return true so that the event is not passed to the parent view.
                true
            }
        }
    }
}
