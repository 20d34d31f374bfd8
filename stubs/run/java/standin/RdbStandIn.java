// Stand-in for the regional data collection REST service (the "rdb" service), which can't be had
// here. It serves the paths that the portlet calls, on the JDK's HttpServer at 127.0.0.1, and
// keeps everything that is posted to it in memory. The tabular data manager that the real service
// commands is not rebuilt: an import answers with what its request carried.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.util.StreamUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Serves every path through one synchronized handler, which splits the raw path into URL-decoded
 * segments (a literal plus is kept rather than turned into a space), passes them to a router keyed
 * on the first segment and a numeric id, and turns a thrown exception into 400, a null reply into
 * 404, and a 204 into a response with no body. Users, collections, models, per-model constraints
 * and submissions sit in maps, and all of them except users take ids from one shared counter, so
 * no two stored items share an id. A collection must already exist before its submissions or data
 * can be reached, while a model's constraint map is made on first use. Each submission keeps its
 * posted array of rows, which the data paths give back as JSON or, when the Accept header asks for
 * text/csv, as CSV. A model's XML definition is parsed on each request to list its component ids
 * or the codes of one field's codelist.
 */
public class RdbStandIn {

    private static final List<String> COMPONENTS = Arrays.asList("Dimension", "TimeDimension", "Attribute", "PrimaryMeasure");

    private final HttpServer server;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> collections = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> models = new LinkedHashMap<>();
    private final Map<Integer, Map<Integer, JsonObject>> constraints = new HashMap<>();
    private final Map<Integer, JsonObject> submissions = new LinkedHashMap<>();
    private final Map<Integer, JsonArray> rows = new HashMap<>();
    private int nextId = 1;

    /** Serves on 127.0.0.1 at the given port; 0 takes a free one. */
    public RdbStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("rdb.port", 8090);
        System.out.println("rdb stand-in serving at " + new RdbStandIn(port).getEndpoint());
    }

    /** The endpoint that discovery hands out for this service. */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json", gson.toJson(body));
    }

    private Reply error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return json(status, error);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        List<String> path = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty())
                path.add(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
        }
        String body = StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        Reply reply;
        try {
            reply = route(exchange.getRequestMethod(), path, body, exchange.getRequestHeaders());
        } catch (Exception e) {
            reply = error(400, String.valueOf(e.getMessage()));
        }
        if (reply == null)
            reply = error(404, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " not found");
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (reply.status != 204)
                out.write(bytes);
        }
    }

    /** Null for an unknown path or id. */
    private Reply route(String method, List<String> path, String body, Headers headers) throws Exception {
        String root = path.isEmpty() ? "" : path.get(0);
        Integer id = path.size() > 1 ? number(path.get(1)) : null;
        String tail = String.join("/", path.subList(Math.min(path.size(), 2), path.size()));
        if (root.equals("userReferences"))
            return users(method, String.join("/", path), body);
        if (root.equals("dataCollections") && path.size() > 2) {
            if (!collections.containsKey(id))
                return null;
            if (tail.equals("dataSubmissions"))
                return submissions(method, id, body);
            if (method.equals("GET") && tail.equals("dataSubmissions/data"))
                return data(collectionRows(id), headers);
            if (method.equals("POST") && tail.equals("tabman/import"))
                return tabmanImport(id, headers);
            return null;
        }
        if (root.equals("dataCollections"))
            return items(collections, method, path.subList(1, path.size()), body, false);
        if (root.equals("dataModels") && path.size() > 2) {
            if (!models.containsKey(id))
                return null;
            if (path.get(2).equals("definition") && method.equals("GET"))
                return definition(models.get(id), path.size() > 3 ? path.get(3) : null);
            if (path.get(2).equals("constraints")) {
                constraints.putIfAbsent(id, new LinkedHashMap<Integer, JsonObject>());
                return items(constraints.get(id), method, path.subList(3, path.size()), body, true);
            }
            return null;
        }
        if (root.equals("dataModels"))
            return items(models, method, path.subList(1, path.size()), body, false);
        if (root.equals("dataSubmissions") && submissions.containsKey(id)) {
            if (method.equals("GET") && tail.equals("data"))
                return data(rows.get(id), headers);
            if (method.equals("POST") && tail.equals("status")) {
                submissions.get(id).add("status", JsonParser.parseString(body).getAsJsonObject().get("status"));
                return json(200, submissions.get(id));
            }
        }
        return null;
    }

    private Reply users(String method, String path, String body) {
        if (method.equals("POST") && path.equals("userReferences/admin/register")) {
            JsonObject user = JsonParser.parseString(body).getAsJsonObject();
            users.putIfAbsent(user.get("username").getAsString(), user);
            return json(200, users.get(user.get("username").getAsString()));
        }
        if (method.equals("GET") && path.equals("userReferences"))
            return json(200, gson.toJsonTree(users.values()));
        return null;
    }

    /** Null when the segment is not an id. */
    private static Integer number(String segment) {
        return segment.matches("\\d+") ? Integer.valueOf(segment) : null;
    }

    /**
     * List and create on the store itself; update or delete on one id in it. Constraints are
     * created with 201 and replaced; collections and models are created with 200 and take the
     * posted fields.
     */
    private Reply items(Map<Integer, JsonObject> store, String method, List<String> path, String body, boolean constraints) {
        if (path.isEmpty() && method.equals("GET"))
            return json(200, gson.toJsonTree(store.values()));
        if (path.isEmpty() && method.equals("POST")) {
            JsonObject item = JsonParser.parseString(body).getAsJsonObject();
            item.addProperty("id", nextId);
            store.put(nextId++, item);
            return json(constraints ? 201 : 200, item);
        }
        Integer id = path.size() == 1 ? number(path.get(0)) : null;
        if (!store.containsKey(id))
            return null;
        if (method.equals("DELETE")) {
            store.remove(id);
            return new Reply(204, "application/json", "");
        }
        if (!method.equals("POST"))
            return null;
        JsonObject posted = JsonParser.parseString(body).getAsJsonObject();
        JsonObject item = constraints ? posted : store.get(id);
        if (!constraints) {
            for (Map.Entry<String, JsonElement> field : posted.entrySet())
                item.add(field.getKey(), field.getValue());
        }
        item.addProperty("id", id);
        store.put(id, item);
        return json(200, item);
    }

    private Reply submissions(String method, int collectionId, String body) {
        if (method.equals("POST")) {
            JsonObject submission = new JsonObject();
            submission.addProperty("id", nextId);
            submission.addProperty("dataCollectionId", collectionId);
            submission.addProperty("status", 0);
            submissions.put(nextId, submission);
            rows.put(nextId++, JsonParser.parseString(body).getAsJsonArray());
            return json(201, submission);
        }
        return method.equals("GET") ? json(200, gson.toJsonTree(submissionsOf(collectionId))) : null;
    }

    private List<JsonObject> submissionsOf(int collectionId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject submission : submissions.values()) {
            if (submission.get("dataCollectionId").getAsInt() == collectionId)
                found.add(submission);
        }
        return found;
    }

    private JsonArray collectionRows(int collectionId) {
        JsonArray all = new JsonArray();
        for (JsonObject submission : submissionsOf(collectionId))
            all.addAll(rows.get(submission.get("id").getAsInt()));
        return all;
    }

    /** The rows as a JSON array, or as CSV when the request accepts text/csv. */
    private Reply data(JsonArray data, Headers headers) {
        List<String> accept = headers.get("Accept");
        if (accept == null || !String.join(",", accept).contains("text/csv"))
            return json(200, data);
        Set<String> columns = new LinkedHashSet<>();
        for (JsonElement row : data)
            columns.addAll(row.getAsJsonObject().keySet());
        StringBuilder csv = new StringBuilder(csvLine(new ArrayList<>(columns)));
        for (JsonElement row : data) {
            List<String> values = new ArrayList<>();
            for (String column : columns) {
                JsonElement value = row.getAsJsonObject().get(column);
                values.add(value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
            csv.append(csvLine(values));
        }
        return new Reply(200, "text/csv", csv.toString());
    }

    private static String csvLine(List<String> values) {
        List<String> quoted = new ArrayList<>();
        for (String value : values)
            quoted.add(value.matches("(?s).*[\",\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value);
        return String.join(",", quoted) + "\n";
    }

    private Reply tabmanImport(int collectionId, Headers headers) {
        JsonObject imported = new JsonObject();
        imported.addProperty("dataCollectionId", collectionId);
        imported.addProperty("rows", collectionRows(collectionId).size());
        imported.addProperty("scope", headers.getFirst("scope"));
        imported.addProperty("token", headers.getFirst("token"));
        String host = headers.getFirst("discovered_host");
        imported.addProperty("host", host == null ? null : new String(Base64.getDecoder().decode(host), StandardCharsets.UTF_8));
        return json(200, imported);
    }

    /**
     * Without a field, the ids of the definition's components; with one, the codes of the codelist
     * that its enumeration refers to. Null for a field the definition lacks.
     */
    private Reply definition(JsonObject model, String fieldId) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(model.get("definition").getAsString())));
        JsonArray ids = new JsonArray();
        for (Element component : elements(document.getDocumentElement(), COMPONENTS)) {
            if (fieldId == null) {
                ids.add(component.getAttribute("id"));
            } else if (component.getAttribute("id").equals(fieldId)) {
                for (Element ref : elements(component, Arrays.asList("Enumeration"))) {
                    String codelist = elements(ref, Arrays.asList("Ref")).get(0).getAttribute("id");
                    for (Element list : elements(document.getDocumentElement(), Arrays.asList("Codelist"))) {
                        if (list.getAttribute("id").equals(codelist)) {
                            for (Element code : elements(list, Arrays.asList("Code")))
                                ids.add(code.getAttribute("id"));
                        }
                    }
                }
                return json(200, ids);
            }
        }
        return fieldId == null ? json(200, ids) : null;
    }

    /** The elements below parent with one of the local names, in any namespace, in document order. */
    private static List<Element> elements(Element parent, List<String> localNames) {
        List<Element> found = new ArrayList<>();
        NodeList all = parent.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            if (localNames.contains(all.item(i).getLocalName()))
                found.add((Element) all.item(i));
        }
        return found;
    }
}
