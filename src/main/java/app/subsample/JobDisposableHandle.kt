/*
 * Cancels the wrapped coroutine job when a Compose disposable effect is disposed.
 */
package app.subsample

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

class JobDisposableHandle(val job: Job) : DisposableEffectResult {
    override fun dispose() {
        job.cancel()
    }
}
