package norterex;

/**
 * How highlighted lines of a side are shown.
 */
public enum HighlightStyle {
    /**
     * These name the side whose highlighted lines are styled.
     */
    LEFT, RIGHT
}
