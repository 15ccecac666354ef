package norterex;

/**
 * The user's preferences.
 */
public class Preferences {
}
