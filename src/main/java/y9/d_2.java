package y9;

/**
 * The continuation that a call of the {@code app.transfer} interfaces answers through.
 */
public interface d_2<T> {
}
