/*
 * Exercises BitbucketClient and the static JSON helpers of JsonHttpClient against a
 * BitbucketStandIn child process, plus an in-process HttpServer that gives non-JSON and redirect
 * answers. The child process serves the data in repos.json and prints its base URL as its first
 * output line. start() writes the data and settings and launches both servers, and stop() tears
 * them down, so every test shares one server state. Each test that changes the token, system
 * properties or TLS settings restores them in a finally block.
 */
package norterex;

import static norterex.JsonHttpClient.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.json.simple.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class BitbucketClientTest {
  @TempDir
  static Path dir;
  /**
   * Every process started by standIn(), including the HTTPS one of the TLS test, so stop() can
   * destroy them all.
   */
  static final List<Process> standIns = new ArrayList<>();
  static HttpServer local;
  /**
   * The child JVM and keytool come from the same Java installation as the tests, and the tests'
   * class path is passed on with -cp.
   */
  static String api, web, bin = System.getProperty("java.home") + "/bin/", cp = System.getProperty("java.class.path");
  static final String PRS = "repositories/team/repo/pullrequests";
  /**
   * Created once when the class loads, which is before start() writes the settings and sets
   * bitbucket.apiUrl; the tests hand it API-relative paths or whole URLs.
   */
  static final BitbucketClient client = new BitbucketClient(new HostingDefaults("http://unused.invalid/", "http://unused.invalid/", "http://unused.invalid/", null));

  @BeforeAll
  static void start() throws Exception {
    // Pull request #1 is the only one of team/repo, so the first one created gets #2.
    // busyAnswersAreRetriedAFewTimes relies on the busy counts of 1 and 9: team/busy is expected
    // to answer after retries, and team/down to fail.
    Files.writeString(dir.resolve("repos.json"), "{\"team/repo\": {\"pullrequests\": [{\"id\": 1, \"title\": \"First\", \"state\": \"OPEN\"}]},"
      + " \"team/busy\": {\"busy\": 1}, \"team/down\": {\"busy\": 9}}");
    // The token is set both in the settings file under norterex.settingsDir and through Settings,
    // and the child process is started with --token T, so requests succeed only while the client
    // sends T; one error test swaps it to provoke a 401.
    Files.writeString(Files.createDirectories(dir.resolve("s")).resolve("settings.properties"), "bitbucket.token=T\n");
    System.setProperty("norterex.settingsDir", dir.resolve("s").toString());
    Settings.getInstance().setString(BitbucketClient.TOKEN, "T");
    api = standIn("--token", "T");
    System.setProperty("bitbucket.apiUrl", api);
    // Port 0 lets the system pick a free port, which is read back into web below. Every answer
    // carries the Location header, but only /moved makes it a 301 redirect; all other paths get a
    // 200 with a 13-byte HTML body that is not JSON.
    local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    local.createContext("/", ex -> {
      boolean moved = ex.getRequestURI().getPath().equals("/moved");
      ex.getResponseHeaders().add("Location", "https://localhost:1/2.0/x?a=b");
      ex.sendResponseHeaders(moved ? 301 : 200, 13);
      ex.getResponseBody().write("<html></html>".getBytes());
      ex.close();
    });
    local.start();
    web = "http://127.0.0.1:" + local.getAddress().getPort() + "/";
  }

  /**
   * Runs BitbucketStandIn.java with the source-file launcher, with the data file first and the
   * given options after it, and shows its error output in the test log. The first line it prints
   * is returned as its base URL; readLine blocks until that line arrives and gives null if the
   * process ends first.
   */
  static String standIn(String... options) throws IOException {
    List<String> command = new ArrayList<>(List.of(bin + "java", "-cp", cp,
      "stubs/bitbucket/BitbucketStandIn.java", dir.resolve("repos.json").toString()));
    command.addAll(List.of(options));
    Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    standIns.add(process);
    return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
  }

  @AfterAll
  static void stop() {
    standIns.forEach(Process::destroy);
    local.stop(0);
    System.clearProperty("bitbucket.apiUrl");
    System.clearProperty("norterex.settingsDir");
  }

  static JSONObject json(String text) throws Exception {
    return (JSONObject) new org.json.simple.parser.JSONParser().parse(text);
  }

  static Object get(String path) {
    return client.get(path, JSONObject.class);
  }

  static JSONObject post(String path, String body) throws Exception {
    return (JSONObject) client.post(path, JSONObject.class, json(body));
  }

  @Test
  void requestsChangeTheStandInsData() throws Exception {
    // #1 already exists, so this one is expected as #2, with a web link ending in its number.
    JSONObject pr = post(PRS, "{\"title\": \"Fix\", \"source\": {\"branch\": {\"name\": \"fix\"}}}");
    assertTrue(((String) getRequiredValue(pr, "links/html/href", String.class)).endsWith("/team/repo/pull-requests/2"));
    String comments = PRS + "/2/comments";
    // Builds a thread on #2: an inline comment on f.txt and a reply naming its id as parent. Both
    // are then edited, one by PATCH and one by PUT, and a third comment is created and deleted, so
    // only two remain for the listing.
    Object id = post(comments, "{\"content\": {\"raw\": \"a\"}, \"inline\": {\"path\": \"f.txt\", \"to\": 3}}").get("id");
    String reply = comments + "/" + post(comments, "{\"content\": {\"raw\": \"b\"}, \"parent\": {\"id\": " + id + "}}").get("id");
    client.patch(comments + "/" + id, JSONObject.class, json("{\"content\": {\"raw\": \"a2\"}}"));
    client.put(reply, JSONObject.class, json("{\"content\": {\"raw\": \"b2\"}}"));
    client.delete(comments + "/" + post(comments, "{\"content\": {\"raw\": \"c\"}}").get("id"));
    // request() is used instead of get() because the check needs the response headers as well as
    // the value.
    JsonResponse list = client.request(comments, "GET", false, JSONObject.class, null);
    List<String> texts = new ArrayList<>();
    for (Object o : convertList((JSONArray) getRequiredValue((JSONObject) list.value, "values", JSONArray.class), JSONObject.class)) {
      JSONObject c = (JSONObject) o;
      texts.add(getValue(c, "content/raw", String.class) + " " + getValue(c, "inline/path", String.class) + " " + getValue(c, "parent/id", Long.class));
    }
    assertEquals(List.of("a2 f.txt null", "b2 null " + id), texts);
    // Multiple Vary values are expected in the headers map joined by a line break.
    assertEquals("Accept-Encoding\nAuthorization", list.headers.get("Vary"));

  }

  @Test
  void missingOrMistypedValuesThrow() throws Exception {
    // a/c gives null because a exists but lacks c. Each of the following must throw IOException: a
    // missing object on a required path, a path that steps through the string at a/b, a value of
    // the wrong type, and a list holding the number 1 next to an object.
    JSONObject o = json("{\"a\": {\"b\": \"text\"}, \"list\": [{}, 1]}");
    assertNull(getValue(o, "a/c", String.class));
    assertThrows(IOException.class, () -> getRequiredValue(o, "x/b", String.class));
    assertThrows(IOException.class, () -> getValue(o, "a/b/c", String.class));
    assertThrows(IOException.class, () -> getValue(o, "a/b", Long.class));
    assertThrows(IOException.class, () -> convertList((JSONArray) o.get("list"), JSONObject.class));
  }

  @Test
  void errorsGiveTheServersMessageOrTheOriginal() {
    // The error text in the server's JSON body becomes the exception message.
    assertEquals("Repository team/none not found",
      assertThrows(ApiErrorException.class, () -> get("repositories/team/none/pullrequests")).getMessage());
    // A path climbing out of the API base is expected to fail with FileNotFoundException, not with
    // an ApiErrorException.
    assertThrows(FileNotFoundException.class, () -> get("../elsewhere"));
    assertTrue(assertThrows(IOException.class, () -> get(web + "moved")).getMessage()
      .endsWith("new URL:\n\nhttps://localhost:1/2.0/x"));
    // A token the child process refuses must give a message mentioning 401; the finally block
    // restores T because the other tests share these settings.
    Settings.getInstance().setString(BitbucketClient.TOKEN, "wrong");
    try {
      assertTrue(assertThrows(IOException.class, () -> get(PRS)).getMessage().contains("401"));
    }
    finally {
      Settings.getInstance().setString(BitbucketClient.TOKEN, "T");
    }
  }

  @Test
  void busyAnswersAreRetriedAFewTimes() {
    assertNotNull(get("repositories/team/busy/pullrequests"));
    assertEquals("Service temporarily unavailable.",
      assertThrows(ApiErrorException.class, () -> get("repositories/team/down/pullrequests")).getMessage());
  }

  @Test
  void gzipAndDebugFiles() throws Exception {
    // JsonHttpClient reads its debug properties once, so a class loader of its own loads it anew.
    Path debug = Files.createDirectories(dir.resolve("debug"));
    // Debug output goes to its own directory, with headers logged and gzip enabled, so the checks
    // below find all three in the written files.
    Map<String, String> props = Map.of("json.debugDir", debug.toString(), "json.debugHeaders", "true", "json.enableGzip", "true");
    props.forEach(System::setProperty);
    List<URL> urls = new ArrayList<>();
    for (String p : cp.split(File.pathSeparator)) urls.add(Paths.get(p).toUri().toURL());
    // With the platform loader as parent, the application loader is bypassed and every project
    // class and json-simple class is a separate copy. They must therefore be reached by
    // reflection, JSONObject must be taken from the same loader, and failures arrive wrapped in
    // InvocationTargetException.
    try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
      Class<?> defaults = loader.loadClass("norterex.HostingDefaults");
      Object c = loader.loadClass("norterex.BitbucketClient").getConstructor(defaults).newInstance(defaults.getConstructor(String.class, String.class, String.class, String.class).newInstance(api, api, api, null));
      Method get = c.getClass().getMethod("get", String.class, Class.class);
      Class<?> type = loader.loadClass("org.json.simple.JSONObject");
      assertTrue(get.invoke(c, PRS, type).toString().contains("First"));
      // The HTML page cannot be parsed as JSON, and the parse error must name the debug file that
      // kept the raw answer.
      Throwable e = assertThrows(InvocationTargetException.class, () -> get.invoke(c, web + "page", type)).getCause();
      assertTrue(e.getMessage().startsWith("Unexpected character (<) at position 0. (debug file: " + debug.resolve("norterex.")));
    }
    finally {
      props.keySet().forEach(System::clearProperty);
    }
    // Concatenates each debug file's name and content in name order. The pattern expects two
    // norterex.<number>.in.json files: first the pull request answer, with the Bearer token sent
    // and a gzip encoding received, then the HTML page.
    String files = "";
    for (Path f : (Iterable<Path>) Files.list(debug).sorted()::iterator) files += f.getFileName() + "\n" + Files.readString(f);
    assertTrue(files.matches("(?s)norterex\\.\\d+\\.in\\.json\nURL: http.*HEADER SENT: Authorization: \\[Bearer T].*"
      + "HEADER RECV: Content-encoding: \\[gzip].*First.*norterex\\.\\d+\\.in\\.json\nURL: " + web + "page\n.*<html></html>"), files);
  }

  @Test
  void httpsWithTrustStoreAndClientCertificate() throws Exception {
    String p12 = dir.resolve("k.p12").toString();
    Process keytool = new ProcessBuilder(bin + "keytool", "-genkeypair", "-alias", "me", "-keyalg", "RSA",
      "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", p12,
      "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // The HTTPS process prints its own base URL, to which the pull request path is appended.
    String https = standIn("--keystore", p12, "--storepass", "secret1", "--truststore", p12) + PRS;
    System.setProperty("javax.net.ssl.trustStore", p12);
    System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
    Settings settings = Settings.getInstance();
    settings.setString(TlsPolicy.CLIENT_CERT, p12);
    settings.setString(TlsPolicy.CLIENT_CERT_PASSPHRASE, "secret1");
    try {
      // With the client certificate the request succeeds; once the certificate is cleared, the
      // server, started with a trust store, is expected to refuse the connection.
      assertTrue(get(https).toString().contains("First"));
      settings.setString(TlsPolicy.CLIENT_CERT, null);
      assertThrows(IOException.class, () -> get(https));
    }
    finally {
      // Clearing the certificate setting and both trust store properties keeps later tests from
      // running with them.
      settings.setString(TlsPolicy.CLIENT_CERT, null);
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStorePassword");
    }
  }
}
