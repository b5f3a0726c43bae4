package app.transfer;

import v9.s_2;
import y9.d_2;

/**
 * Sink that values of type T are written to.
 */
public interface Sink<T> {
    public Object write(T transition, d_2<? super T> continuation);

    public Object flush(d_2<? super s_2> continuation);

    public Object offer(T transition, d_2<? super Boolean> continuation);
}
