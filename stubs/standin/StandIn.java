// Stand-in for the hosted search service, used by the tests and the example; not part of the
// library. It keeps the uploaded documents in memory and answers the read calls on
// 127.0.0.1:80 and the write calls over TLS on 127.0.0.1:443, as ../shared/DESIGN.md sets out.
package standin;

import static standin.Matching.decode;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String KEYSTORE = "target/standin.jks";
  private static final char[] PASSWORD = "changeit".toCharArray();

  private final String user;
  private final String token;
  /** instance -> subject -> id -> document, in upload order. */
  private final Map<String, Map<String, Map<String, ObjectNode>>> instances = new HashMap<>();
  /** qId -> "instance/subject" and the ids of that query's matches. */
  private final Map<String, Map.Entry<String, Set<String>>> queries = new HashMap<>();
  private final HttpServer http;
  private final HttpsServer https;

  /** A refusal, answered with its status and {"success":false,"msg":...}. */
  static class Refusal extends RuntimeException {
    final int status;

    Refusal(int status, String msg) {
      super(msg);
      this.status = status;
    }
  }

  private StandIn(String user, String token) throws Exception {
    this.user = user;
    this.token = token;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    http.createContext("/v1/", exchange -> handle(exchange, false));
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls()));
    https.createContext("/", exchange -> handle(exchange, true));
  }

  public static StandIn start(String user, String token) throws Exception {
    StandIn standIn = new StandIn(user, token);
    standIn.http.start();
    standIn.https.start();
    return standIn;
  }

  public void stop() {
    http.stop(0);
    https.stop(0);
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: standin.StandIn USER TOKEN");
      System.exit(2);
    }
    start(args[0], args[1]);
    System.out.println("Stand-in search service: read calls on http://127.0.0.1:80, "
        + "write calls on https://127.0.0.1:443. Stop it with Ctrl-C.");
  }

  /** Makes the keystore on first start: a key for localhost, its certificate also trusted. */
  private static SSLContext tls() throws Exception {
    if (!new File(KEYSTORE).exists()) {
      new File(KEYSTORE).getParentFile().mkdirs();
      keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
          "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1");
      keytool("-exportcert", "-rfc", "-alias", "standin", "-file", "target/standin.pem");
      keytool("-importcert", "-noprompt", "-alias", "standin-trusted", "-file", "target/standin.pem");
    }
    KeyStore keyStore = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(KEYSTORE)) {
      keyStore.load(in, PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    return context;
  }

  private static void keytool(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(
        Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
    command.addAll(List.of(args));
    command.addAll(List.of("-keystore", KEYSTORE, "-storetype", "JKS", "-storepass", "changeit",
        "-keypass", "changeit"));
    Process process = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    if (process.waitFor() != 0) {
      throw new IOException("keytool failed: " + command);
    }
  }

  private synchronized void handle(HttpExchange exchange, boolean write) throws IOException {
    int status = 200;
    JsonNode answer;
    try {
      String path = exchange.getRequestURI().getRawPath();
      Map<String, List<String>> params = new HashMap<>();
      String query = exchange.getRequestURI().getRawQuery();
      for (String part : query == null ? new String[0] : query.split("&")) {
        int eq = part.indexOf('=');
        params.computeIfAbsent(eq < 0 ? part : part.substring(0, eq), k -> new ArrayList<>())
            .add(eq < 0 ? "" : part.substring(eq + 1));
      }
      answer = write ? write(path.substring(1), params, exchange.getRequestBody())
          : read(path.split("/"), params);
    } catch (Refusal refusal) {
      status = refusal.status;
      answer = failure(refusal.getMessage());
    } catch (Exception e) {
      status = 400;
      answer = failure("bad parameter: " + e);
    }
    byte[] body = MAPPER.writeValueAsBytes(answer);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static ObjectNode failure(String msg) {
    return MAPPER.createObjectNode().put("success", false).put("msg", msg);
  }

  private static String one(Map<String, List<String>> params, String name) {
    List<String> values = params.get(name);
    return values == null ? null : values.get(0);
  }

  private static String required(Map<String, List<String>> params, String name) {
    String value = one(params, name);
    if (value == null) {
      throw new Refusal(400, "missing parameter " + name);
    }
    return decode(value);
  }

  /** The add, update, upsert and delete calls. Every document is checked before any applies. */
  private JsonNode write(String op, Map<String, List<String>> params, InputStream body)
      throws IOException {
    if (!List.of("add", "update", "upsert", "delete").contains(op)) {
      throw new Refusal(404, "unknown call " + op);
    }
    String instance = required(params, "company_id") + "." + required(params, "env") + "."
        + required(params, "instance_name");
    if (!user.equals(one(params, "user")) || !token.equals(one(params, "token"))) {
      throw new Refusal(401, "invalid user or token");
    }
    Map<String, Map<String, ObjectNode>> staged = new HashMap<>();
    int count = 0;
    for (JsonNode subject : MAPPER.readTree(body).path("subjects")) {
      Map<String, ObjectNode> docs = staged.computeIfAbsent(subject.path("name").asText(),
          name -> new LinkedHashMap<>(instances.getOrDefault(instance, Map.of())
              .getOrDefault(name, Map.of())));
      for (JsonNode doc : subject.path("data")) {
        if (!doc.path("id").isTextual()) {
          throw new Refusal(400, "every document needs a string id");
        }
        String id = doc.get("id").asText();
        ObjectNode old = docs.get(id);
        if (op.equals("add") && old != null) {
          throw new Refusal(400, "id " + id + " exists already");
        }
        if ((op.equals("update") || op.equals("delete")) && old == null) {
          throw new Refusal(400, "id " + id + " does not exist");
        }
        if (op.equals("delete")) {
          docs.remove(id);
        } else {
          docs.put(id, old == null ? (ObjectNode) doc.deepCopy()
              : old.deepCopy().setAll((ObjectNode) doc));
        }
        count++;
      }
    }
    instances.computeIfAbsent(instance, i -> new HashMap<>()).putAll(staged);
    return MAPPER.createObjectNode().put("success", true).put("msg", op + ": " + count
        + " documents");
  }

  /** The calls under /v1/<instance>/<subject>/<call>. */
  private JsonNode read(String[] path, Map<String, List<String>> params) {
    if (path.length != 5) {
      throw new Refusal(404, "unknown path");
    }
    String instance = path[2];
    String subject = path[3];
    if (!instances.containsKey(instance)) {
      throw new Refusal(404, "unknown instance " + instance);
    }
    Map<String, ObjectNode> docs = instances.get(instance).get(subject);
    if (docs == null) {
      throw new Refusal(404, "unknown subject " + subject);
    }
    String at = instance + "/" + subject;
    List<Matching.Filter> filters = new ArrayList<>();
    params.getOrDefault("filter", List.of()).forEach(f -> filters.add(Matching.filter(f)));
    List<Matching.Hit> hits = new ArrayList<>();
    int pos = 0;
    switch (path[4]) {
      case "search":
        List<String> words = Matching.words(required(params, "q"));
        for (ObjectNode doc : docs.values()) {
          int score = Matching.score(Matching.words(doc), words);
          if (score >= 0) {
            hits.add(new Matching.Hit(doc, score, pos));
          }
          pos++;
        }
        return answer(at, params, hits, filters, correction(docs, words));
      case "msearch":
        List<Map.Entry<List<String>, List<Matching.Filter>>> components = new ArrayList<>();
        for (String qc : params.getOrDefault("qc", List.of())) {
          String[] parts = qc.split("//");
          List<Matching.Filter> own = new ArrayList<>();
          for (int i = 1; i < parts.length; i++) {
            own.add(Matching.filter(parts[i].substring("filter=".length())));
          }
          components.add(Map.entry(
              Matching.words(decode(parts[0].substring("q=".length()))), own));
        }
        for (ObjectNode doc : docs.values()) {
          List<String> docWords = Matching.words(doc);
          int best = -1;
          for (Map.Entry<List<String>, List<Matching.Filter>> qc : components) {
            int score = Matching.score(docWords, qc.getKey());
            if (score >= 0 && Matching.passes(doc, qc.getValue(), Set.of())) {
              best = Math.max(best, score);
            }
          }
          if (best >= 0) {
            hits.add(new Matching.Hit(doc, best, pos));
          }
          pos++;
        }
        return answer(at, params, hits, filters, null);
      case "vrec":
        String id = required(params, "id");
        if (!docs.containsKey(id)) {
          throw new Refusal(404, "unknown id " + id);
        }
        Set<String> idWords = new HashSet<>(Matching.words(docs.get(id)));
        for (ObjectNode doc : docs.values()) {
          Set<String> shared = new HashSet<>(Matching.words(doc));
          shared.retainAll(idWords);
          if (!shared.isEmpty() && !doc.path("id").asText().equals(id)) {
            hits.add(new Matching.Hit(doc, shared.size(), pos));
          }
          pos++;
        }
        return answer(at, params, hits, filters, null);
      case "typeahead":
        String prefix = required(params, "q").toLowerCase();
        Map<String, Integer> docCounts = new TreeMap<>();
        for (ObjectNode doc : docs.values()) {
          for (String word : new HashSet<>(Matching.words(doc))) {
            if (word.startsWith(prefix)) {
              docCounts.merge(word, 1, Integer::sum);
            }
          }
        }
        List<String> found = new ArrayList<>(docCounts.keySet());
        found.sort((a, b) -> docCounts.get(b) - docCounts.get(a));
        ObjectNode results = MAPPER.createObjectNode().put("numfound", found.size());
        ArrayNode values = results.putArray("hits");
        found.stream().limit(number(params, "num", 10))
            .forEach(word -> values.addObject().put("value", word));
        return MAPPER.createObjectNode().<ObjectNode>set("results", results)
            .put("qId", queryId(at, Set.of()));
      case "feedback":
        Map.Entry<String, Set<String>> asked = queries.get(required(params, "qid"));
        if (asked == null || !asked.getKey().equals(at)) {
          throw new Refusal(400, "unknown query id");
        }
        if (!asked.getValue().contains(required(params, "id"))) {
          throw new Refusal(400, "id is not among the query's matches");
        }
        return MAPPER.createObjectNode().put("success", true).put("msg", "feedback recorded");
      default:
        throw new Refusal(404, "unknown call " + path[4]);
    }
  }

  /** Sort, filters and geo, facets, group, start and num, fields; the hits in any order. */
  private JsonNode answer(String at, Map<String, List<String>> params, List<Matching.Hit> hits,
                          List<Matching.Filter> filters, String correction) {
    hits.sort(Matching.MAIN_ORDER);
    if (one(params, "sort") != null) {
      hits.sort(Matching.sortOrder(one(params, "sort")));
    }
    if (one(params, "geo") != null) {
      hits = Matching.geo(hits, one(params, "geo"));
    }
    List<Matching.Hit> kept = Matching.pass(hits, filters, Set.of());
    ObjectNode results = MAPPER.createObjectNode();
    if (params.containsKey("facet")) {
      ObjectNode facets = results.putObject("facets");
      for (String facet : params.get("facet")) {
        Matching.facet(facets, facet, hits, filters);
      }
    }
    if (one(params, "group") != null) {
      kept = Matching.group(kept, one(params, "group"));
    }
    results.put("numfound", kept.size());
    ArrayNode page = results.putArray("hits");
    int start = Math.min(number(params, "start", 0), kept.size());
    String fields = one(params, "fields");
    Set<String> ids = new HashSet<>();
    for (Matching.Hit hit : kept) {
      ids.add(hit.doc().path("id").asText());
    }
    for (Matching.Hit hit : kept.subList(start,
        Math.min(kept.size(), start + number(params, "num", 10)))) {
      page.add(fields == null ? hit.doc() : hit.doc().deepCopy().retain(fields.split(",")));
    }
    if (correction != null) {
      results.put("cq", correction);
    }
    return MAPPER.createObjectNode().<ObjectNode>set("results", results)
        .put("qId", queryId(at, ids));
  }

  private static int number(Map<String, List<String>> params, String name, int otherwise) {
    String value = one(params, name);
    return value == null ? otherwise : Integer.parseInt(value);
  }

  private String queryId(String at, Set<String> ids) {
    String qId = UUID.randomUUID().toString();
    queries.put(qId, Map.entry(at, ids));
    return qId;
  }

  /** q's words with each word that no document holds replaced by one a single edit away. */
  private static String correction(Map<String, ObjectNode> docs, List<String> words) {
    Set<String> known = new TreeSet<>();
    docs.values().forEach(doc -> known.addAll(Matching.words(doc)));
    List<String> corrected = new ArrayList<>();
    for (String word : words) {
      corrected.add(known.contains(word) ? word : known.stream()
          .filter(k -> Matching.oneEdit(word, k)).findFirst().orElse(word));
    }
    return corrected.equals(words) ? null : String.join(" ", corrected);
  }
}
