package app.transfer;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Applies a transformation to a value of type T.
 */
public interface Transformer<T> {
    public Object transform(Function2<? super T, ? super Continuation<? super T>, ?> transform, Continuation<? super T> continuation);
}
