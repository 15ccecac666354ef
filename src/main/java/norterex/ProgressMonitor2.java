package norterex;

/**
 * Follows a repository operation, such as the Git-Flow init.
 */
public class ProgressMonitor2 extends ProgressMonitor {
}
