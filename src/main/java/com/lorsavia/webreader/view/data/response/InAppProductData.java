/*
 * Bean for one product inside DocumentProductData's products list; parsing fills its fields, and
 * the app sets id, type and basename itself through the three setters.
 */
package com.lorsavia.webreader.view.data.response;

/**
 * One in-app product.
 */
public class InAppProductData {

    /** store SKU */
    private String productId;
    /** "subscription" or "single_issue" */
    private String productType;
    private int documentId;
    private String documentUrl;
    private String basename;

    public InAppProductData() {
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public int getDocumentId() {
        return documentId;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    /**
     * Setter without a getter: the app sets basename, and Jackson, going by getters, leaves it out
     * of what it writes.
     */
    public void setBasename(String basename) {
        this.basename = basename;
    }
}
