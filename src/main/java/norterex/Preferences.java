package norterex;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user's preferences, kept in the settings: the dictionary file of the spell checker, the
 * hosting providers' switch, the date format, the editor font and the theme. The groups of
 * preferences (hosting, dates, appearance, the root) are this object itself.
 */
public final class Preferences {
  public static final String DICTIONARY = "spellCheck.dictionary";
  public static final String HOSTING = "hosting.enabled";
  public static final String DATE_FORMAT = "dateFormat";
  public static final String EDITOR_FONT = "editor.font";
  public static final String THEME = "theme";

  private final Settings settings;

  public Preferences(@NotNull Settings settings) {
    this.settings = settings;
  }

  /**
   * A checker over the dictionary that the settings name; null when none is named or it can't be
   * read.
   */
  @Nullable
  public SpellChecker supplySpellCheck() {
    String dictionary = settings.getString(DICTIONARY);
    // A blank name counts as none, so no path is built from whitespace.
    if (StringUtils.isBlank(dictionary)) {
      return null;
    }
    try {
      return SpellChecker.load(Paths.get(dictionary));
    }
    catch (IOException | RuntimeException e) {
      LogFactory.getLog("norterex.spellCheck").warn("Can't read dictionary " + dictionary + ": " + e);
      return null;
    }
  }

  /**
   * Every group getter returns this object, so all groups read the same settings.
   */
  @NotNull
  public Preferences getHostingSettings() {
    return this;
  }

  @NotNull
  public Preferences getDateSettings() {
    return this;
  }

  @NotNull
  public Preferences getAppearance() {
    return this;
  }

  @NotNull
  public Preferences getSettingsRoot() {
    return this;
  }

  /**
   * Whether hosting providers are used; they are unless the setting is false.
   */
  public boolean isEnabled() {
    return settings.getBoolean(HOSTING, true);
  }

  @NotNull
  public DateFormat getDateFormat() {
    String format = settings.getString(DATE_FORMAT);
    // A new format on each call, since a SimpleDateFormat must not be shared across threads; a
    // pattern it can't parse makes the constructor throw IllegalArgumentException.
    return new SimpleDateFormat(format != null ? format : "yyyy-MM-dd HH:mm");
  }

  /**
   * The editor font, as SWT's FontData writes it; null for the system's.
   */
  @NotNull
  public Value getEditorFont() {
    // The Value is never null; its value is null when no font is set.
    return new Value(settings.getString(EDITOR_FONT));
  }

  @NotNull
  public Value getTheme() {
    String theme = settings.getString(THEME);
    // Without a setting the theme is light.
    return new Value(theme != null ? theme : "light");
  }

  /**
   * The value of a preference, also known as its name.
   */
  public static final class Value {
    private final String value;

    /**
     * Package-private, so only this package makes values.
     */
    Value(@Nullable String value) {
      this.value = value;
    }

    @Nullable
    public String getValue() {
      return value;
    }

    /**
     * The same string as getValue; both may be null.
     */
    @Nullable
    public String getName() {
      return value;
    }
  }
}
