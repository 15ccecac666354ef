package norterex;

/**
 * Follows a repository operation, such as the Git-Flow init.
 */
public class OperationMonitor extends ProgressMonitor {
}
