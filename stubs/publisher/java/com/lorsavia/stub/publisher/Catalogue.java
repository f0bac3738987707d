/*
 * Stand-in for the publisher's web service: reads the catalogue (publisher/catalogue.json on the class path)
 * and turns its entries into the JSON beans the app reads (service-and-json-contract.md 2.3).
 */
package com.lorsavia.stub.publisher;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue and the bean builders. Every builder takes the base URL of the server (scheme, host and
 * port the request came in on) so that served URLs point back at this server.
 */
final class Catalogue {

    static final ObjectMapper MAPPER = new ObjectMapper().configure(JsonParser.Feature.ALLOW_COMMENTS, true);

    final JsonNode root;

    Catalogue() throws IOException {
        try (InputStream in = resource("catalogue.json")) {
            if (in == null) {
                throw new IOException("publisher/catalogue.json is not on the class path");
            }
            root = MAPPER.readTree(in);
        }
    }

    /** A file under publisher/ on the class path, or null. Paths climbing out are refused. */
    static InputStream resource(String path) {
        if (path.contains("..") || path.contains("//")) {
            return null;
        }
        return Catalogue.class.getResourceAsStream("/publisher/" + path);
    }

    String collectionId() {
        return root.path("collection").asText();
    }

    /** The app's URL scheme, built the way LorsaviaApplication.getLorsaviaAppScheme builds it. */
    String appScheme() {
        return "lorsavia" + collectionId().replace("_", "") + "://";
    }

    /** App-scheme link to a document, e.g. lorsaviasciencemagazine://issue1?pg=2. */
    String appLink(JsonNode doc, String query) {
        return appScheme() + doc.path("url").asText().substring(1) + (query == null ? "" : "?" + query);
    }

    List<JsonNode> list(JsonNode node, String field) {
        List<JsonNode> result = new ArrayList<>();
        node.path(field).forEach(result::add);
        return result;
    }

    List<JsonNode> documents() {
        return list(root, "documents");
    }

    JsonNode document(String documentId) {
        for (JsonNode doc : documents()) {
            if (doc.path("documentId").asText().equals(documentId)) {
                return doc;
            }
        }
        return null;
    }

    boolean isFree(JsonNode doc) {
        return "NO_LOGIN".equals(doc.path("loginType").asText());
    }

    JsonNode find(String listField, String key, String value) {
        for (JsonNode item : list(root, listField)) {
            if (item.path(key).asText().equalsIgnoreCase(value == null ? "" : value.trim())) {
                return item;
            }
        }
        return null;
    }

    /** Product of the given SKU with its documentId filled in for single issues, or null. */
    ObjectNode product(String sku) {
        for (JsonNode doc : documents()) {
            for (JsonNode product : list(doc, "products")) {
                if (product.path("productId").asText().equals(sku)) {
                    return ((ObjectNode) product.deepCopy()).put("documentId", doc.path("documentId").asInt());
                }
            }
        }
        JsonNode subscription = find("subscriptionProducts", "productId", sku);
        return subscription == null ? null : (ObjectNode) subscription.deepCopy();
    }

    List<JsonNode> articles(JsonNode doc) {
        return list(doc, "articles");
    }

    List<JsonNode> feedArticles() {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode feed : list(root, "feeds")) {
            result.addAll(list(feed, "articles"));
        }
        return result;
    }

    // ------------------------------------------------------------------ beans

    /** DocumentMetadata (details false) or DocumentDetails (details true) of a catalogue document. */
    ObjectNode document(JsonNode doc, boolean authorized, boolean details, String base) {
        ObjectNode out = MAPPER.createObjectNode();
        int id = doc.path("documentId").asInt();
        out.put("documentId", id);
        out.put("url", doc.path("url").asText());
        out.put("shortTitle", doc.path("shortTitle").asText());
        out.put("digitalPublishDate", doc.path("digitalPublishDate").asText());
        out.put("loginType", doc.path("loginType").asText());
        out.put("navigatorUrl", base + "/web/Navigator.action?documentId=" + id);
        out.put("coverImage", base + "/covers/" + id + ".png");
        out.put("authorized", authorized);
        out.put("hasArticles", doc.path("articles").size() > 0);
        out.put("replica", doc.path("replica").asBoolean());
        out.put("nonReplica", !doc.path("replica").asBoolean());
        if (details) {
            out.put("title", doc.path("title").asText());
            out.put("numPages", doc.path("pages").size());
            out.put("initialPage", doc.path("initialPage").asInt(1));
            int[] size = pngSize("covers/" + id + ".png");
            out.putObject("coverSize").put("width", size[0]).put("height", size[1]);
            out.putObject("accessDeniedMsg").put("message", root.path("accessDeniedMessage").asText());
        }
        return out;
    }

    /**
     * PageMetadata of page n (1-based) of doc. Links and popups are scaled from page units to the
     * requested page sizes ("WxH", null = page units): portrait for one page centred in pageSize,
     * landscape for the page's place in its spread centred in landscapePageSize.
     */
    ObjectNode page(JsonNode doc, int n, String pageSize, String landscapePageSize, String base) {
        JsonNode src = doc.path("pages").path(n - 1);
        int id = doc.path("documentId").asInt();
        ObjectNode out = MAPPER.createObjectNode();
        out.put("pageNumber", n);
        out.put("folio", src.path("folio").asText());
        out.put("image", base + "/mobile2/" + id + "/p" + n + ".png");
        out.put("tnImage", base + "/mobile_tn2/" + id + "/p" + n + ".png");
        ArrayNode articleIds = MAPPER.createArrayNode();
        for (JsonNode article : articles(doc)) {
            if (article.path("firstPageNumber").asInt() <= n && n <= article.path("lastPageNumber").asInt()) {
                articleIds.add(article.path("articleId").asText());
            }
        }
        if (articleIds.size() > 0) { // the app takes a page without articles from an absent list
            out.set("articleIds", articleIds);
        }
        out.put("hasLinks", src.path("links").size() > 0);
        out.put("shareUrl", base + "/web/Navigator.action?documentId=" + id + "&page=" + n);
        out.set("spread", src.path("spread").deepCopy());

        int index = 0;
        JsonNode spread = src.path("spread");
        for (int i = 0; i < spread.size(); i++) {
            if (spread.get(i).asInt() == n) {
                index = i;
            }
        }
        double[] portrait = fit(doc, pageSize, 1, 0);
        double[] landscape = fit(doc, landscapePageSize, Math.max(1, spread.size()), index);
        out.set("links", links(src, portrait, true, base));
        out.set("landscapeLinks", links(src, landscape, false, base));
        out.putArray("media");
        out.putArray("landscapeMedia");
        out.set("popups", popups(src, portrait, base));
        out.set("landscapePopups", popups(src, landscape, base));
        return out;
    }

    /** {scale, xOffset, yOffset} placing page `index` of `count` side by side, centred in a "WxH" box. */
    private double[] fit(JsonNode doc, String box, int count, int index) {
        int pw = doc.path("pageWidth").asInt();
        int ph = doc.path("pageHeight").asInt();
        String[] wh = box == null ? new String[0] : box.split("x");
        if (wh.length != 2) {
            return new double[] {1, index * pw, 0};
        }
        try {
            int w = Integer.parseInt(wh[0].trim());
            int h = Integer.parseInt(wh[1].trim());
            double scale = Math.min((double) w / (count * pw), (double) h / ph);
            return new double[] {scale, (w - count * pw * scale) / 2 + index * pw * scale, (h - ph * scale) / 2};
        } catch (NumberFormatException e) {
            return new double[] {1, index * pw, 0};
        }
    }

    private ArrayNode links(JsonNode page, double[] fit, boolean single, String base) {
        ArrayNode out = MAPPER.createArrayNode();
        for (JsonNode link : page.path("links")) {
            JsonNode r = link.path("rect");
            ObjectNode l = out.addObject();
            l.put("linkId", link.path("linkId").asInt());
            l.put("alt", link.path("alt").asText());
            l.put("x", (int) Math.round(fit[1] + r.path(0).asInt() * fit[0]));
            l.put("y", (int) Math.round(fit[2] + r.path(1).asInt() * fit[0]));
            l.put("x2", (int) Math.round(fit[1] + r.path(2).asInt() * fit[0]));
            l.put("y2", (int) Math.round(fit[2] + r.path(3).asInt() * fit[0]));
            // offsets of the page inside the view, used by the app when zooming a single page
            l.put("adjW", single ? (float) fit[1] : 0f);
            l.put("adjH", single ? (float) fit[2] : 0f);
            if (link.has("web")) {
                l.put("link", absolute(link.path("web").asText(), base));
                l.put("destPageNumber", -1);
            } else if (link.has("toIssue")) {
                JsonNode target = document(link.path("toIssue").asText());
                l.put("link", appLink(target, "pg=" + link.path("page").asInt(1)));
                l.put("destPageNumber", -1);
            } else {
                l.put("destPageNumber", link.path("destPageNumber").asInt());
            }
        }
        return out;
    }

    private ArrayNode popups(JsonNode page, double[] fit, String base) {
        ArrayNode out = MAPPER.createArrayNode();
        for (JsonNode popup : page.path("popups")) {
            ObjectNode m = media(popup.path("mediaId").asText(), page.path("folio").asText(), base);
            m.put("x", (float) (fit[1] + popup.path("x").asDouble() * fit[0]));
            m.put("y", (float) (fit[2] + popup.path("y").asDouble() * fit[0]));
            m.put("w", (float) (popup.path("w").asDouble() * fit[0]));
            m.put("h", (float) (popup.path("h").asDouble() * fit[0]));
            m.put("closeButtonPosition", popup.path("closeButtonPosition").asText());
            out.add(m);
        }
        return out;
    }

    /** MediaData of a catalogue media entry; its url is the stand-in's media page. */
    ObjectNode media(String mediaId, String folio, String base) {
        JsonNode src = find("media", "mediaId", mediaId);
        ObjectNode m = MAPPER.createObjectNode();
        m.put("popupType", src.path("popupType").asText());
        m.put("url", base + "/web/Media.action?mediaId=" + mediaId);
        m.put("title", src.path("title").asText());
        m.put("folioPage", folio);
        m.put("width", src.path("width").asInt());
        m.put("height", src.path("height").asInt());
        return m;
    }

    /**
     * ArticleData of an issue article (doc non-null) or a feed article (doc null). With content, the
     * body (or, when not authorized, the teaser and a notice), paged-article URL and media are added.
     */
    ObjectNode article(JsonNode doc, JsonNode src, boolean content, boolean authorized, String base) {
        ObjectNode a = MAPPER.createObjectNode();
        String id = src.path("articleId").asText();
        a.put("articleId", id);
        a.put("cmsId", src.path("cmsId").asText());
        a.put("title", src.path("title").asText());
        a.put("teaser", src.path("teaser").asText());
        String paged;
        if (doc != null) {
            int docId = doc.path("documentId").asInt();
            a.put("firstPageNumber", src.path("firstPageNumber").asInt());
            a.put("imageUrl", base + "/mobile_tn2/" + docId + "/p" + src.path("firstPageNumber").asInt() + ".png");
            paged = base + "/web/PagedArticle.action?documentId=" + docId;
        } else {
            a.put("firstPageNumber", 0);
            a.put("imageUrl", base + "/images/feed.png");
            paged = base + "/web/PagedArticle.action?feedMode=true";
        }
        a.put("shareUrl", paged + "&articleId=" + id);
        if (content) {
            StringBuilder body = new StringBuilder("<html><body><h1>" + WebPages.esc(src.path("title").asText()) + "</h1>");
            ArrayNode media = a.putArray("media");
            if (authorized) {
                body.append(src.path("body").asText());
                for (JsonNode mediaId : src.path("media")) {
                    ObjectNode m = media(mediaId.asText(), "", base);
                    media.add(m);
                    body.append("<p><a href=\"").append(m.path("url").asText()).append("\">")
                        .append(WebPages.esc(m.path("title").asText())).append("</a></p>");
                }
            } else {
                body.append("<p>").append(WebPages.esc(src.path("teaser").asText())).append("</p>")
                    .append("<p class=\"preview\">Sign in or buy this issue to read the whole article.</p>");
            }
            a.put("articleBody", body.append("</body></html>").toString());
            a.put("pagedArticleUrl", paged);
        }
        return a;
    }

    /** The site-relative paths of the catalogue ("/web/...") made absolute; other values unchanged. */
    static String absolute(String value, String base) {
        return value.startsWith("/") ? base + value : value;
    }

    /** Width and height of a PNG under publisher/, read from its IHDR chunk; {0, 0} when missing. */
    static int[] pngSize(String path) {
        try (InputStream in = resource(path)) {
            DataInputStream data = new DataInputStream(in);
            data.skipBytes(16);
            return new int[] {data.readInt(), data.readInt()};
        } catch (Exception e) {
            return new int[] {0, 0};
        }
    }
}
