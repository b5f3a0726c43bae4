package v9;

/**
 * The unit result of the {@code app.transfer} calls that answer no value.
 */
public interface s_2 {
}
