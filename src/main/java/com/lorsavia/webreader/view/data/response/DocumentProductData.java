package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * The in-app products that unlock one document.
 */
public class DocumentProductData {

    /** DocumentMetadata url */
    private String documentUrl;
    private List<InAppProductData> products;

    public DocumentProductData() {
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public List<InAppProductData> getProducts() {
        return products;
    }
}
