package app.transfer;

import y9.d_2;

/**
 * Callback that receives a {@link TransferException}.
 */
public interface Receiver<T> {
    public Object receive(TransferException exception, d_2<? super T> continuation);
}
