package app.coroutine;

import kotlin.coroutines.c_2;
import kotlin.m_2;

import kotlinx.coroutines.internal.i_2;

import l0.StringUtils;

public final class CoroutineHelper {
    // Resumes the intercepted continuation; a failure is passed to the completion and rethrown.
    public static final void startCoroutine(c_2<? super m_2> receiver, c_2<?> completion) {
        try {
            i_2.a(StringUtils.n(receiver), m_2.a, null);
        } catch (Throwable e) {
            // The completion receives the failure wrapped as a result before the exception reaches
            // the caller.
            Object failure = kotlin.c_2.b(e);
            ((kotlinx.coroutines.a_2) completion).e(failure);
            throw e;
        }
    }
}
