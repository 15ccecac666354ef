package norterex;

/**
 * An operation was asked of something that cannot perform it.
 */
class UnsupportedOperationFailure extends RuntimeException {
}
