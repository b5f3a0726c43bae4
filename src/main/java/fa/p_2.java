package fa;

/**
 * The two-argument transform that {@code app.transfer.Store} and {@code Transformer} apply.
 */
public interface p_2<P1, P2, R> {
}
