// A stand-in for the vendor's licence server, for tests and tries on this machine (it is not that
// server, which cannot be had here): a small HTTP server on 127.0.0.1 that refuses every licence
// and every check, answering each request with 403 and the text "refused by the licence server
// stand-in". It prints its URL once it listens.
//
//   java stubs/licenseserver/LicenseServerStandIn.java [--port N (0, the default: any free one)]
//
// The program goes to it with -Dlicense.serverUrl=URL: LicenseLoader posts the licence file to
// URL/license, LicenseValidator the licence state to URL/check.

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServerStandIn {
  public static void main(String[] args) throws Exception {
    int port = args.length == 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 0;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      byte[] body = "refused by the licence server stand-in".getBytes("UTF-8");
      exchange.sendResponseHeaders(403, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
  }
}
