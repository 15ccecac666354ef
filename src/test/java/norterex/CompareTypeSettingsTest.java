/*
 * Checks that the compare type and its automatic-selection flag survive a restart. It runs this
 * class's main in fresh JVMs that share one temporary settings directory, and reads the values
 * each run prints from the child's output.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompareTypeSettingsTest {
  @TempDir
  Path settingsDir;

  /**
   * Run in a JVM of its own: with "write", stores HEAD_VS_INDEX and false; then prints what it reads.
   */
  public static void main(String[] args) {
    CompareTypeSettings settings = new CompareTypeSettings(Settings.getInstance());
    if (args.length > 0) {
      settings.setCompareType(CompareType.HEAD_VS_INDEX);
      settings.setSelectCompareTypeAutomatically(false);
    }
    System.out.print(settings.getCompareType().getName() + " " + settings.isSelectCompareTypeAutomatically());
  }

  private String run(String... args) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // The child gets the test's class path and the temporary settings directory as a system
    // property. Extra arguments follow the class name and arrive as main's args.
    ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
      "-Dnorterex.settingsDir=" + settingsDir, CompareTypeSettingsTest.class.getName());
    builder.command().addAll(Arrays.asList(args));
    // Merging stderr into stdout puts a failing child's stack trace into the assertion message.
    Process process = builder.redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes());
    assertEquals(0, process.waitFor(), out);
    return out;
  }

  @Test
  void storedChoiceIsReadBackByTheNextStart() throws Exception {
    // A first start with nothing stored reads the defaults: working-tree-vs-index, with automatic
    // selection on.
    assertEquals("working-tree-vs-index true", run());
    assertEquals("index-vs-head false", run("write"));
    assertEquals("index-vs-head false", run());
  }

  @Test
  void unknownStoredValueReadsAsDefault() throws Exception {
    // An unrecognized compareType in settings.properties reads as the default, and the flag stays
    // at its default too.
    Files.writeString(settingsDir.resolve("settings.properties"), "compareType=head-vs-nothing\n");
    assertEquals("working-tree-vs-index true", run());
  }
}
