package functions;

/**
 * Represents a function of two arguments.
 */
public interface BiTransform {

    /**
     * Applies the function to the two arguments.
     */
    Object apply(Object first, Object second);
}
