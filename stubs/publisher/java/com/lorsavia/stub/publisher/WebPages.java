/*
 * Stand-in for the publisher's web service: the plain HTML pages the collection points to (store,
 * navigator, search, feeds, paged article, account, media popup, about), computed from the catalogue and
 * the request. Links use the forms the app handles: its own scheme (lorsavia<collection>://issueN?pg=|articleid=)
 * and texteritymodule://requestaction|requestobject/... (BrowserWebViewClient).
 */
package com.lorsavia.stub.publisher;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

final class WebPages {

    private WebPages() {
    }

    /** The page named (e.g. "Store.action"), or null when there is no such page or document. */
    static String page(String name, Map<String, String> p, String base) {
        Catalogue c = PublisherServer.catalogue();
        String subscriberId = p.get("subscriberId");
        JsonNode doc = p.containsKey("documentId") ? c.document(p.get("documentId")) : null;
        switch (name) {
            case "Store.action":
                return store(c, subscriberId, base);
            case "Navigator.action":
                return doc == null ? null : navigator(c, doc, subscriberId, "true".equals(p.get("preview")));
            case "Search.action":
                return search(c, "true".equals(p.get("offline")), p.getOrDefault("q", ""));
            case "Feeds.action":
                return feeds(c, base);
            case "PagedArticle.action":
                return pagedArticle(c, doc, p, base);
            case "Account.action":
                return account(c, subscriberId, "true".equals(p.get("subscribe")));
            case "Media.action": {
                JsonNode media = c.find("media", "mediaId", p.get("mediaId"));
                return media == null ? null : html(media.path("title").asText(),
                        "<div class=\"media\" style=\"width:" + media.path("width").asInt() + "px;height:"
                        + media.path("height").asInt() + "px\"><p>" + esc(media.path("text").asText()) + "</p></div>");
            }
            case "About.action":
                return html("About " + c.root.path("title").asText(), "<p>" + esc(c.root.path("title").asText())
                        + " reports on research for curious readers.</p>"
                        + (p.containsKey("ad") ? "<p>You came here from advertisement " + esc(p.get("ad")) + ".</p>" : ""));
            default:
                return null;
        }
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html>\n<!-- Stand-in for the publisher's web service -->\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:8px}.issue,.article{margin:12px 0}"
                + ".issue .read{display:none}.authorized .read{display:inline}.authorized .locked{display:none}</style>"
                + "</head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>\n";
    }

    /**
     * Issues with cover, then Read (app-scheme link) when the subscriber may read it, else Buy /
     * Subscribe (requestaction/buy) and e-mail sign-in (requestaction/signin). On load the page asks
     * the app for its WSCollection and shows Read for the issues the app authorizes too.
     */
    private static String store(Catalogue c, String subscriberId, String base) {
        StringBuilder b = new StringBuilder();
        JsonNode subscriber = subscriberId == null ? null : c.find("subscribers", "subscriberId", subscriberId);
        if (subscriber != null) {
            b.append("<p id=\"signed-in\">Signed in as ").append(esc(subscriber.path("email").asText())).append(".</p>");
        }
        for (JsonNode doc : c.documents()) {
            int id = doc.path("documentId").asInt();
            boolean authorized = PublisherServer.authorized(doc, subscriberId);
            b.append("<div class=\"issue").append(authorized ? " authorized" : "").append("\" id=\"issue-").append(id).append("\">")
             .append("<img src=\"").append(base).append("/covers/").append(id).append(".png\" width=\"60\" height=\"80\" alt=\"\">")
             .append("<h2>").append(esc(doc.path("shortTitle").asText())).append("</h2>")
             .append("<a class=\"read\" href=\"").append(c.appLink(doc, null)).append("\">Read</a>")
             .append("<div class=\"locked\">");
            if (!c.isFree(doc)) {
                for (JsonNode product : c.list(doc, "products")) {
                    b.append("<a href=\"texteritymodule://requestaction/buy?productId=").append(product.path("productId").asText())
                     .append("&isSubscription=false\">Buy this issue</a> ");
                }
                for (JsonNode product : c.list(c.root, "subscriptionProducts")) {
                    b.append("<a href=\"texteritymodule://requestaction/buy?productId=").append(product.path("productId").asText())
                     .append("&isSubscription=true\">Subscribe</a> ");
                }
                b.append("<form onsubmit=\"return signIn(this, '").append(doc.path("url").asText()).append("')\">")
                 .append("<input type=\"email\" name=\"email\" placeholder=\"E-mail of your subscription\">")
                 .append("<button type=\"submit\">Sign in</button></form>");
            }
            b.append("</div></div>");
        }
        b.append("<script>")
         .append("function signIn(form, issueUrl) { location.href = 'texteritymodule://requestaction/signin?email='")
         .append(" + form.email.value.trim() + '&issueUrl=' + issueUrl; return false; }")
         .append("window.$ = function (target) { return { trigger: function (name, args) {")
         .append(" if (name == 'API_OBJECT' && args[0] == 'success' && args[1] == 'WSCollection') {")
         .append(" JSON.parse(args[2]).documents.forEach(function (d) { var e = document.getElementById('issue-' + d.documentId);")
         .append(" if (e && d.authorized) e.className = 'issue authorized'; }); } } }; };")
         .append("window.onload = function () { location.href = 'texteritymodule://requestobject/WSCollection'; };")
         .append("</script>");
        return html(c.root.path("title").asText() + " store", b.toString());
    }

    /** Table of contents: every article with its teaser, linked with the app scheme (articleid / pg). */
    private static String navigator(Catalogue c, JsonNode doc, String subscriberId, boolean preview) {
        StringBuilder b = new StringBuilder();
        if (preview || !PublisherServer.authorized(doc, subscriberId)) {
            b.append("<p class=\"preview\">Preview: sign in or buy this issue to read every article.</p>");
        }
        b.append("<p><a href=\"").append(c.appLink(doc, "pg=1")).append("\">Cover</a></p>");
        for (JsonNode article : c.articles(doc)) {
            b.append("<div class=\"article\"><a href=\"").append(c.appLink(doc, "articleid=" + article.path("articleId").asText()))
             .append("\">").append(esc(article.path("title").asText())).append("</a> <span>page ")
             .append(article.path("firstPageNumber").asInt()).append("</span><p>")
             .append(esc(article.path("teaser").asText())).append("</p></div>");
        }
        return html(doc.path("title").asText(), b.toString());
    }

    /** The issue articles matching the query q (all for an empty one), filtered in the page as the reader types. */
    private static String search(Catalogue c, boolean offline, String q) {
        StringBuilder b = new StringBuilder();
        if (offline) {
            b.append("<p class=\"offline\">You are offline: results may be out of date.</p>");
        }
        b.append("<input id=\"q\" type=\"search\" placeholder=\"Search articles\" value=\"").append(esc(q))
         .append("\" oninput=\"filter(this.value)\"><ul>");
        for (JsonNode doc : c.documents()) {
            for (JsonNode article : c.articles(doc)) {
                String text = (article.path("title").asText() + " " + article.path("teaser").asText()).toLowerCase();
                if (!text.contains(q.toLowerCase())) {
                    continue;
                }
                b.append("<li data-text=\"").append(esc(text)).append("\"><a href=\"")
                 .append(c.appLink(doc, "articleid=" + article.path("articleId").asText())).append("\">")
                 .append(esc(article.path("title").asText())).append("</a> (")
                 .append(esc(doc.path("shortTitle").asText())).append(")</li>");
            }
        }
        b.append("</ul><script>function filter(q) { var items = document.querySelectorAll('li');")
         .append(" for (var i = 0; i < items.length; i++) items[i].style.display =")
         .append(" items[i].getAttribute('data-text').indexOf(q.toLowerCase()) >= 0 ? '' : 'none'; }</script>");
        return html("Search", b.toString());
    }

    private static String feeds(Catalogue c, String base) {
        StringBuilder b = new StringBuilder();
        for (JsonNode feed : c.list(c.root, "feeds")) {
            b.append("<h2>").append(esc(feed.path("title").asText())).append("</h2>");
            for (JsonNode article : c.list(feed, "articles")) {
                b.append("<div class=\"article\"><a href=\"").append(base)
                 .append("/web/PagedArticle.action?feedMode=true&articleId=").append(article.path("articleId").asText())
                 .append("\">").append(esc(article.path("title").asText())).append("</a><p>")
                 .append(esc(article.path("teaser").asText())).append("</p></div>");
            }
        }
        return html("Feeds", b.toString());
    }

    /**
     * All articles of the issue (or the feeds with feedMode=true), one shown at a time; the app calls
     * LorsaviaArticleApp.loadArticle(id) after loading. Bodies only for readers the issue is open to.
     */
    private static String pagedArticle(Catalogue c, JsonNode doc, Map<String, String> p, String base) {
        boolean feedMode = "true".equals(p.get("feedMode"));
        if (!feedMode && doc == null) {
            return null;
        }
        boolean authorized = feedMode || PublisherServer.authorized(doc, p.get("subscriberId"));
        StringBuilder b = new StringBuilder();
        if ("true".equals(p.get("offline"))) {
            b.append("<p class=\"offline\">Offline copy.</p>");
        }
        for (JsonNode src : feedMode ? c.feedArticles() : c.articles(doc)) {
            JsonNode article = c.article(feedMode ? null : doc, src, true, authorized, base);
            String id = article.path("articleId").asText();
            b.append("<section class=\"article\" id=\"article-").append(id).append("\">")
             .append(article.path("articleBody").asText())
             .append("<p><a href=\"texterityshare://share?articleid=").append(id).append("\">Share</a></p></section>");
        }
        String first = p.containsKey("articleId") ? p.get("articleId").replaceAll("[^\\w-]", "") : "";
        b.append("<script>var LorsaviaArticleApp = { loadArticle: function (id) {")
         .append(" var s = document.querySelectorAll('section'); for (var i = 0; i < s.length; i++)")
         .append(" s[i].style.display = (id == '' || s[i].id == 'article-' + id) ? 'block' : 'none'; } };")
         .append("window.onload = function () { LorsaviaArticleApp.loadArticle('").append(first).append("'); };</script>");
        return html(feedMode ? "Feeds" : doc.path("title").asText(), b.toString());
    }

    /** Subscription offer, or what the subscriber may read. */
    private static String account(Catalogue c, String subscriberId, boolean subscribe) {
        StringBuilder b = new StringBuilder();
        JsonNode subscriber = subscriberId == null ? null : c.find("subscribers", "subscriberId", subscriberId);
        if (subscribe || subscriberId == null) {
            b.append("<p>Subscribe in the app's store, or sign in there with the e-mail of your subscription.</p>");
        } else {
            b.append("<p>Account ").append(esc(subscriber != null ? subscriber.path("email").asText() : subscriberId))
             .append(". Issues you can read:</p><ul>");
            for (JsonNode doc : c.documents()) {
                if (PublisherServer.authorized(doc, subscriberId)) {
                    b.append("<li>").append(esc(doc.path("shortTitle").asText())).append("</li>");
                }
            }
            b.append("</ul>");
        }
        return html(subscribe ? "Subscribe" : "Your account", b.toString());
    }
}
