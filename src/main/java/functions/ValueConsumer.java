package functions;

/**
 * Represents an operation that accepts one argument and returns nothing.
 */
public interface ValueConsumer {

    /**
     * Performs the operation on the given argument.
     */
    void accept(Object obj);
}
