package app.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Reads and writes values of type T from and to streams.
 */
public interface Serializer<T> {
    /**
     * Returns the default value.
     */
    public T createDefault();

    /**
     * Reads data from the {@link InputStream} and returns the deserialized object.
     */
    public Object readFrom(InputStream input, Continuation<? super T> continuation) throws TransferException;

    /**
     * Writes the object to the {@link OutputStream}.
     */
    public Object writeTo(T value, OutputStream output, Continuation<? super Unit> continuation) throws IOException;
}
