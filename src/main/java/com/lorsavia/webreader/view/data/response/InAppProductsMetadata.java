package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * In-app products of the collection by document (operation 11). Also sent to the store web page as
 * "WSInAppProductList".
 */
public class InAppProductsMetadata extends WSBase {

    private List<DocumentProductData> documentData;

    public InAppProductsMetadata() {
    }

    public List<DocumentProductData> getDocumentData() {
        return documentData;
    }
}
