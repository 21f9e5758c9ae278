package functions;

/**
 * Represents a function of one argument that returns a result.
 */
public interface ValueMapper {

    /**
     * Applies the function to the given argument.
     */
    Object apply(Object obj);
}
