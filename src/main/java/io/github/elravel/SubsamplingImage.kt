/*
 * Shows an image loaded through Coil inside a zoomable subsampling view in Compose. A coroutine
 * from the composition scope loads the data into a bitmap held in remembered state. The
 * AndroidView update block then pushes that bitmap, the max scale and the one-finger setting into
 * the view. The load job is cancelled when the effect keys change or the composable leaves
 * composition.
 */
package io.github.elravel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import app.subsample.JobDisposableHandle
import app.subsample.TouchGuardImageView
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.davemorrissey.labs.subscaleview.ImageSource
import kotlinx.coroutines.launch

/*
    maxScale:
        Maximum scale factor for zooming. Default value is 2.
    enableMoveByOneFinger:
        When set to true, the
        SubsamplingImage
        can be moved with one finger. Otherwise single-finger touches are swallowed
        and only multi-finger gestures reach the image view.
 */
@Composable
fun SubsamplingImage(
    modifier: Modifier,
    data: Any?,
    maxScale: Float = 2f,
    enableMoveByOneFinger: Boolean = false
) {
    val context = LocalContext.current
    // Keyed on data, so a new source starts again from a null bitmap.
    val bitmap = remember(data) { mutableStateOf<Bitmap?>(null) }
    val scope = rememberCoroutineScope()

    // Restarts when data changes or when the bitmap switches between null and loaded, and
    // disposing the returned handle cancels the earlier load.
    DisposableEffect(data, bitmap.value == null) {
        JobDisposableHandle(
            scope.launch {
                bitmap.value = loadBitmap(context, data)
            }
        )
    }

    AndroidView(
        factory = {
            TouchGuardImageView(it, null).apply {
                this.enableMoveByOneFinger = enableMoveByOneFinger
            }
        },
        modifier = modifier,
        update = {
            it.maxScale = maxScale
            it.enableMoveByOneFinger = enableMoveByOneFinger
            bitmap.value?.let { bitmap ->
                it.setImage(ImageSource.bitmap(bitmap))
            }
        }
    )
}

private suspend fun loadBitmap(context: Context, data: Any?): Bitmap? {
    // Hardware bitmaps are turned off so the result is an ordinary software bitmap the view can
    // draw.
    val request = ImageRequest.Builder(context)
        .data(data)
        .allowHardware(false)
        .build()
    val result = ImageLoader(context).execute(request)
    // Yields null when the request fails or the drawable is not a BitmapDrawable, leaving the view
    // without an image.
    return ((result as? SuccessResult)?.drawable as? BitmapDrawable)?.bitmap
}
