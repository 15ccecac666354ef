package norterex;

/**
 * Lets a slow hosting task be cancelled.
 */
public class TaskMonitor extends ProgressMonitor {
}
