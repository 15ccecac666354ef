package norterex;

public enum Priority {
    NORMAL
}
