/*
 * Tests that repository ping tasks show a "Could not connect" notification on failure and none on
 * success. A local HttpServer on a free port serves three endpoints backed by a temp repository: a
 * smart upload-pack advertisement, dumb file serving, and one that always answers 401. `check`
 * runs a task, waits for the UI, then reads and disposes the notification shell. An anonymous
 * subclass whose ping throws a chosen ScanException tests how failure messages and details are
 * joined.
 */
package norterex;

import static norterex.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class PingRepositoryTaskTest {
  @TempDir
  Path repo;

  /**
   * Inherits IO so git's output goes to the test console, and fails on a nonzero exit.
   */
  void git(String... args) throws Exception {
    ProcessBuilder builder = new ProcessBuilder("git", "-c", "user.name=T", "-c", "user.email=t@t").directory(repo.toFile());
    builder.command().addAll(List.of(args));
    assertEquals(0, builder.inheritIO().start().waitFor());
  }

  /** The text of the notification that the check shows, or null. */
  static String check(CommandBase task) {
    // The notification is looked up only after idle returns.
    task.execute();
    idle();
    Shell shell = find("Could not connect");
    if (shell == null) return null;
    String t = texts(shell);
    // Disposed so a later check cannot find a stale notification.
    shell.dispose();
    return t;
  }

  static String check(String url) throws Exception {
    return check(new RemotePingTask(HttpUrl.parse(url)));
  }

  @Test
  void checksTheConnectionToARepository() throws Exception {
    git("init", "-q");
    git("commit", "-q", "--allow-empty", "-m", "first");
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Mimics smart HTTP: the advertisement is produced by running upload-pack on the temp
    // repository.
    server.createContext("/repo.git/info/refs", exchange -> {
      Process upload = new ProcessBuilder("git", "upload-pack", "--stateless-rpc", "--advertise-refs", repo.toString()).start();
      exchange.getResponseHeaders().add("Content-Type", "application/x-git-upload-pack-advertisement");
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        // The pkt-line length 001e (30) counts its own four characters plus the 26 of the service
        // line, and 0000 is the flush packet.
        out.write("001e# service=git-upload-pack\n0000".getBytes());
        upload.getInputStream().transferTo(out);
      }
    });
    // Writes info/refs so the dumb endpoint can serve files straight from .git.
    git("update-server-info");
    server.createContext("/dumb.git", exchange -> {
      // substring(9) strips the nine characters of "/dumb.git", so a request for
      // /dumb.git/info/refs reads .git/info/refs.
      byte[] file = Files.readAllBytes(repo.resolve(".git" + exchange.getRequestURI().getPath().substring(9)));
      exchange.sendResponseHeaders(200, file.length);
      exchange.getResponseBody().write(file);
      exchange.close();
    });
    // A 401 with a Basic challenge; the check below expects no notification for it.
    server.createContext("/private.git", exchange -> {
      exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"git\"");
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      assertNull(check(base + "/repo.git"));
      assertNull(check(base + "/dumb.git"));
      assertNull(check(base + "/private.git"));
      String notFound = check(base + "/missing.git");
      assertTrue(notFound.contains("Could not connect to the repository '" + base + "/missing.git'.\n"));
      assertTrue(notFound.contains("/missing.git/info/refs?service=git-upload-pack not found: Not Found\n\nPlease check the repository URL.\n"));
      // The URL lacks the colon after http.
      assertTrue(check("http//127.0.0.1:1/alpha.git").contains("\nhttp//127.0.0.1:1/alpha.git: not found.\n"));
    }
    finally {
      server.stop(0);
    }
    // Once the server is stopped, the same URL that succeeded now gets connection refused.
    String refused = check(base + "/repo.git");
    assertTrue(refused.contains(base + "/repo.git: connection failed.\n\nConnection refused"));
  }

  /**
   * Returns a task whose ping always throws the given exception, so only the failure text is
   * tested.
   */
  static PingRepositoryTask failing(ScanException e) throws Exception {
    return new PingRepositoryTask(HttpUrl.parse("https://host/r.git")) {
      @Override
      protected void executePing(HttpUrl repository, ProgressMonitor monitor, CancelToken cancel) throws ScanException {
        throw e;
      }
    };
  }

  @Test
  void failureTextEndsTheMessageBeforeTheDetails() throws Exception {
    // A period is added to a message that lacks one, and details, when given, replace the default
    // advice.
    assertTrue(check(failing(new ScanException("No route", "Host unreachable"))).contains("\nNo route.\n\nHost unreachable\n"));
    assertTrue(check(failing(new ScanException("No route."))).contains("\nNo route.\n\nPlease check the repository URL.\n"));
    StringBuilder buffer = new StringBuilder();
    // With null inputs only the separator and the default advice are written.
    failing(null).appendFailureDetails(null, null, HttpUrl.parse("https://host/r.git"), buffer);
    assertEquals("\n\nPlease check the repository URL.", buffer.toString());
  }
}
