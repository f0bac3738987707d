package com.lorsavia.android.ScienceMagazine.service.operations;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.auth.EncryptionHelper;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.handlers.LorsaviaServiceHandler;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.StackTracePrinter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Retrieves a JSON service response, caches it and delivers it to the operation's handler.
 */
public abstract class JSONServiceOperation extends ServiceOperationImpl implements Runnable {

  /** log tag */
  private static final String TAG = "JSONServiceOperation";

  /** flag to indicate whether staging servers should be used */
  private static boolean staging = false;

  /** default json request */
  protected String jsonRequest = "MobileRequest";

  /** flag set if this operation's data is secure; enables encryption of the cache file */
  private boolean secure = false;

  /** payload of this operation */
  private String payload = null;

  /** id of this service operation, sent with each handler message */
  protected int serviceId;

  /**
   * Create a new json service operation with a url that will be generated using
   * createServiceUrl, or flagged as a post and return the url.
   * 
   * @param lorsaviaService service to use for this operation
   */
  public JSONServiceOperation(LorsaviaService lorsaviaService, int serviceId) {
    super(lorsaviaService);
    this.serviceId = serviceId;
  }

  /**
   * Create a new json service operation with the specified params.
   * 
   * @param lorsaviaService service to use for this operation
   * @param url operation url
   * @param handler handler to use for returning data to requester
   */
  public JSONServiceOperation(LorsaviaService lorsaviaService, String url, String failureMsg,
      LorsaviaServiceHandler handler, int serviceId) {

    super(lorsaviaService, url, failureMsg, handler);
    this.serviceId = serviceId;
  }

  // STATIC METHODS

  /**
   * Returns flag indicating whether http requests should use staging servers instead of production servers.
   * 
   * @return true if http requests should use staging servers, false otherwise
   */
  public static boolean isStaging() {
    return staging;
  }

  /**
   * Set flag indicating whether http requests should use staging server instead of production servers.
   * 
   * @param staging true if staging servers should be used, false otherwise
   */
  public static void setIsStaging(boolean staging) {
    // This is a static flag, so it applies to every service url built afterwards, by any
    // operation.
    JSONServiceOperation.staging = staging;
  }

  /**
   * Create a service url from the specified arguments and the base url for retrieving data
   * from the mobile service.
   * 
   * @param context context to use for getting string resources
   * @param wsservice web service to use
   * @param arguments arguments for wsservice
   * @return service url resource
   */
  public static String createServiceUrl(Context context, String wsservice, String path,
      Map<String, String> arguments) {

    return createServiceUrl(context, wsservice, path, arguments, true);
  }

  /**
   * Create a service url from the specified arguments and the base url for retrieving data
   * from the mobile service.
   * 
   * @param context context to use for getting string resources
   * @param wsservice web service to use
   * @param arguments arguments for wsservice
   * @param sendlocale flag indicating whether request locale should be sent as an argument
   * @return service url resource
   */
  public static String createServiceUrl(Context context, String wsservice, String path,
      Map<String, String> arguments, boolean sendlocale) {

    LogWrapper.d(TAG, "wsservice: " + wsservice);
    LogWrapper.d(TAG, "arguments: " + arguments);
    LogWrapper.d(TAG, "path: " + path);

    StringBuilder resource = new StringBuilder();

    if (staging) {
      resource.append(context.getString(R.string.serviceDomainStaging));
    } else {
      resource.append(context.getString(R.string.serviceDomain));
    }
    // A null path falls back to the servicePath resource.
    if (path == null) {
      path = context.getString(R.string.servicePath);
    }
    // The path ends up with a single slash on each side. For example, "ws" and "/ws/" both become
    // "/ws/" before wsservice is appended.
    if (!path.startsWith("/")) {
      resource.append('/');
    }
    resource.append(path);
    if (!path.endsWith("/")) {
      resource.append('/');
    }
    resource.append(wsservice);

    // add standard arguments
    addStandardArguments(context, arguments, true, sendlocale);

    String result = resource.toString();

    LogWrapper.i(TAG, "service url: " + result);

    return result;
  }

  /**
   * Inserts platform values expected by the Lorsavia mobile services into the arguments map.
   * 
   * @param context context to use for getting string resources
   * @param arguments arguments for http request
   * @param removeDocument not used
   * @param sendlocale flag indicating whether request locale should be sent
   * 
   * @return arguments map with standard arguments added
   */

  public static Map<String, String> addStandardArguments(Context context, Map<String, String> arguments,
      boolean removeDocument, boolean sendlocale) {
    // For a non-null map, the caller's own map is modified and returned.
    if (arguments == null) {
      arguments = new HashMap<String, String>();
    }
    // app, platform and version are always overwritten, while resolution and request_locale are
    // only added when absent.
    arguments.put("app", "true");
    arguments.put("platform", "android");

    // A failure here is only logged; version and subscriberId are still added.
    try {
      //Insert Device Resolution
      if (!arguments.containsKey("resolution")) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int orientation = resources.getConfiguration().orientation;
        // The resolution is always sent in portrait order. In landscape the metrics are swapped,
        // so a 1920x1080 reading is sent as "1080x1920".
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
          arguments.put("resolution", displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
        } else {
          arguments.put("resolution", displayMetrics.heightPixels + "x" + displayMetrics.widthPixels);
        }
      }

      //Insert request locale
      if (!arguments.containsKey("request_locale") && sendlocale) {
        Locale locale = context.getResources().getConfiguration().locale;
        // The JVM default locale is sent, not the one from the resource configuration.
        arguments.put("request_locale", Locale.getDefault().toString());
      }

    } catch (Exception e) {
      LogWrapper.e(TAG, e.getMessage());
      e.printStackTrace();
    }

    try {
      /** pass the app version as an argument */
      arguments.put("version", getVersion(context));
    } catch (PackageManager.NameNotFoundException e) {
      LogWrapper.e(TAG, e.getMessage());
      e.printStackTrace();
    }

    // The application context must be a LorsaviaApplication, or this cast throws.
    LorsaviaApplication app = (LorsaviaApplication) context.getApplicationContext();
    String subscriberId = app.getSubscriberId();

    if (subscriberId != null) {
      arguments.put("subscriberId", subscriberId);
    }

    return arguments;
  }

  /**
   * Returns the app version specified in the manifest.
   * 
   * @param context context to use for getting string resources
   * 
   * @return app version specified in manifest
   * @throws NameNotFoundException
   */
  public static String getVersion(Context context) throws PackageManager.NameNotFoundException {

    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

  }

  /**
   * Reads cached data if requested, then fetches the operation's url when the device is online and delivers the
   * JSON response, the cached data or an error via the handler.
   */
  @Override
  public void run() {

    LogWrapper.i(TAG, "service url: " + url + getParamString());

    try {
      // if the cacheFile was not given to the op
      if (cacheFile == null) {
        // The cache file name depends on both the url and the parameter string, so different
        // parameters use separate files.
        cacheFile = getCacheFileName(url, getParamString());
      }
      // if the operation should read from cache
      if (readFromCache) {
        LogWrapper.d(TAG, "reading from cache");
        // the cache file may have data for this response,
        // deliver data
        String data = getCachedData();
        // if data was successfully read from the cache file
        if (data != null && data.startsWith("{") && data.endsWith("}")) {
          // Data read from the cache is not written back, so cacheData is false.
          this.deliverData(data, false);
          // if the operation should not update data in the background,
          // there's no work left to do
          if (!updateInBackground) {
            // The finally block below still runs on this return.
            return;
          }
        } else {
          LogWrapper.d(TAG, "Could not find cached data.");
        }
      }

      // check if the service is online
      ConnectivityManager connectivityManager = (ConnectivityManager) lorsaviaService.getApplicationContext()
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = connectivityManager.getActiveNetworkInfo();
      // When offline, cached data is delivered instead, or an error if there is none.
      if (info != null && info.isConnectedOrConnecting()) {
        InputStream inputStream = getInputStream(url);
        String data = null;
        if (inputStream == null) {
          this.deliverFailureOrCache("Error getting input stream for " + url);
          return;
        }
        data = readInputStream(inputStream);
        if (data != null) {
          // Trimming comes before the brace check, so surrounding whitespace does not cause a
          // rejection.
          data = data.trim();
        }
        if (data != null && data.startsWith("{") && data.endsWith("}")) {
          this.deliverData(data, this.cacheData);
        } else {
          this.deliverFailureOrCache("Failure reading json data: " + data);
        }
      } else {
        this.deliverFailureOrCache("User is offline, could not retrieve " + url);
      }
    } catch (Exception e) {
      LogWrapper.e(TAG, "Error fetching json data.");
      LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
      // The exception message can be null, and it is passed on as the error text.
      this.deliverFailureOrCache(e.getMessage());
      return;
    } finally {
      // remove the operation from the running list, remove references to
      // service and handler (operation is about to die)
      lorsaviaService.jsonOperationEnded(this);
      lorsaviaService = null;
      handler = null;
    }
  }

  /**
   * Reads data from the cacheFile file and returns it as a string.
   * 
   * @return data from cacheFile file
   */
  protected String getCachedData() {
    String data = null;
    // cacheFile must already be set, as run does, before this is called.
    File cache = new File(cacheFile);

    if (cache.exists()) {
      FileInputStream istream = null;

      try {

        istream = new FileInputStream(cache);

        // If the file is encrypted, try to decrypt it first.
        try {
          Cipher decrypt = getDecryptCipher();
          // A null cipher means encryption is off or the operation is not secure, so the file is
          // read as plain UTF-8.
          if (decrypt != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            EncryptionHelper.decryptFile(istream, baos, decrypt);
            data = baos.toString("UTF-8");
            if (data != null && data.startsWith("{") && data.endsWith("}")) {
              return data;
            }
          }
        } catch (Exception e) {
          LogWrapper.e(TAG, "Error decrypting cacheFile " + e.getMessage());
          e.printStackTrace();
        }

        // The whole file is read into one buffer, sized by casting the channel size to int, from
        // its start: the decryption attempt above may have consumed the stream.
        istream.getChannel().position(0);
        int len = (int) istream.getChannel().size();
        byte[] bytes = new byte[len];
        // Read in the bytes
        int bytesRead = istream.read(bytes);
        if (bytesRead > 0) {
          data = new String(bytes, "UTF-8");
        }

      } catch (Exception e) {
        LogWrapper.e(TAG, "Error reading cacheFile " + e.getMessage());
        if (!cache.delete()) {
          LogWrapper.e(TAG, "Error deleting cachefile");
        }
      } finally {
        try {
          if (istream != null) {
            istream.close();
          }
        } catch (IOException e) {
        }
      }
    }

    return data;
  }

  /**
   * Delivers the data from a JSON HTTP response via the handler
   * 
   * @param data service data
   * @param cacheData flag indicating whether the data should be cached
   */
  private void deliverData(String data, boolean cacheData) {
    Cipher encrypt = getEncryptCipher();

    // The file is written here only when no message will go out, because there is no handler or a
    // result was already delivered. After a cached delivery, a background refresh therefore
    // updates the file silently. When a message is sent instead, it carries the cache path and the
    // cacheData and encryptData flags.
    if ((handler == null || finished) && !runAsPost) {
      try {
        if (encrypt != null) {
          InputStream in = new ByteArrayInputStream(data.getBytes("UTF-8"));
          EncryptionHelper.encryptFile(in, new FileOutputStream(cacheFile), encrypt);
        } else {
          writeStringToFile(data, cacheFile);
        }
      } catch (Exception e) {
        e.printStackTrace();
        // a partly written cache file is not kept
        new File(cacheFile).delete();
      }
    }

    if (handler == null) {
      return;
    } else if (finished) {
      return;
    }
    // Setting finished before sending limits each operation to one message, whether data or error.
    finished = true;
    Message message = new Message();
    // identify the operation
    message.what = serviceId;
    Bundle data_bundle = new Bundle();
    // The payload is only attached when returnData is set. Status SUCCESS marks success;
    // sendErrorMessage uses ERROR.
    if (returnData) {
      data_bundle.putString(LorsaviaServiceHandler.PAYLOAD_MESSAGE_KEY, data);
    }
    data_bundle.putInt(LorsaviaServiceHandler.STATUS_MESSAGE_KEY, LorsaviaServiceHandler.SUCCESS);
    data_bundle.putString(LorsaviaServiceHandler.CACHE_FILE_MESSAGE_KEY, cacheFile);
    data_bundle.putBoolean(LorsaviaServiceHandler.CACHE_DATA, cacheData);

    data_bundle.putBoolean(LorsaviaServiceHandler.ENCRYPT_DATA, encrypt != null);

    message.setData(data_bundle);
    // add the message to the handler's queue
    handler.sendMessage(message);
  }

  /**
   * Delivers cached data if there is any, otherwise sends an error message.
   * 
   * @param msg error message to deliver
   */
  private void deliverFailureOrCache(String msg) {
    // Once a result has been delivered, later failures are ignored.
    if (finished) {
      return;
    }
    // Cached data is not shape-checked here; any content that is not null is delivered.
    String data = getCachedData();
    if (data != null) {
      this.deliverData(data, false);
      return;
    }
    this.sendErrorMessage(msg);
  }

  /** Sends an error message to the requester. */
  private void sendErrorMessage(String msg) {
    if (finished) {
      return;
    }
    // The operation is marked finished even when there is no handler to notify.
    finished = true;
    Message message = new Message();
    // identify the operation
    message.what = serviceId;
    Bundle data = new Bundle();
    data.putString(LorsaviaServiceHandler.URL_MESSAGE_KEY, url);
    data.putInt(LorsaviaServiceHandler.STATUS_MESSAGE_KEY, LorsaviaServiceHandler.ERROR);
    data.putString(LorsaviaServiceHandler.ERROR_MESSAGE_KEY, msg);
    message.setData(data);
    if (handler != null) {
      handler.sendMessage(message);
    }
  }

  // ACCESSOR METHODS

  /**
   * Returns the id of this service operation.
   * 
   * @return id of this service operation
   */
  public int getServiceId() {
    return serviceId;
  }

  /**
   * Set the id of this service operation.
   * 
   * @param serviceId id for this service operation
   */
  public void setServiceId(int serviceId) {
    this.serviceId = serviceId;
  }

  /**
   * Sets a flag on this operation indicating whether its data is secure.
   * 
   * @param secure true if the data is secure, false otherwise
   */
  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  /**
   * Returns the value of the flag indicating whether this operation's data is secure.
   * 
   * @return true if the data is secure, false otherwise
   */
  public boolean isSecure() {
    return this.secure;
  }

  /**
   * Returns a cipher to use for encrypting the data for this service call.
   * 
   * @return encrypt cipher
   */
  @Override
  protected Cipher getEncryptCipher() {
    // A cipher is returned only when the global switch and this operation's secure flag are both
    // on. Null means the data is stored as plain text.
    if (EncryptionHelper.ENCRYPT_FILES && secure) {
      try {
        SecretKey secret = this.getSecret();
        Cipher encrypt = getCipher();
        encrypt.init(Cipher.ENCRYPT_MODE, secret);
        return encrypt;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Returns a cipher to use for decrypting the data for this service call.
   * 
   * @return decrypt cipher
   */
  @Override
  protected Cipher getDecryptCipher() {
    if (EncryptionHelper.ENCRYPT_FILES && secure) {
      try {
        SecretKey secret = getSecret();
        Cipher decrypt = getCipher();
        decrypt.init(Cipher.DECRYPT_MODE, secret);
        return decrypt;
      } catch (Exception e) {
        LogWrapper.e(TAG, StackTracePrinter.getStackTrace(e));
        e.printStackTrace();

      }
    }
    return null;
  }

  /**
   * Appends the pageSize and landscapePageSize arguments to the params Map based on the screen height
   * 
   * @param params map to store arguments
   * @param smallDimension first page dimension
   * @param largeDimension second page dimension
   * @param context context to use for returning screen dimensions
   */
  public static void appendPageSizes(Map<String, String> params, int smallDimension, int largeDimension, Context context) {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

    int screenWidth = displayMetrics.widthPixels;
    int screenHeight = displayMetrics.heightPixels;

    // delta moves pixels from one dimension to the other, keeping their sum. For example, with
    // small 800, large 1280 and a screen height of 1000, delta is 200 and pageSize becomes
    // "1000x1080", while landscapePageSize is "1280x800".
    if (largeDimension < smallDimension) {
      int delta = screenHeight - smallDimension;
      params.put("pageSize", "" + largeDimension + "x" + smallDimension);
      params.put("landscapePageSize", "" + (smallDimension + delta) + "x" + (largeDimension - delta));
    } else {
      int delta = screenHeight - smallDimension;
      params.put("pageSize", "" + (smallDimension + delta) + "x" + (largeDimension - delta));
      params.put("landscapePageSize", "" + largeDimension + "x" + smallDimension);
    }
  }

  /**
   * Returns the payload of this operation.
   * 
   * @return payload
   */
  public String getPayload() {
    return payload;
  }

  /**
   * Sets the payload of this operation.
   * 
   * @param payload payload to set
   */
  public void setPayload(String payload) {
    this.payload = payload;
  }

  /**
   * Returns the operation's parameters keyed by the json request name.
   * 
   * @return map of the json request name to the operation's parameters
   */
  public Map<String, Map> getJsonParamMap() {
    // The map has a single entry keyed by jsonRequest, which is "MobileRequest" unless a subclass
    // changes it.
    Map<String, Map> jsonParams = new HashMap<String, Map>();
    jsonParams.put(this.jsonRequest, this.getParamMap());
    return jsonParams;
  }

  @Override
  public JSONObject getPostRequest() {
    LogWrapper.d(TAG, "getPostRequest url: " + this.url);
    // The result has the form {"MobileRequest": {param: value, ...}}. Parameter keys must be
    // Strings. An exception is logged, and whatever was built up to that point is returned.
    Iterator<Map.Entry<String, Map>> requests = this.getJsonParamMap().entrySet().iterator();
    JSONObject apiRequest = new JSONObject();
    try {
      while (requests.hasNext()) {
        Map.Entry<String, Map> entry = requests.next();
        String key = entry.getKey();
        Map request = entry.getValue();
        JSONObject requestJson = new JSONObject();
        for (Map.Entry arg : (Set<Map.Entry>) request.entrySet()) {
          LogWrapper.d(TAG, "getPostRequest arg: " + arg);
          requestJson.put((String) arg.getKey(), arg.getValue());
        }
        LogWrapper.d(TAG, "getPostRequest request: " + key);
        apiRequest.put(key, requestJson);
      }
    } catch (Exception e) {
      LogWrapper.e(TAG, "ERROR: " + e.toString());
    }
    return apiRequest;
  }
}
