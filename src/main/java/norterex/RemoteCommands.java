package norterex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * Commands from the command-line programs to the running NorteRex, over a socket on the loopback
 * address: the client sends the command and its arguments, the server answers with lines and
 * closes the connection (each string in DataOutput's UTF form).
 */
public final class RemoteCommands {
  private static final Log log = LogFactory.getLog("norterex.commands");
  /**
   * Null until the first startServer call; set once and read by the serving thread.
   */
  private static ServerSocket server;

  private RemoteCommands() {
  }

  /**
   * Sends the command to the server and returns its answer, which must hold at least minLines
   * lines. With timeout, the answer must come within 30 seconds; without, it may wait for the user.
   */
  @NotNull
  public static List<String> send(int serverId, @NotNull String command, int minLines, boolean timeout, @NotNull String... args) throws IOException {
    // A bound server port is never 0, so 0 stands for no server.
    if (serverId == 0) {
      throw new IOException("NorteRex is not running");
    }
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverId)) {
      // 0 means no timeout: the read waits until the server answers.
      socket.setSoTimeout(timeout ? 30000 : 0);
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeUTF(command);
      for (String arg : args) {
        out.writeUTF(arg);
      }
      // Ending the output ends the server's readAll, which reads until end of stream; without it
      // both sides wait.
      socket.shutdownOutput();
      List<String> lines = readAll(new DataInputStream(socket.getInputStream()));
      // A server that fails before answering closes with no lines; this check turns that into an
      // IOException.
      if (lines.size() < minLines) {
        throw new IOException("NorteRex answered " + command + " with " + lines.size() + " lines");
      }
      return lines;
    }
  }

  /**
   * Starts the command server unless it runs, and writes its id to the file that the command-line
   * programs read.
   */
  public static synchronized void startServer(@NotNull Display display) {
    try {
      if (server == null) {
        // Port 0 lets the system pick a free port, bound to loopback only.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> serve(display), "Command server");
        // Daemon, so the endless accept loop does not keep the program alive.
        thread.setDaemon(true);
        thread.start();
      }
      // The id file is rewritten on every call, even when the server already ran.
      Properties ids = new Properties();
      ids.setProperty(CommandMain.SERVER_ID, String.valueOf(server.getLocalPort()));
      Files.createDirectories(CommandMain.getIdFile().getParent());
      try (OutputStream out = Files.newOutputStream(CommandMain.getIdFile())) {
        ids.store(out, null);
      }
    }
    catch (IOException e) {
      log.error("Can't start the command server", e);
    }
  }

  private static void serve(Display display) {
    while (true) {
      // Connections are served one at a time, so a command waiting on a dialog holds back later
      // ones.
      try (Socket socket = server.accept()) {
        List<String> request = readAll(new DataInputStream(socket.getInputStream()));
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // An empty request makes get(0) throw; the connection then closes with no answer.
        for (String line : dispatch(display, request.get(0), request.subList(1, request.size()))) {
          out.writeUTF(line);
        }
        out.flush();
      }
      catch (Exception e) {
        log.warn("Command failed: " + e);
      }
    }
  }

  /**
   * "rebase-interactive" REBASE-ID TODO-FILE shows the todo's commands in a dialog: "ok" when the
   * user confirms, "cancel" else. A failure answers "error: " and its message.
   */
  @NotNull
  static List<String> dispatch(@NotNull Display display, @NotNull String command, @NotNull List<String> args) {
    try {
      if (!command.equals("rebase-interactive") || args.size() != 2) {
        throw new IllegalArgumentException("unknown command " + command + " " + args);
      }
      String todo = Files.readAllLines(Paths.get(args.get(1))).stream()
        .filter(line -> !line.isBlank() && !line.startsWith("#")).collect(Collectors.joining("\n"));
      // An array, because the lambda can't assign a local; syncExec blocks until the dialog
      // closes, so ok[0] is set when read.
      boolean[] ok = {false};
      display.syncExec(() -> ok[0] = new MessageDialog(MessageIcon.QUESTION, "rebaseInteractive", "Interactive Rebase",
        "Rebase with these commands?", "Git goes on with them when you confirm, and stops the rebase when you cancel.",
        "Rebase", "Cancel", false, null) {
        @Override
        protected void createContents(@NotNull Composite parent) {
          super.createContents(parent);
          StyledText text = new StyledText(parent, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);
          text.setText(todo);
          GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
          data.heightHint = 15 * text.getLineHeight();
          text.setLayoutData(data);
        }
      }.open());
      return List.of(ok[0] ? "ok" : "cancel");
    }
    catch (Exception e) {
      return List.of("error: " + e.getMessage());
    }
  }

  private static List<String> readAll(DataInputStream in) throws IOException {
    List<String> lines = new ArrayList<>();
    try {
      while (true) {
        // A stream cut inside a string also ends with EOFException, dropping that string.
        lines.add(in.readUTF());
      }
    }
    catch (EOFException end) {
      return lines;
    }
  }
}
