// Stand-in for the hosted search service, used by the tests and the example; not part of the
// library. This file holds its rules: words, scores, filters, sort, geo, facets and group.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Matching {
  private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

  /** A matching document, its score and its upload position. */
  record Hit(ObjectNode doc, int score, int pos) {
  }

  /** A filter on one field; test gets the field's value, null when the document lacks it. */
  record Filter(String field, Predicate<JsonNode> test, String tag) {
  }

  /** Score, highest first, then upload order. */
  static final Comparator<Hit> MAIN_ORDER =
      Comparator.comparingInt((Hit h) -> -h.score()).thenComparingInt(Hit::pos);

  private Matching() {
  }

  static String decode(String raw) {
    return URLDecoder.decode(raw, StandardCharsets.UTF_8);
  }

  static List<String> words(String text) {
    List<String> words = new ArrayList<>();
    Matcher m = WORD.matcher(text);
    while (m.find()) {
      words.add(m.group().toLowerCase());
    }
    return words;
  }

  /** The words of every string value and string-array element of a document. */
  static List<String> words(ObjectNode doc) {
    List<String> words = new ArrayList<>();
    for (JsonNode value : doc) {
      for (JsonNode element : elements(value)) {
        if (element.isTextual()) {
          words.addAll(words(element.asText()));
        }
      }
    }
    return words;
  }

  /** How often the query's words occur in the document's words, or -1 when one is missing. */
  static int score(List<String> docWords, List<String> queryWords) {
    int score = 0;
    for (String word : new LinkedHashSet<>(queryWords)) {
      int n = Collections.frequency(docWords, word);
      if (n == 0) {
        return -1;
      }
      score += n;
    }
    return score;
  }

  static List<JsonNode> elements(JsonNode value) {
    List<JsonNode> elements = new ArrayList<>();
    if (value.isArray()) {
      value.forEach(elements::add);
    } else {
      elements.add(value);
    }
    return elements;
  }

  /** Numbers compare as numbers, all else as strings. */
  static int compare(JsonNode x, JsonNode y) {
    return x.isNumber() && y.isNumber()
        ? Double.compare(x.asDouble(), y.asDouble()) : x.asText().compareTo(y.asText());
  }

  private static JsonNode value(String raw) {
    String text = decode(raw);
    try {
      return new DoubleNode(Double.parseDouble(text));
    } catch (NumberFormatException e) {
      return new TextNode(text);
    }
  }

  /** Splits "a=1/b=2" into its parts, each at its first '='. */
  static Map<String, String> options(String spec) {
    Map<String, String> options = new HashMap<>();
    for (String part : spec.split("/")) {
      int eq = part.indexOf('=');
      options.put(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : part.substring(eq + 1));
    }
    return options;
  }

  /** Parses "field:!VALUE" or "field:[LOW:HIGH]", then an optional "/tag=TAG". */
  static Filter filter(String spec) {
    int slash = spec.indexOf('/');
    String expr = slash < 0 ? spec : spec.substring(0, slash);
    String tag = slash < 0 ? null : options(spec.substring(slash + 1)).get("tag");
    int colon = expr.indexOf(':');
    String field = expr.substring(0, colon);
    String rest = expr.substring(colon + 1);
    if (rest.startsWith("!")) {
      JsonNode v = value(rest.substring(1));
      return new Filter(field,
          x -> x == null || elements(x).stream().noneMatch(e -> compare(e, v) == 0), tag);
    }
    char open = rest.charAt(0);
    char close = rest.charAt(rest.length() - 1);
    String[] bounds = rest.substring(1, rest.length() - 1).split(":", -1);
    if ("[(".indexOf(open) < 0 || "])".indexOf(close) < 0 || bounds.length != 2) {
      throw new IllegalArgumentException("bad filter " + spec);
    }
    JsonNode low = bounds[0].isEmpty() ? null : value(bounds[0]);
    JsonNode high = bounds[1].isEmpty() ? null : value(bounds[1]);
    return new Filter(field, x -> x != null && elements(x).stream().anyMatch(e ->
        (low == null || within(compare(e, low), open == '['))
            && (high == null || within(compare(high, e), close == ']'))), tag);
  }

  private static boolean within(int comparison, boolean inclusive) {
    return inclusive ? comparison >= 0 : comparison > 0;
  }

  /** The hits that pass every filter whose tag is not excluded. */
  static List<Hit> pass(List<Hit> hits, List<Filter> filters, Set<String> excludedTags) {
    List<Hit> kept = new ArrayList<>();
    for (Hit hit : hits) {
      if (passes(hit.doc(), filters, excludedTags)) {
        kept.add(hit);
      }
    }
    return kept;
  }

  static boolean passes(ObjectNode doc, List<Filter> filters, Set<String> excludedTags) {
    return filters.stream().allMatch(f -> f.tag() != null && excludedTags.contains(f.tag())
        || f.test().test(doc.get(f.field())));
  }

  /** "f:asc,g:desc": numbers as numbers, documents without the field last. */
  static Comparator<Hit> sortOrder(String spec) {
    Comparator<Hit> order = (a, b) -> 0;
    for (String key : spec.split(",")) {
      String[] fieldOrder = key.split(":");
      boolean desc = fieldOrder.length > 1 && fieldOrder[1].equals("desc");
      order = order.thenComparing((a, b) -> {
        JsonNode x = a.doc().get(fieldOrder[0]);
        JsonNode y = b.doc().get(fieldOrder[0]);
        if (x == null || y == null) {
          return x == null ? (y == null ? 0 : 1) : -1;
        }
        return desc ? compare(y, x) : compare(x, y);
      });
    }
    return order;
  }

  /** "field=F/pt=LAT,LON/d=KM": keeps the documents whose "lat,lon" lies within KM. */
  static List<Hit> geo(List<Hit> hits, String spec) {
    Map<String, String> options = options(spec);
    double[] pt = Arrays.stream(options.get("pt").split(",")).mapToDouble(Double::parseDouble)
        .toArray();
    double km = Double.parseDouble(options.get("d"));
    List<Hit> kept = new ArrayList<>();
    for (Hit hit : hits) {
      JsonNode at = hit.doc().get(options.get("field"));
      String[] latLon = at == null ? new String[0] : at.asText().split(",");
      if (latLon.length == 2 && distanceKm(pt[0], pt[1], Double.parseDouble(latLon[0].trim()),
          Double.parseDouble(latLon[1].trim())) <= km) {
        kept.add(hit);
      }
    }
    return kept;
  }

  private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
        * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
    return 2 * 6371.0 * Math.asin(Math.sqrt(a));
  }

  /**
   * "field=F[/ex=T1,T2][/key=K]/type=hist/range=[START:END:GAP]" or ".../type=range", counted
   * over the hits that pass every filter but the excluded ones; put into facets under K or F.
   */
  static void facet(ObjectNode facets, String spec, List<Hit> hits, List<Filter> filters) {
    Map<String, String> options = options(spec);
    String field = options.get("field");
    String ex = options.get("ex");
    List<JsonNode> nodes = new ArrayList<>();
    for (Hit hit : pass(hits, filters, ex == null ? Set.of() : Set.of(ex.split(",")))) {
      JsonNode value = hit.doc().get(field);
      for (JsonNode element : value == null ? List.<JsonNode>of() : elements(value)) {
        if (element.isNumber()) {
          nodes.add(element);
        }
      }
    }
    String key = options.getOrDefault("key", field);
    if ("hist".equals(options.get("type"))) {
      String range = options.get("range");
      String[] bounds = range.substring(1, range.length() - 1).split(":");
      double start = Double.parseDouble(bounds[0]);
      double end = Double.parseDouble(bounds[1]);
      double gap = Double.parseDouble(bounds[2]);
      if (gap <= 0) {
        throw new IllegalArgumentException("bad facet gap " + range);
      }
      int[] counts = new int[(int) Math.max(0, Math.ceil((end - start) / gap))];
      for (JsonNode node : nodes) {
        double v = node.asDouble();
        int bucket = (int) Math.floor((v - start) / gap);
        if (v >= start && bucket < counts.length) {
          counts[bucket]++;
        }
      }
      Arrays.stream(counts).forEach(facets.putArray(key)::add);
    } else if ("range".equals(options.get("type"))) {
      ObjectNode minMax = facets.putObject(key);
      if (!nodes.isEmpty()) {
        minMax.set("min", Collections.min(nodes, Matching::compare));
        minMax.set("max", Collections.max(nodes, Matching::compare));
      }
    } else {
      throw new IllegalArgumentException("bad facet type " + spec);
    }
  }

  /**
   * "field=F[/num=N][/sort=f:asc,...]": at most N (default 1) hits for each value of F, chosen by
   * the group's sort, else the given order; groups follow the given order of their best hit.
   */
  static List<Hit> group(List<Hit> hits, String spec) {
    Map<String, String> options = options(spec);
    int num = Integer.parseInt(options.getOrDefault("num", "1"));
    List<Hit> ranked = new ArrayList<>(hits);
    if (options.containsKey("sort")) {
      ranked.sort(sortOrder(options.get("sort")));
    }
    Map<String, List<Hit>> groups = new LinkedHashMap<>();
    for (Hit hit : ranked) {
      JsonNode value = hit.doc().get(options.get("field"));
      if (value != null) {
        List<Hit> group = groups.computeIfAbsent(value.asText(), v -> new ArrayList<>());
        if (group.size() < num) {
          group.add(hit);
        }
      }
    }
    List<List<Hit>> ordered = new ArrayList<>(groups.values());
    ordered.sort(Comparator.comparingInt(group -> hits.indexOf(group.get(0))));
    List<Hit> kept = new ArrayList<>();
    ordered.forEach(kept::addAll);
    return kept;
  }

  /** Whether a and b are one insertion, deletion or substitution apart. */
  static boolean oneEdit(String a, String b) {
    if (Math.abs(a.length() - b.length()) > 1 || a.equals(b)) {
      return false;
    }
    int i = 0;
    while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i)) {
      i++;
    }
    if (a.length() == b.length()) {
      return a.substring(i + 1).equals(b.substring(i + 1));
    }
    return a.length() > b.length()
        ? a.substring(i + 1).equals(b.substring(i)) : a.substring(i).equals(b.substring(i + 1));
  }
}
