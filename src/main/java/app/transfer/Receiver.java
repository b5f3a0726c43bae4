package app.transfer;

import kotlin.coroutines.Continuation;

/**
 * Callback that receives a {@link TransferException}.
 */
public interface Receiver<T> {
    public Object receive(TransferException exception, Continuation<? super T> continuation);
}
