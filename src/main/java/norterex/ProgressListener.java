package norterex;

public interface ProgressListener {
}
