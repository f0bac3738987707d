package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * Pages of a document (operation 4), or the links of some pages (operation 7).
 */
public class PagesMetadata extends WSBase {

    private List<PageMetadata> pages;

    public PagesMetadata() {
    }

    public List<PageMetadata> getPages() {
        return pages;
    }
}
