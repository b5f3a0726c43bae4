package app.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import v9.s_2;
import y9.d_2;

/**
 * Reads and writes values of type T from and to streams.
 */
public interface Serializer<T> {
    /**
     * Returns the default value.
     */
    public T createDefault();

    /**
     * Reads data from the [InputStream] and returns the deserialized object.
     */
    public Object readFrom(InputStream input, d_2<? super T> continuation) throws TransferException;

    /**
     * Writes the object to the [OutputStream].
     */
    public Object writeTo(T transfer, OutputStream output, d_2<? super s_2> continuation) throws IOException;
}
