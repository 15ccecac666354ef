package norterex;

/**
 * Told when a piece of work is complete.
 */
public interface CompletionHandler {
    /**
     * Does nothing, for callers that have nothing to do on completion.
     */
    CompletionHandler NONE = () -> {
    };

    void completed();
}
