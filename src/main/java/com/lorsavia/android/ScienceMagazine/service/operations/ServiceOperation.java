package com.lorsavia.android.ScienceMagazine.service.operations;

/**
 * Represents an operation that can be performed outside of the UI thread.
 */
public interface ServiceOperation extends Runnable {

  /**
   * These ids are sent as Message.what, so handlers can tell which operation answered. They run
   * from 0 to 15, each used once, and a new id must not reuse one.
   */
  public static final int ADVERTISEMENT_ID = 1;
  public static final int ARTICLE_ID = 5;
  public static final int AUDIT_ID = 10;
  public static final int COLLECTION_ID = 2;
  public static final int DOCUMENT_ID = 13;
  public static final int FEED_ID = 3;
  public static final int IMAGE_HANDLER_ID = 0;
  public static final int MESSAGES_ID = 9;
  public static final int PAGE_LINKS_ID = 7;
  public static final int PAGES_ID = 4;
  public static final int PRODUCT_LIST_ID = 11;
  public static final int PURCHASE_ERROR_ID = 14;
  public static final int PURCHASE_ID = 12;
  public static final int PUSH_TOKEN_ID = 15;
  public static final int SUBSCRIBER_ID = 8;

  /**
   * Handlers match this value by number, so changing it breaks search replies the same as the
   * other ids.
   */
  public static final int SEARCH_ID = 6;

  /**
   * Returns the object with which the service operation is associated.
   * 
   * @return requester object
   */
  public Object getRequester();

  /**
   * Returns the url for this service operation.
   * 
   * @return ServiceOperation object url
   */
  public String getUrl();

  /**
   * Returns the Thread on which the service operation is running.
   * 
   * @return Thread service operation is running on
   */
  public Thread getThread();

  /**
   * Starts the operation.
   */
  public void startOperation();

  /**
   * Stops the operation.
   */
  public boolean stopOperation();

  /**
   * Sets the requester.
   * 
   */
  public void setRequester(Object requester);

  public void setHttpClient(GtxcelHttpClient client);

}
