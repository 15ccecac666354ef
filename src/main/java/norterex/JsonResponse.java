package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parsed answer and its headers (name to the values joined by newlines).
 */
public class JsonResponse
{
  @Nullable
  public final Object value;
  @NotNull
  public final Map headers;

  /**
   * The map is kept as given, not copied, so later changes to it show here.
   */
  public JsonResponse( @Nullable Object value, @NotNull Map headers )
  {
    this.value = value;
    this.headers = headers;
  }
}
