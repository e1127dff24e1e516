// Stand-in for Google Play services Tasks API: Task, the outcome of an operation (a result or an exception).
// The stand-ins only make tasks that are already complete: forResult and forException.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult m_Result;
    private final Exception m_Exception;

    private Task(TResult result, Exception exception) {
        m_Result = result;
        m_Exception = exception;
    }

    /** A task that completed successfully with the given result. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    /** A task that failed with the given exception. */
    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return m_Exception == null;
    }

    public TResult getResult() {
        if (m_Exception != null) {
            throw new IllegalStateException("task failed", m_Exception);
        }
        return m_Result;
    }

    /** Throws the task's exception if it is of the given type, otherwise behaves like getResult(). */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(m_Exception)) {
            throw exceptionType.cast(m_Exception);
        }
        return getResult();
    }

    public Exception getException() {
        return m_Exception;
    }

    /** The task is already complete, so the listener is called at once. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
