// A stand-in for the Bitbucket Cloud REST API 2.0, for tests and tries on this machine (it is not
// Bitbucket): a small HTTP server (the JDK's HttpServer, or HttpsServer with a given PKCS12 key
// store) on 127.0.0.1 over the repositories of a JSON file read at start, kept in memory: what a
// client creates or changes, a later list returns. It prints its API URL once it listens.
//
//   java -cp target/lib/json-simple-1.1.1.jar stubs/bitbucket/BitbucketStandIn.java REPOS.json
//        [--port N (0: any free one)] [--token T] [--keystore P12 --storepass PASS [--truststore P12]]
//
// REPOS.json: {"WORKSPACE/SLUG": {"pullrequests": [{"id": 1, "title": ..., "state": "OPEN", ...}],
//   "comments": {"pullrequests/1": [{"id": 7, "content": {"raw": ...}}], "commit/HASH": [...]},
//   "busy": N}, ...}; all but the repository's name may be left out.
// --token: every request needs "Authorization: Bearer T", else 401. --truststore: the server asks
// for a client certificate that the trust store holds (same PASS). "busy": N answers the first N
// requests to that repository with 503 and Retry-After: 1.
// Calls under /2.0/repositories/WORKSPACE/SLUG/: GET pullrequests (?state=OPEN|MERGED|DECLINED,
// default OPEN), POST pullrequests, POST pullrequests/ID/decline, GET and POST
// pullrequests/ID/comments and commit/HASH/comments, PUT (or PATCH) and DELETE .../comments/CID.
// X-HTTP-Method-Override names the method; an answer is gzipped when the client accepts gzip.
// Errors are Bitbucket's {"type": "error", "error": {"message": ...}}; a path outside the API
// gets an HTML 404.

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.*;

import org.json.simple.*;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class BitbucketStandIn {
  static JSONObject repos;
  static String token, web;

  static class Fail extends RuntimeException {
    final int code;

    Fail(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> opt = new HashMap<>();
    for (int i = 1; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
    repos = (JSONObject) new JSONParser().parse(Files.readString(Path.of(args[0])));
    token = opt.get("--token");
    InetSocketAddress at = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(opt.getOrDefault("--port", "0")));
    HttpServer server;
    if (opt.containsKey("--keystore")) {
      char[] pass = opt.get("--storepass").toCharArray();
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(KeyStore.getInstance(new File(opt.get("--keystore")), pass), pass);
      String trust = opt.get("--truststore");
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trust != null ? KeyStore.getInstance(new File(trust), pass) : null);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      HttpsServer https = HttpsServer.create(at, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
        @Override
        public void configure(HttpsParameters params) {
          SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
          ssl.setNeedClientAuth(trust != null);
          params.setSSLParameters(ssl);
        }
      });
      server = https;
    }
    else {
      server = HttpServer.create(at, 0);
    }
    server.createContext("/", BitbucketStandIn::handle);
    server.start();
    web = (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
    System.out.println(web + "2.0/");
  }

  static void handle(HttpExchange ex) throws IOException {
    try {
      String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
      method = method != null ? method : ex.getRequestMethod();
      String[] p = ex.getRequestURI().getPath().split("/");
      if (p.length < 6 || !p[1].equals("2.0") || !p[2].equals("repositories")) {
        send(ex, 404, "<html><body><h1>Not Found</h1></body></html>");
        return;
      }
      // Only a Bearer header with this exact token passes, while Bitbucket also takes Basic
      // credentials.
      if (token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        throw new Fail(401, "Access token expired or invalid.");
      }
      JSONObject repo = (JSONObject) repos.get(p[3] + "/" + p[4]);
      if (repo == null) throw new Fail(404, "Repository " + p[3] + "/" + p[4] + " not found");
      Number busy = (Number) repo.get("busy");
      if (busy != null && busy.longValue() > 0) {
        repo.put("busy", busy.longValue() - 1);
        ex.getResponseHeaders().set("Retry-After", "1");
        throw new Fail(503, "Service temporarily unavailable.");
      }
      JSONObject body = method.matches("POST|PUT|PATCH") ? (JSONObject) new JSONParser().parse(
          new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
      String rest = String.join("/", Arrays.copyOfRange(p, 5, p.length));
      JSONArray prs = (JSONArray) repo.computeIfAbsent("pullrequests", k -> new JSONArray());
      JSONObject comments = (JSONObject) repo.computeIfAbsent("comments", k -> new JSONObject());
      Matcher m;
      if (rest.equals("pullrequests") && method.equals("GET")) {
        String query = ex.getRequestURI().getQuery();
        List<String> states = new ArrayList<>();
        // Only state is read; pagelen, page, q and sort are ignored here, while Bitbucket honours
        // them.
        for (String q : query != null ? query.split("&") : new String[0]) {
          if (q.startsWith("state=")) states.add(q.substring(6));
        }
        if (states.isEmpty()) states.add("OPEN");
        JSONArray values = new JSONArray();
        for (Object pr : prs) {
          if (states.contains(((JSONObject) pr).get("state"))) values.add(pr);
        }
        send(ex, 200, page(values));
      }
      else if (rest.equals("pullrequests") && method.equals("POST")) {
        long id = nextId(List.of(prs));
        // The body is taken as it is, with no check for a title or source branch, both of which
        // Bitbucket requires for a new pull request.
        JSONObject pr = created(body, id, "pullrequest", p[3] + "/" + p[4] + "/pull-requests/" + id);
        pr.put("state", "OPEN");
        prs.add(pr);
        send(ex, 201, pr);
      }
      else if ((m = Pattern.compile("pullrequests/(\\d+)/decline").matcher(rest)).matches() && method.equals("POST")) {
        JSONObject pr = find(prs, m.group(1), "Pull request");
        pr.put("state", "DECLINED");
        pr.put("updated_on", Instant.now().toString());
        send(ex, 200, pr);
      }
      else if ((m = Pattern.compile("(pullrequests/(\\d+)|commit/(\\w+))/comments(/(\\d+))?").matcher(rest)).matches()) {
        if (m.group(2) != null) find(prs, m.group(2), "Pull request");
        JSONArray list = (JSONArray) comments.computeIfAbsent(m.group(1), k -> new JSONArray());
        if (m.group(5) == null && method.equals("GET")) {
          send(ex, 200, page(list));
        }
        else if (m.group(5) == null && method.equals("POST")) {
          long id = nextId(comments.values());
          String kind = m.group(2) != null ? "pullrequest_comment" : "commit_comment";
          JSONObject comment = created(body, id, kind, p[3] + "/" + p[4] + "/" + m.group(1) + "#comment-" + id);
          Object parent = comment.get("parent");
          if (parent != null) find(list, String.valueOf(((JSONObject) parent).get("id")), "Parent comment");
          list.add(comment);
          send(ex, 201, comment);
        }
        else if (m.group(5) != null && method.matches("PUT|PATCH")) {
          JSONObject comment = find(list, m.group(5), "Comment");
          comment.put("content", body.get("content"));
          comment.put("updated_on", Instant.now().toString());
          send(ex, 200, comment);
        }
        else if (m.group(5) != null && method.equals("DELETE")) {
          list.remove(find(list, m.group(5), "Comment"));
          send(ex, 204, "");
        }
        else throw new Fail(405, "Method " + method + " not allowed");
      }
      else throw new Fail(404, "No such resource: " + rest);
    }
    catch (Fail f) {
      JSONObject error = new JSONObject();
      error.put("type", "error");
      error.put("error", new JSONObject(Map.of("message", f.getMessage())));
      send(ex, f.code, error);
    }
    catch (Exception e) {
      send(ex, 500, "<html><body>" + e + "</body></html>");
    }
  }

  /**
   * Every match comes back in this one page with no next link, unlike Bitbucket, which splits
   * lists into pages (10 values by default) and links the next one; a client's paging loop runs
   * only once here.
   */
  static JSONObject page(JSONArray values) {
    JSONObject page = new JSONObject();
    page.put("values", values);
    page.put("size", values.size());
    page.put("page", 1);
    page.put("pagelen", Math.max(values.size(), 10));
    return page;
  }

  static JSONObject created(JSONObject body, long id, String type, String webPath) {
    JSONObject o = new JSONObject(body);
    o.put("id", id);
    o.put("type", type);
    o.put("created_on", Instant.now().toString());
    o.put("updated_on", o.get("created_on"));
    o.put("links", new JSONObject(Map.of("html", new JSONObject(Map.of("href", web + webPath)))));
    return o;
  }

  static long nextId(Collection<?> lists) {
    long max = 0;
    for (Object list : lists) {
      for (Object o : (JSONArray) list) max = Math.max(max, ((Number) ((JSONObject) o).get("id")).longValue());
    }
    return max + 1;
  }

  static JSONObject find(JSONArray list, String id, String what) {
    for (Object o : list) {
      if (String.valueOf(((JSONObject) o).get("id")).equals(id)) return (JSONObject) o;
    }
    throw new Fail(404, what + " " + id + " not found");
  }

  static void send(HttpExchange ex, int code, Object body) throws IOException {
    byte[] bytes = (body instanceof JSONAware ? ((JSONAware) body).toJSONString() : (String) body).getBytes(StandardCharsets.UTF_8);
    Headers headers = ex.getResponseHeaders();
    headers.set("Content-Type", body instanceof String ? "text/html" : "application/json; charset=utf-8");
    headers.add("Vary", "Accept-Encoding");
    headers.add("Vary", "Authorization");
    if (String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
      ByteArrayOutputStream zipped = new ByteArrayOutputStream();
      try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
        out.write(bytes);
      }
      headers.set("Content-Encoding", "gzip");
      bytes = zipped.toByteArray();
    }
    ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
    if (code != 204) ex.getResponseBody().write(bytes);
    ex.close();
  }
}
