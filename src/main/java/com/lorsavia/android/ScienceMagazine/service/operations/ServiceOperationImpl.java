/*
 * Abstract base for a background request that runs on its own thread, fetches a URL through the
 * held HTTP client, and passes results to a handler. Subclasses supply run(), the POST body and
 * the ciphers. Configuration lives in fields that are read on that thread: URL, cache path, flags,
 * handler, and the query parameter map. Static helpers read and write files and streams, map a URL
 * to a cache path under the app's files directory, and encrypt a stream. The HTTP client must be
 * set before getInputStream is called. stopOperation detaches the handler.
 */
package com.lorsavia.android.ScienceMagazine.service.operations;

import android.content.Context;
import android.net.Uri;

import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.auth.EncryptionHelper;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.handlers.LorsaviaServiceHandler;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.StackTracePrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public abstract class ServiceOperationImpl implements ServiceOperation, Runnable {
    private static final String TAG = "ServiceOperationImpl";
    /**
     * Removes each listed query parameter with its trailing '&', so that per-session or per-device
     * values do not change the cache name. Values match only word characters.
     */
    public static final Pattern cacheFileExclude = Pattern.compile("(pageSize=\\w+(&?))|(landscapePageSize=\\w+(&?))|(subscriberId=\\w+(&?))|(sessionId=\\w+(&?))|(sessionCount=\\w+(&?))|(sessionIssue=\\w+(&?))|(resolution=\\w+(&?))|(referrer=\\w+(&?))");
    private static Charset charset = Charset.forName("UTF-8");
    /**
     * Shared between calls. readFile is synchronized because a CharsetDecoder keeps state between
     * decodes.
     */
    private static CharsetDecoder decoder = charset.newDecoder();
    
    protected LorsaviaService lorsaviaService;
    protected LorsaviaServiceHandler handler;
    protected String url;
    protected String cacheFile;
    boolean cacheData = true;
    boolean readFromCache = true;
    boolean returnData = true;
    boolean updateInBackground = false;
    boolean finished = false;
    protected boolean cancelled = false;
    protected Thread thread;
    protected boolean runAsPost;
    private GtxcelHttpClient httpClient;
    private Object requester;

    public ServiceOperationImpl(LorsaviaService service, LorsaviaServiceHandler handler) {
        this.lorsaviaService = service;
        this.handler = handler;
    }

    public ServiceOperationImpl(LorsaviaService service) {
        this.lorsaviaService = service;
    }

    public ServiceOperationImpl(LorsaviaService service, String url, LorsaviaServiceHandler handler) {
        this.url = url;
        this.lorsaviaService = service;
        this.handler = handler;
    }

    public ServiceOperationImpl(LorsaviaService service, String url, String cacheFile, LorsaviaServiceHandler handler) {
        this.url = url;
        this.lorsaviaService = service;
        this.cacheFile = cacheFile;
        this.handler = handler;
    }

    /**
     * A new Thread wraps this object on each call, so run() executes off the caller's thread.
     */
    public void startOperation() {
        this.thread = new Thread(this);
        thread.start();
    }

    /**
     * With updateInBackground set, the thread is not flagged as cancelled and may keep working.
     * Either way no data is returned and the handler is dropped. The return value tells whether
     * cancellation was requested.
     */
    public boolean stopOperation() {
        if (!updateInBackground) {
            cancelled = true;
        }
        this.returnData = false;
        this.handler = null;
        return !updateInBackground;
    }

    /**
     * For a GET, the query string from getParamString is appended to the URL and the payload is
     * null. For a POST, the URL is used as is and the subclass JSON is the body. httpClient must
     * already be set.
     */
    protected InputStream getInputStream(String url) {
        final JSONObject payload;
        if (runAsPost) {
            payload = getPostRequest();
        } else {
            payload = null; //...get request
            url = url + getParamString();
        }
        return httpClient.execute(url, payload);
    }
    
    protected abstract JSONObject getPostRequest();

    /**
     * Maps the whole file read-only and decodes it as UTF-8. A new decoder reports malformed
     * bytes, so invalid UTF-8 throws instead of being replaced. The channel is closed on every
     * path.
     */
    public static synchronized String readFile(File file) throws Exception {
        FileChannel channel = null;
        try {
            channel = new FileInputStream(file).getChannel();

            final int size = (int) channel.size();
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            return decoder.decode(buffer).toString();
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error reading file : " + e.getMessage());
            throw e;
        } finally {
            if (channel != null)
                channel.close();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1, then closes both streams, including the
     * caller's input. Close failures are only printed.
     */
    public static void writeStreamToFile(InputStream ins, String file) throws Exception {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int len;
            while ((len = ins.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (ins != null)
                    ins.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads 64K-char chunks until end of stream, which is read returning -1. A 0 result appends
     * nothing and the loop keeps going. The passed stream is closed afterwards.
     */
    public static String readInputStream(InputStream ins) throws Exception {
        Reader reader = null;
        try {
            final char[] buffer = new char[0x10000];
            final StringBuilder builder = new StringBuilder();
            int read;
            reader = new InputStreamReader(ins, "UTF-8");
            do {
                read = reader.read(buffer, 0, buffer.length);
                if (read > 0) {
                    builder.append(buffer, 0, read);
                }
            } while (read >= 0);
            return builder.toString();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (ins != null)
                    ins.close();
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Truncates or creates the file and writes the string as UTF-8 bytes.
     */
    public static void writeStringToFile(String content, String file) throws Exception {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);

            out.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Byte copy in 1 KB chunks. The finally block closes both streams once both have been opened.
     */
    @SuppressWarnings("resource")
    protected static void copyFile(String src, String out) throws Exception {
        File f1 = new File(src);
        File f2 = new File(out);
        InputStream in = new FileInputStream(f1);
        OutputStream outs = new FileOutputStream(f2);
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) > 0) {
                outs.write(buf, 0, len);
            }
        } finally {
            in.close();
            outs.close();
        }
    }

    public LorsaviaServiceHandler getHandler() {
        return handler;
    }

    public void setHandler(LorsaviaServiceHandler handler) {
        this.handler = handler;
    }

    public LorsaviaService getLorsaviaService() {
        return lorsaviaService;
    }

    public void setLorsaviaService(LorsaviaService lorsaviaService) {
        this.lorsaviaService = lorsaviaService;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCacheFile() {
        return cacheFile;
    }

    public void setCacheFile(String cacheFile) {
        this.cacheFile = cacheFile;
    }

    public boolean isCacheData() {
        return cacheData;
    }

    public void setCacheData(boolean value) {
        this.cacheData = value;
    }

    public boolean isReadFromCache() {
        return readFromCache;
    }

    public void setReadFromCache(boolean value) {
        this.readFromCache = value;
    }

    public boolean isReturnData() {
        return returnData;
    }

    public void setReturnData(boolean value) {
        this.returnData = value;
    }

    /**
     * Returns the first path not yet on disk: "x.tmp", then "x.tmp.1", "x.tmp.2", and so on. The
     * file itself is not created here.
     */
    protected String getTempFileName(String file) {
        int ind = 1;
        String f = file + ".tmp";
        while (new File(f).exists()) {
            f = file + ".tmp." + ind;
            ind++;
        }
        return f;
    }

    public static String getCacheFileName(String filePath, String extra) {
        String file = filePath;
        try {
            file = cacheFileExclude.matcher(filePath + extra).replaceAll("");
            file = new URL(file).getFile();
            final File cacheDir = getCacheDir(LorsaviaApplication.getAppContext());
            File fileObj = new File(cacheDir, file);
            // Missing parent directories are created so callers can write straight to the path. A
            // failure is only logged.
            if (!fileObj.getParentFile().exists()) {
                if (!fileObj.getParentFile().mkdirs()) {
                    LogWrapper.e(TAG, "Failed to create directory : " + fileObj.getParent());
                }
            }
            file = fileObj.getAbsolutePath().replace('?', '_');
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        LogWrapper.i(TAG, "getCacheFileName: " + file);
        return file;
    }

    protected static File getCacheDir(Context context) {
        return context.getFilesDir();
    }

    public boolean isUpdateInBackground() {
        return updateInBackground;
    }

    public void setUpdateInBackground(boolean updateInBackground) {
        this.updateInBackground = updateInBackground;
    }

    public GtxcelHttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(GtxcelHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Any non-null non-String is stored as its toString(), so the field holds only null or a
     * String.
     */
    public void setRequester(Object requester) {
        if (requester != null && !(requester instanceof String)) {
            this.requester = requester.toString();
        } else {
            this.requester = requester;
        }
    }

    public Object getRequester() {
        return requester;
    }

    public Thread getThread() {
        return thread;
    }

    protected abstract Cipher getDecryptCipher();

    protected abstract Cipher getEncryptCipher();

    /**
     * "AES" with no mode or padding leaves both to the provider's defaults.
     */
    protected static Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("AES");
    }

    protected SecretKey getSecret() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, UnsupportedEncodingException {
        return EncryptionHelper.getSecret();
    }

    /**
     * The caller supplies an initialized cipher. Closing the CipherOutputStream writes the final
     * padded block and closes fos. If the wrapper was never created, fos is closed directly. The
     * input is closed too, and close failures are ignored.
     */
    protected synchronized void encryptFile(InputStream ins, OutputStream fos, Cipher cipher) throws IOException {
        CipherOutputStream out = null;
        try {
            final byte[] buffer = new byte[1024];
            out = new CipherOutputStream(fos, cipher);
            int len;
            while ((len = ins.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            LogWrapper.w(TAG, StackTracePrinter.getStackTrace(e));
            throw e;
        } finally {
            try {
                if (out != null) {
                    out.close();
                } else {
                    fos.close();
                }
                ins.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Created lazily by getParamMap. While it is null, GET requests carry no query string.
     */
    private Map<String, String> paramMap;

    public Map<String, String> getParamMap() {
        if (paramMap == null) {
            paramMap = new HashMap<String, String>();
        }
        return paramMap;
    }
    /**
     * Keys are added raw and values are encoded with Uri.encode. Order follows HashMap iteration.
     * Each pair gets a trailing '&', and the last character is then removed. With an empty map,
     * "?" itself is removed, giving "".
     */
    public String getParamString() {
        if (paramMap == null){
            return "";
        }
        final StringBuilder builder = new StringBuilder("?");
        final Set<String> keys = paramMap.keySet();
        for (final String key : keys) {
            builder.append(key);
            builder.append("=");
            builder.append(Uri.encode(paramMap.get(key)));
            builder.append("&");
        }
        builder.deleteCharAt(builder.length() - 1);
        LogWrapper.d(TAG, "getParamString: " + builder.toString());
        return builder.toString();
    }

}
