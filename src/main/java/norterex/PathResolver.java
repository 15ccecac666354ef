package norterex;

public interface PathResolver {
  String getPath();
}
