/*
 * Tests CommercialNag from outside its package: the licence status it reports when created, that
 * it opens no window and adds no text while no licence is accepted, the localized nag text, and
 * how its debug system properties are held in range. Settings go to one temporary directory for
 * the whole class. After each test the licence file, default locale, Chinese flag and server URL
 * property are reset, so no test's leftovers reach the next.
 */
package norterex;

import static norterex.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.eclipse.swt.widgets.*;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.CommercialNag;

class CommercialNagTest {
  @TempDir
  static Path dir;
  static final Locale locale = Locale.getDefault();

  @BeforeAll
  static void settingsDir() {
    System.setProperty("norterex.settingsDir", dir.toString());
  }

  @AfterEach
  void clear() throws IOException {
    Files.deleteIfExists(dir.resolve("license"));
    Locale.setDefault(locale);
    Localization.setChinese(false);
    System.clearProperty("license.serverUrl");
  }

  @AfterAll
  static void unset() {
    System.clearProperty("norterex.settingsDir");
  }

  // what a started program does with the nag: nothing, behind the licence check
  static void nothingNags(CommercialNag nag) {
    Shell shell = new Shell(DISPLAY);
    PageHost host = new PageHost(shell);
    // Counting the display's shells before the calls lets the check below catch any dialog or
    // window the nag opens.
    int shells = DISPLAY.getShells().length;
    // Runs the nag through the steps a started program takes: initialize, the due check, then the
    // purchase offer in the page host.
    nag.initialize(new LicenseState(Settings.getInstance()), new LicenseValidator(), ConfigLocation.global(), true);
    nag.showNagIfDue(new ProgressListener());
    nag.addPurchaseOffer(host);
    idle();
    assertFalse(nag.hasLicense() || nag.isActive());
    assertEquals(shells, DISPLAY.getShells().length);
    assertEquals("\n", texts(shell));
    shell.dispose();
  }

  @Test
  void licenceAtStartIsRefused() throws Exception {
    CommercialNag nag = CommercialNag.create();
    // With no licence file written yet, the status is "?".
    assertEquals("?", nag.getStatus());
    nothingNags(nag);
    Files.writeString(dir.resolve("license"), "KEY");
    // Starts a separate Java process whose first output line becomes license.serverUrl. While that
    // process runs, the written key is reported as refused.
    Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/licenseserver/LicenseServerStandIn.java").start();
    try {
      System.setProperty("license.serverUrl", new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine());
      nag = CommercialNag.create();
      assertEquals("err-refused by the licence server stand-in", nag.getStatus());
      nothingNags(nag);
      assertFalse(LicenseValidator.isAccepted(new LicenseValidator(), new LicenseState(Settings.getInstance())));
    } finally {
      standIn.destroy();
      // Waiting for the process to end means the next create finds nothing answering at the URL
      // that is still set.
      standIn.waitFor();
    }
    nag = CommercialNag.create();
    assertTrue(nag.getStatus().startsWith("err-no answer from the licence server"), nag.getStatus());
    nothingNags(nag);
    System.clearProperty("license.serverUrl");
    // Once the property is cleared, the status is a distinct error that names the property.
    assertEquals("err-no licence server (license.serverUrl)", CommercialNag.create().getStatus());
  }

  @Test
  void nagTextFollowsTheLocale() throws Exception {
    // Before any licence file exists, the non-commercial reminder text opens with an English
    // heading followed by the notice about the Git email.
    String text = CommercialNag.buildNagText("Li Lei", "li@example.com", "reminder-non-commercial", CommercialNag.create());
    assertTrue(text.startsWith("*Registration of a non-commercial license*\nYour non-commercial license will be tied to your configured Git email"), text);
    Path config = dir.resolve(".gitconfig");
    // Name and email go into a separate config file, which ConfigReader then reads back. They
    // don't come from the user's own Git config.
    Git.run(dir, "config", "--file", config.toString(), "user.name", "Li Lei");
    Git.run(dir, "config", "--file", config.toString(), "user.email", "li@example.com");
    ConfigDocument global = ConfigReader.read(InputSources.openInputStream(new ConfigLocation(config).getPath()));
    Files.writeString(dir.resolve("license"), "KEY");
    // With a licence file present and the default locale switched to simplified Chinese, the text
    // has a Chinese heading and a registration line with the name and email URL-encoded in its
    // query.
    Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
    text = CommercialNag.buildNagText(global.getValue("user", null, "name"), global.getValue("user", null, "email"), "reminder-non-commercial", CommercialNag.create());
    assertEquals("*注册非商业许可证*\n要申请非商业许可，请至[https://www.examplevendor.example/register?name=Li+Lei&email=li%40example.com www.examplevendor.example]\n", text);
    // DateUtils.create counts months from one, whereas Calendar's month constants start at zero.
    assertEquals(new GregorianCalendar(2019, Calendar.APRIL, 15).getTime(), DateUtils.create(2019, 4, 15));
    // A ConfigLocation on a path that doesn't exist reports a null path.
    assertNull(new ConfigLocation(dir.resolve("none")).getPath());
  }

  @Test
  void debugPropertiesKeepToTheirRanges() throws Exception {
    // Each property is set out of range, and the freshly loaded class must hold it within range:
    // 99999999 becomes 10800000, -1 days becomes 0, and a frequency of 0 becomes 1.
    Map<String, Integer> expected = Map.of("delayBetweenNags", 10800000, "nagDelayDaysAfterRelease", 0, "nagEvaluationFrequencyDays", 1);
    Map<String, String> given = Map.of("delayBetweenNags", "99999999", "nagDelayDaysAfterRelease", "-1", "nagEvaluationFrequencyDays", "0");
    given.forEach((name, value) -> System.setProperty("debug.cmode." + name, value));
    URL classes = CommercialNag.class.getProtectionDomain().getCodeSource().getLocation();
    // The loader sees only CommercialNag's code location and has the platform loader as its
    // parent, so it defines a second copy of the class whose static fields are initialized again
    // from the properties just set.
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
      // Passing true runs the static initializer now rather than on first use.
      Class<?> type = Class.forName(CommercialNag.class.getName(), true, loader);
      for (String name : expected.keySet()) {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        assertEquals(expected.get(name), field.getInt(null), name);
      }
    } finally {
      // The properties are cleared in finally so that later tests see none of them, even after a
      // failed assertion.
      given.keySet().forEach(name -> System.clearProperty("debug.cmode." + name));
    }
  }
}
