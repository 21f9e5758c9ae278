package functions;

/**
 * Represents a predicate (boolean) valued function of one argument.
 */
public interface ValuePredicate {
    /**
     * Evaluates this predicate on the given argument.
     */
    boolean test(Object obj);
}
