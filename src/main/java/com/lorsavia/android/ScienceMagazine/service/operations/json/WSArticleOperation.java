package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.content.Context;

import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.handlers.JSONServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * Fetches the article list of a document or the content of its articles (id 5, payload
 * ArticlesMetadata). An issue's articles do not change, so once cached the answer is read from the
 * cache (the default flags), which is also what the offline reader relies on.
 */
public class WSArticleOperation extends JSONServiceOperation {

    private WSArticleOperation(LorsaviaService service, ServiceDelegate delegate, DocumentMetadata document) {
        super(service, ARTICLE_ID);
        setHandler(new JSONServiceHandler(delegate, ArticlesMetadata.class));
        if (document != null) {
            getParamMap().put("documentId", String.valueOf(document.getDocumentId()));
        }
    }

    /**
     * Builds the request for the article list of a document.
     */
    public static WSArticleOperation createArticleOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate, DocumentMetadata document) {
        WSArticleOperation operation = new WSArticleOperation(service, delegate, document);
        operation.setUrl(createServiceUrl(context, "articles", null, operation.getParamMap()));
        return operation;
    }

    /**
     * Builds the request for the content of one article, or of the whole document when articleId is
     * null; feedMode marks an article of a feed rather than of an issue.
     */
    public static WSArticleOperation createArticleContentOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate, DocumentMetadata document, String articleId, boolean feedMode) {
        WSArticleOperation operation = new WSArticleOperation(service, delegate, document);
        if (articleId != null) {
            operation.getParamMap().put("articleId", articleId);
        }
        operation.getParamMap().put("feedMode", String.valueOf(feedMode));
        operation.setUrl(createServiceUrl(context, "articlecontent", null, operation.getParamMap()));
        return operation;
    }
}
