package sa;

/**
 * The stream of the data that {@code app.transfer.Store} holds.
 */
public interface b_2<T> {
}
