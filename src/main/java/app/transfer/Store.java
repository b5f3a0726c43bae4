package app.transfer;

import fa.p_2;
import sa.b_2;
import y9.d_2;

/**
 * Store holding a value of type T that can be transformed and observed.
 */
public interface Store<T> {
    /**
     * Applies the given transformation to the current value.
     */
    public Object transform(p_2<? super T, ? super d_2<? super T>, ?> transform, d_2<? super T> continuation);

    /**
     * Returns the stream of the stored data.
     */
    public b_2<T> getData();
}
