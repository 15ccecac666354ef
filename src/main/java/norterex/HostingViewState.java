package norterex;

/**
 * The view state that renders comments (see AbstractHostingProvider.setCommentRenderer).
 */
public class HostingViewState extends ViewState {
}
