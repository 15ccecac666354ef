package norterex;

/**
 * The history of the file that a comparison shows.
 */
public class FileHistory {
}
