package norterex;

/**
 * Lets the caller of a command stop it; nothing cancels a command yet.
 */
public final class CancelToken {
}
