package norterex;

/**
 * What a hosting provider does for the view that shows its pull requests.
 */
public interface ViewController extends PullRequestCreator {
}
