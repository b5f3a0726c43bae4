package app.transfer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Sink that values of type T are written to.
 */
public interface Sink<T> {
    public Object write(T value, Continuation<? super T> continuation);

    public Object flush(Continuation<? super Unit> continuation);

    public Object offer(T value, Continuation<? super Boolean> continuation);
}
