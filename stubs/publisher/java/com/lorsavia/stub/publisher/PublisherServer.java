/*
 * Stand-in for the publisher's web service (test and local start only, not part of the app): an HTTP
 * server on the loopback address answering the JSON services under /ws/, the web pages under /web/, the
 * page images and covers, and the Mixpanel endpoints, all computed from publisher/catalogue.json and the
 * request.
 */
package com.lorsavia.stub.publisher;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Services (http://127.0.0.1:18080/ws/&lt;service&gt;, GET query or POSTed {"MobileRequest":{...}}), each
 * answered as {"&lt;PayloadClassSimpleName&gt;":{...}}: collection, document, pages, pagelinks, articles,
 * articlecontent, subscriber, products, purchase, restore, feeds, messages, advertisements, audit,
 * pushtoken, bugreport. An unknown service, document, page or article is answered with HTTP 404.
 * <p>
 * Static hooks let tests read what was recorded and set what the store knows of a purchase.
 */
public final class PublisherServer {

    public static final int DEFAULT_PORT = 18080;

    private static final Pattern PAGE_IMAGE = Pattern.compile("^/(?:mobile2|mobile_tn2|mobile_tn)/(\\d+)/(p\\d+\\.png)$");
    private static final Pattern OTHER_IMAGE = Pattern.compile("^/(covers|images)/([\\w-]+\\.png)$");

    private static HttpServer server;
    private static ExecutorService executor;
    private static Catalogue catalogue;

    private static final List<Map<String, String>> audits = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> pushTokens = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> bugReports = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> purchases = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> mixpanel = new CopyOnWriteArrayList<>();
    /** What the store says of a SKU: paid or not. A SKU without a record is unpaid. */
    private static final Map<String, Boolean> purchaseRecords = new ConcurrentHashMap<>();
    /** Single issues bought in the app, by subscriber id. */
    private static final Map<String, Set<Integer>> boughtIssues = new ConcurrentHashMap<>();
    /** Subscribers holding an in-app subscription bought in the app. */
    private static final Set<String> inAppSubscribers = ConcurrentHashMap.newKeySet();
    /** Devices (phoneId) each subscriber signed in from. */
    private static final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    private static volatile boolean storeServed = true;

    private PublisherServer() {
    }

    /** Starts the server on 127.0.0.1:port; does nothing when it already runs. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        catalogue = new Catalogue();
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "publisher-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", PublisherServer::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Starts the server on port 18080 (or the port given) and blocks. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Publisher stand-in listening on http://127.0.0.1:" + port + "/");
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ test hooks

    /** Audits received (request parameters), oldest first. */
    public static List<Map<String, String>> getAudits() {
        return new ArrayList<>(audits);
    }

    /** Push tokens registered (token, marketplace, subscriberId, ...), oldest first. */
    public static List<Map<String, String>> getPushTokens() {
        return new ArrayList<>(pushTokens);
    }

    /** Bug reports received, oldest first. */
    public static List<Map<String, String>> getBugReports() {
        return new ArrayList<>(bugReports);
    }

    /** Purchase and restore requests, with "service" (purchase/restore) and the "status" answered. */
    public static List<Map<String, String>> getPurchases() {
        return new ArrayList<>(purchases);
    }

    /** Mixpanel requests: "path" (with query) and "body". */
    public static List<Map<String, String>> getMixpanelRequests() {
        return new ArrayList<>(mixpanel);
    }

    /** Sets what the store knows of a SKU: a purchase or restore of it is then answered paid or unpaid. */
    public static void setPurchaseRecord(String sku, boolean paid) {
        purchaseRecords.put(sku, paid);
    }

    /** With false the collection carries no storeUrl, so the app shows its own issue grid. */
    public static void setStoreServed(boolean served) {
        storeServed = served;
    }

    /** Forgets everything recorded or granted since the start, and serves the store again. */
    public static void reset() {
        audits.clear();
        pushTokens.clear();
        bugReports.clear();
        purchases.clear();
        mixpanel.clear();
        purchaseRecords.clear();
        boughtIssues.clear();
        inAppSubscribers.clear();
        devices.clear();
        storeServed = true;
    }

    // ------------------------------------------------------------------ access

    /** Whether the subscriber (null = unknown) may read the document. */
    static boolean authorized(JsonNode doc, String subscriberId) {
        if (catalogue.isFree(doc)) {
            return true;
        }
        if (subscriberId == null || subscriberId.isEmpty()) {
            return false;
        }
        int id = doc.path("documentId").asInt();
        JsonNode subscriber = catalogue.find("subscribers", "subscriberId", subscriberId);
        if (subscriber != null) {
            for (JsonNode owned : subscriber.path("owns")) {
                if (owned.asInt() == id) {
                    return true;
                }
            }
        }
        Set<Integer> bought = boughtIssues.get(subscriberId);
        return inAppSubscribers.contains(subscriberId) || (bought != null && bought.contains(id));
    }

    static Catalogue catalogue() {
        return catalogue;
    }

    // ------------------------------------------------------------------ HTTP

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery(), body);

            if (path.startsWith("/mixpanel/")) {
                Map<String, String> record = new LinkedHashMap<>();
                String query = exchange.getRequestURI().getRawQuery();
                record.put("path", path + (query != null ? "?" + query : ""));
                record.put("body", body);
                mixpanel.add(record);
                // Every request is answered 1, whatever its body holds, whereas Mixpanel's track
                // and engage endpoints answer 0 for data they reject.
                send(exchange, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/ws/")) {
                String service = path.substring(4);
                ObjectNode answer = answer(service, params, base);
                if (answer == null) {
                    send(exchange, 404, "text/plain", ("Nothing for " + service + " " + params).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", Catalogue.MAPPER.writeValueAsBytes(answer));
                }
            } else if (path.startsWith("/web/")) {
                String html = WebPages.page(path.substring(5), params, base);
                if (html == null) {
                    send(exchange, 404, "text/plain", "No such page".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                byte[] image = image(path);
                if (image == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/png", image);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query parameters, then the fields of a {"MobileRequest":{...}} body or a form body. */
    private static Map<String, String> params(String query, String body) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        decodeForm(query, params);
        String trimmed = body.trim();
        if (trimmed.startsWith("{")) {
            JsonNode request = Catalogue.MAPPER.readTree(trimmed).path("MobileRequest");
            for (Map.Entry<String, JsonNode> field : request.properties()) {
                if (!field.getValue().isNull()) {
                    params.put(field.getKey(), field.getValue().asText());
                }
            }
        } else {
            decodeForm(trimmed, params);
        }
        return params;
    }

    private static void decodeForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] image(String path) throws IOException {
        String resource = null;
        Matcher page = PAGE_IMAGE.matcher(path);
        Matcher other = OTHER_IMAGE.matcher(path);
        if (page.matches()) {
            resource = "pages/" + page.group(1) + "/" + page.group(2);
        } else if (other.matches()) {
            resource = other.group(1) + "/" + other.group(2);
        }
        if (resource == null) {
            return null;
        }
        try (InputStream in = Catalogue.resource(resource)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    // ------------------------------------------------------------------ services

    private static ObjectNode answer(String service, Map<String, String> p, String base) {
        String subscriberId = p.get("subscriberId");
        JsonNode doc = p.containsKey("documentId") ? catalogue.document(p.get("documentId")) : null;
        ObjectNode out = Catalogue.MAPPER.createObjectNode();
        String payload;
        switch (service) {
            case "collection":
                payload = "CollectionMetadata";
                collection(out, subscriberId, base);
                break;
            case "document":
                if (doc == null) {
                    return null;
                }
                payload = "DocumentDetails";
                out.setAll(catalogue.document(doc, authorized(doc, subscriberId), true, base));
                break;
            case "pages":
            case "pagelinks": {
                if (doc == null) {
                    return null;
                }
                int count = doc.path("pages").size();
                int first = "pages".equals(service) ? 1 : Math.max(1, intParam(p, "firstPage"));
                int last = "pages".equals(service) ? count : Math.min(count, intParam(p, "lastPage"));
                if (first > last) {
                    return null;
                }
                payload = "PagesMetadata";
                ArrayNode pages = out.putArray("pages");
                for (int n = first; n <= last; n++) {
                    pages.add(catalogue.page(doc, n, p.get("pageSize"), p.get("landscapePageSize"), base));
                }
                break;
            }
            case "articles":
            case "articlecontent":
                payload = "ArticlesMetadata";
                if (!articles(out, service.equals("articlecontent"), doc, p, base)) {
                    return null;
                }
                break;
            case "subscriber":
                payload = "SubscriberMetadata";
                signIn(out, p);
                break;
            case "products":
                payload = "InAppProductsMetadata";
                products(out);
                break;
            case "purchase":
            case "restore":
                payload = "SubscriberMetadata";
                purchase(out, service, p);
                break;
            case "feeds": {
                payload = "FeedMetadata";
                int batch = p.containsKey("batchSize") ? intParam(p, "batchSize") : Integer.MAX_VALUE;
                ArrayNode feeds = out.putArray("feeds");
                for (JsonNode feed : catalogue.list(catalogue.root, "feeds")) {
                    ObjectNode f = feeds.addObject().put("title", feed.path("title").asText());
                    ArrayNode articles = f.putArray("articles");
                    for (JsonNode article : catalogue.list(feed, "articles")) {
                        if (articles.size() < batch) {
                            articles.add(catalogue.article(null, article, false, true, base));
                        }
                    }
                }
                break;
            }
            case "messages": {
                payload = "MessageMetadata";
                boolean signedIn = subscriberId != null && !subscriberId.isEmpty();
                ArrayNode messages = out.putArray("messages");
                for (JsonNode message : catalogue.list(catalogue.root, "messages")) {
                    String audience = message.path("audience").asText("all");
                    if (audience.equals("all") || audience.equals(signedIn ? "subscribers" : "guests")) {
                        messages.addObject().put("messageId", message.path("messageId").asInt())
                                .put("numberViews", message.path("numberViews").asInt())
                                .put("title", message.path("title").asText())
                                .put("message", message.path("message").asText());
                    }
                }
                break;
            }
            case "advertisements": {
                payload = "AdvertisementMetadata";
                ArrayNode ads = out.putArray("advertisements");
                for (JsonNode ad : catalogue.list(catalogue.root, "advertisements")) {
                    ads.addObject().put("trackingId", ad.path("trackingId").asText())
                            .put("size", ad.path("size").asText())
                            .put("imageLink", base + "/images/" + ad.path("image").asText())
                            .put("url", Catalogue.absolute(ad.path("url").asText(), base));
                }
                break;
            }
            case "audit":
                payload = "WSBase";
                audits.add(new LinkedHashMap<>(p));
                status(out, doc != null, doc != null ? "auditRecorded" : "unknownDocument");
                break;
            case "pushtoken":
                payload = "WSBase";
                pushTokens.add(new LinkedHashMap<>(p));
                status(out, p.get("token") != null, p.get("token") != null ? "tokenRecorded" : "missingToken");
                break;
            case "bugreport":
                payload = "WSBase";
                bugReports.add(new LinkedHashMap<>(p));
                status(out, true, "reportReceived");
                break;
            default:
                return null;
        }
        if (!out.has("status")) {
            status(out, true, null);
        }
        ObjectNode envelope = Catalogue.MAPPER.createObjectNode();
        envelope.set(payload, out);
        return envelope;
    }

    private static void status(ObjectNode out, boolean success, String message) {
        out.put("status", success ? "success" : "failure");
        if (message != null) {
            out.put("message", message);
        }
    }

    private static int intParam(Map<String, String> p, String name) {
        try {
            return Integer.parseInt(p.get(name).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static void collection(ObjectNode out, String subscriberId, String base) {
        JsonNode root = catalogue.root;
        String query = "?collection=" + catalogue.collectionId();
        boolean signedIn = subscriberId != null && !subscriberId.isEmpty();
        out.put("collection", catalogue.collectionId());
        out.put("title", root.path("title").asText());
        out.put("bpaAccessTimeout", root.path("bpaAccessTimeout").asText());
        out.put("subscriptionValidationFrequency", root.path("subscriptionValidationFrequency").asLong());
        out.put("currentInAppSubscriber", signedIn && inAppSubscribers.contains(subscriberId));
        out.put("mobileAppSharingEnabled", root.path("mobileAppSharingEnabled").asBoolean());
        if (storeServed) {
            out.put("storeUrl", base + "/web/Store.action" + query);
        }
        out.put("searchUrl", base + "/web/Search.action" + query);
        out.put("feedsNavigationUrl", base + "/web/Feeds.action" + query);
        out.put("manageAccountUrl", base + "/web/Account.action" + query + (signedIn ? "&subscriberId=" + subscriberId : ""));
        out.put("subscribeUrl", base + "/web/Account.action" + query + "&subscribe=true");
        JsonNode latest = null;
        ArrayNode documents = out.putArray("documents");
        for (JsonNode doc : catalogue.documents()) {
            documents.add(catalogue.document(doc, authorized(doc, subscriberId), false, base));
            if (latest == null || doc.path("digitalPublishDate").asText().compareTo(latest.path("digitalPublishDate").asText()) > 0) {
                latest = doc;
            }
        }
        if (latest != null) {
            out.set("latestDocumentDetails", catalogue.document(latest, authorized(latest, subscriberId), true, base));
        }
    }

    /** Article list or content; false when the document or article asked for is unknown. */
    private static boolean articles(ObjectNode out, boolean content, JsonNode doc, Map<String, String> p, String base) {
        boolean feedMode = Boolean.parseBoolean(p.get("feedMode"));
        String articleId = p.get("articleId");
        if (!(content && feedMode) && doc == null) {
            return false;
        }
        List<JsonNode> sources = content && feedMode ? catalogue.feedArticles() : catalogue.articles(doc);
        boolean authorized = content && feedMode || authorized(doc, p.get("subscriberId"));
        ArrayNode articles = out.putArray("articles");
        for (JsonNode article : sources) {
            if (!content || articleId == null || article.path("articleId").asText().equalsIgnoreCase(articleId)) {
                articles.add(catalogue.article(feedMode ? null : doc, article, content, authorized, base));
            }
        }
        return articles.size() > 0 || !content;
    }

    private static void signIn(ObjectNode out, Map<String, String> p) {
        JsonNode subscriber = catalogue.find("subscribers", "email", p.get("email"));
        if (subscriber == null) {
            out.put("foundExistingSubscriber", false);
            status(out, false, p.get("email") == null ? "missingEmail" : "subscriberNotFound");
            return;
        }
        String subscriberId = subscriber.path("subscriberId").asText();
        Set<String> seen = devices.computeIfAbsent(subscriberId, k -> ConcurrentHashMap.newKeySet());
        String phoneId = p.get("phoneId");
        out.put("foundExistingSubscriber", true);
        synchronized (seen) {
            if ((phoneId == null || !seen.contains(phoneId)) && seen.size() >= subscriber.path("maxDevices").asInt()) {
                status(out, false, "deviceLimitReached");
                return;
            }
            if (phoneId != null) {
                seen.add(phoneId);
            }
        }
        out.put("subscriberId", subscriberId);
        status(out, true, "subscriberFound");
    }

    private static void products(ObjectNode out) {
        ArrayNode data = out.putArray("documentData");
        for (JsonNode doc : catalogue.documents()) {
            if (catalogue.isFree(doc)) {
                continue;
            }
            String url = doc.path("url").asText();
            ObjectNode entry = data.addObject().put("documentUrl", url);
            ArrayNode products = entry.putArray("products");
            List<JsonNode> offered = catalogue.list(doc, "products");
            offered.addAll(catalogue.list(catalogue.root, "subscriptionProducts"));
            for (JsonNode product : offered) {
                String sku = product.path("productId").asText();
                ObjectNode item = products.addObject().put("productId", sku)
                        .put("productType", product.path("productType").asText())
                        .put("documentUrl", url)
                        .put("basename", sku);
                if ("single_issue".equals(product.path("productType").asText())) {
                    item.put("documentId", doc.path("documentId").asInt());
                }
            }
        }
    }

    /** Purchase or restore: paid only when the store record of the SKU says so; the issue or subscription then goes to the subscriber. */
    private static void purchase(ObjectNode out, String service, Map<String, String> p) {
        String sku = p.get("sku");
        String subscriberId = p.get("subscriberId");
        ObjectNode product = sku == null ? null : catalogue.product(sku);
        if (subscriberId != null) {
            out.put("subscriberId", subscriberId);
        }
        out.put("foundExistingSubscriber", subscriberId != null);
        if (product == null) {
            status(out, false, "unknownProduct");
        } else if (!Boolean.TRUE.equals(purchaseRecords.get(sku))) {
            status(out, false, "notPaid");
        } else {
            if (subscriberId != null) {
                if ("subscription".equals(product.path("productType").asText())) {
                    inAppSubscribers.add(subscriberId);
                } else {
                    boughtIssues.computeIfAbsent(subscriberId, k -> ConcurrentHashMap.newKeySet())
                            .add(product.path("documentId").asInt());
                }
            }
            status(out, true, service.equals("purchase") ? "purchaseRecorded" : "purchaseRestored");
        }
        Map<String, String> record = new LinkedHashMap<>(p);
        record.put("service", service);
        record.put("status", out.path("status").asText());
        purchases.add(record);
    }
}
