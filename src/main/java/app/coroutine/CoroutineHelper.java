/*
 * Starts a coroutine body by resuming it with Unit through its dispatcher.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.Unit;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class CoroutineHelper {
    // Resumes the intercepted continuation; a failure is passed to the completion and rethrown.
    public static final void startCoroutine(Continuation<? super Unit> receiver, Continuation<?> completion) {
        try {
            DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(receiver), Unit.INSTANCE, null);
        } catch (Throwable e) {
            // completion must be an AbstractCoroutine; the failure completes it exceptionally,
            // then the throwable still reaches the caller.
            Object failure = kotlin.ResultKt.createFailure(e);
            ((kotlinx.coroutines.AbstractCoroutine) completion).resumeWith(failure);
            throw e;
        }
    }
}
