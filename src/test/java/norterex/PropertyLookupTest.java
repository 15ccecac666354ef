/*
 * Tests that options and integer lookups read system properties, alternate keys and a settings
 * file, with the system property winning and integers clamped to their bounds. loadFile writes
 * norterex.properties into a temp directory, points norterex.settingsDir at it and reloads
 * PropertyLookup. After each test the file is emptied and reloaded and every key in KEYS is
 * cleared, so no value leaks into the next test.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.miratra.q.core.prop.IntOptionBuilder;
import com.miratra.q.core.prop.QPropDescI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyLookupTest {
  /**
   * Every system property the tests set, cleared after each test.
   */
  private static final String[] KEYS = {"json.enableGzip", "core.push.onlyToFirstMatchingTarget",
    "push.onlyToFirstMatchingTarget", "gitflow.external.avh1.12", "test.int", "norterex.settingsDir"};

  @TempDir
  Path settingsDir;

  @AfterEach
  void clear() throws Exception {
    // Reloading an empty file drops values that an earlier test loaded.
    loadFile("");
    for (String key : KEYS) {
      System.clearProperty(key);
    }
  }

  private void loadFile(String lines) throws Exception {
    Files.writeString(settingsDir.resolve("norterex.properties"), lines);
    System.setProperty("norterex.settingsDir", settingsDir.toString());
    PropertyLookup.load("norterex");
  }

  @Test
  void optionsGiveTheirDefaults() {
    // Defaults are false, false and true.
    assertFalse(new GzipSettingProp().getValue());
    assertFalse(new PushFirstTargetOption().getValue());
    assertTrue(new GitFlowAvhOption().getValue());
  }

  @Test
  void optionsReadSystemPropertiesAndAlternates() {
    System.setProperty("json.enableGzip", "true");
    System.setProperty("gitflow.external.avh1.12", "false");
    // The push option also reads the key without its "core." prefix.
    System.setProperty("push.onlyToFirstMatchingTarget", "true");
    assertTrue(new GzipSettingProp().getValue());
    assertFalse(new GitFlowAvhOption().getValue());
    assertTrue(new PushFirstTargetOption().getValue());
  }

  @Test
  void systemPropertyWinsOverTheFile() throws Exception {
    loadFile("core.push.onlyToFirstMatchingTarget=true\ntest.file.int=7\n");
    assertTrue(new PushFirstTargetOption().getValue());
    System.setProperty("core.push.onlyToFirstMatchingTarget", "false");
    assertFalse(new PushFirstTargetOption().getValue());
    // Values in the file are read too: 7 lies within 0 to 10.
    assertEquals(7, PropertyLookup.getInt("test.file.int", 0, 10, 3));
  }

  @Test
  void intsKeepWithinBounds() {
    System.setProperty("test.int", "99");
    // 99 is clamped to the maximum 10, -5 to the minimum 1, and text that is not a number gives
    // the default 3.
    assertEquals(10, PropertyLookup.getInt("test.int", 1, 10, 3));
    System.setProperty("test.int", "-5");
    assertEquals(1, PropertyLookup.getInt("test.int", 1, 10, 3));
    System.setProperty("test.int", "many");
    assertEquals(3, PropertyLookup.getInt("test.int", 1, 10, 3));
  }

  @Test
  void intOptionReadsTheAnnotationOfItsAnonymousSubclass() {
    System.setProperty("test.int", "500");
    // The annotation sits on the anonymous subclass, and build reads it from there: 500 is clamped
    // to the max of 100.
    assertEquals(100, new @QPropDescI(key = "test.int", def = 5, max = 100, desc = "") IntOptionBuilder() {}.build());
    System.clearProperty("test.int");
    // Neither the key nor its alternate is set, so the default 5 is returned.
    assertEquals(5, new @QPropDescI(key = "test.int", alternates = "test.other", def = 5, desc = "") IntOptionBuilder() {}.build());
  }
}
