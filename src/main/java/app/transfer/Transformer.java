package app.transfer;

import fa.p_2;
import y9.d_2;

/**
 * Applies a transformation to a value of type T.
 */
public interface Transformer<T> {
    public Object transform(p_2<? super T, ? super d_2<? super T>, ?> transform, d_2<? super T> continuation);
}
