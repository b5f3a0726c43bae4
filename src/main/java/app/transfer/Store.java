package app.transfer;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;

/**
 * Store holding a value of type T that can be transformed and observed.
 */
public interface Store<T> {
    /**
     * Applies the given transformation to the current value.
     */
    public Object transform(Function2<? super T, ? super Continuation<? super T>, ?> transform, Continuation<? super T> continuation);

    /**
     * Returns the stream of the stored data.
     */
    public Flow<T> getData();
}
