package functions;

/**
 * Represents a void action.
 */
public interface Action {

    /**
     * Runs the action.
     */
    void run();
}
