package norterex;

public interface CompletionHandler {
}
