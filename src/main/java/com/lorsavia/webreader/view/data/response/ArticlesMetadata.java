package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.ArticleData;
import java.util.LinkedList;

/**
 * Articles of a document (operation 5): the list, or the content of some articles.
 */
public class ArticlesMetadata extends WSBase {

    private LinkedList<ArticleData> articles;

    public ArticlesMetadata() {
    }

    public LinkedList<ArticleData> getArticles() {
        return articles;
    }
}
