/*
 * Fetches one image URL on a worker thread and hands the result to an Android handler as a
 * Message. run() first tries the on-disk cache file and the shared in-memory bitmap cache. It then
 * checks connectivity, downloads into a unique temp file, decodes it with power-of-two sampling
 * and moves or encrypts it into the cache file. It ends by delivering either a bitmap or an error.
 * deliverBitmap and deliverError share the finished and cancelled flags, so each operation sends
 * at most one message. The static helpers build operations, map URLs to cache paths and
 * memory-cache keys, manage the shared IMAGE_CACHE and place two bitmaps side by side on one
 * canvas.
 */
package com.lorsavia.android.ScienceMagazine.service.operations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Message;

import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.auth.EncryptionHelper;
import com.lorsavia.android.ScienceMagazine.service.ImageServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.handlers.ImageServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.handlers.LorsaviaServiceHandler;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.StackTracePrinter;
import com.lorsavia.android.ScienceMagazine.widgets.WSImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Fields such as url, cacheFile, cacheData, readFromCache, returnData, updateInBackground,
 * cancelled, finished, handler and lorsaviaService are not declared here and come from
 * ServiceOperationImpl; run() does all its work on the calling thread.
 */
public class ImageServiceOperation extends ServiceOperationImpl implements Runnable
{
	private final static String LOG_TAG = "ImageServiceOperation";

	/**
	 * Used as Message.what for both bitmap and error messages; an error message is told apart by
	 * its status key.
	 */
	private static final int MESSAGE_TYPE_IMAGE = 0;
	/**
	 * Global caps on the per-operation bounds: decodeBitmapSampled applies one only when it is
	 * positive and smaller than the operation's own maximum, so the default 0 leaves the bounds
	 * unchanged.
	 */
	public static int IMAGE_HEIGHT_LIMIT;
	public static int IMAGE_WIDTH_LIMIT;
	
	/**
	 * Bundle keys for bitmap messages, so the receiving handler gets the requested size and cache
	 * setting along with the URL.
	 */
	public static final String MAX_WIDTH_MESSAGE_KEY = "com.lorsavia.max.width";
	public static final String MAX_HEIGHT_MESSAGE_KEY = "com.lorsavia.max.height";
	public static final String USE_IMAGE_CACHE = "com.lorsavia.use.image.cache";
	/**
	 * URLs containing this substring get an encrypt and decrypt cipher when
	 * EncryptionHelper.ENCRYPT_FILES is set; all other cache files are stored as plain bytes.
	 */
	public static final String REPLICA_DIR = "/mobile2";
	
    /**
     * Shared by every operation and by the static helpers; keys come from getImageCacheName. It is
     * emptied whenever a decode or canvas allocation runs out of memory.
     */
    private static final ImageCache<String, Bitmap> IMAGE_CACHE = new ImageCache<String, Bitmap>(0);
    /**
     * Stays null when the lookup fails, and getCacheDir then falls back to the external storage
     * root.
     */
    private static Method EXTERNAL_FILES_DIR_METHOD;
    static 
    {
        LogWrapper.d(LOG_TAG, "Getting external storage");
        try {
                // getExternalFilesDir is looked up by reflection, older platforms lack it
                EXTERNAL_FILES_DIR_METHOD =
                        Context.class.getMethod
                            ("getExternalFilesDir", new Class[] { String.class });
        } catch (NoSuchMethodException e) {
            LogWrapper.d(LOG_TAG, "Using old 2.1 cache directory");

        }
    }    
    
	/**
	 * A value of -1 means no bound: a sample size is computed only when one of the two is
	 * positive. Both values are also part of the memory-cache key, so one URL decoded at two sizes
	 * takes two entries.
	 */
	public int imageMaxHeight = -1;
	public int imageMaxWidth = -1;
	/**
	 * When false, run() neither reads nor writes IMAGE_CACHE; the flag is still passed on in the
	 * delivered bundle.
	 */
	public boolean useImageCache = true;
	
	byte[] imageData;

	/**
	 * The handler may be null, in which case run() caches the file but sends no message.
	 */
	public ImageServiceOperation(LorsaviaService service, String url, ImageServiceHandler handler)
	{
		super(service, url, handler);
	}

    public static ImageServiceOperation createImageOperation(WSImageView view, LorsaviaService service, String url, ImageServiceDelegate delegate)
    {
        return buildOperation(view, service, url, delegate, null);
    }	

    /**
     * Builds one operation per URL in list order, each with its own new handler for the same view
     * and delegate; an empty list yields an empty list.
     */
    public static ArrayList<ImageServiceOperation> createCompoundImageOperations(WSImageView view, LorsaviaService service, ArrayList<String> urls, ImageServiceDelegate delegate)
    {
        ArrayList<ImageServiceOperation> operations = new ArrayList<ImageServiceOperation>();
        for(String url: urls)
        {
            ImageServiceOperation operation = buildOperation(view, service, url, delegate, null);
            operations.add(operation);
        }
        return operations;
    }   
    
    /**
     * With neither a view nor a delegate, the operation has no handler and returnData is false, so
     * it only downloads and caches the file. Otherwise a handler is created when none is passed
     * and returnData is true, so the bitmap is decoded and delivered. Both shown callers pass null
     * for passedHandler.
     */
    private static ImageServiceOperation buildOperation(WSImageView view, LorsaviaService service, String url, ImageServiceDelegate delegate, ImageServiceHandler passedHandler)
    {
        ImageServiceOperation operation = null;
        ImageServiceHandler handler = passedHandler;
        if(view == null && delegate == null)
        {
            operation = new ImageServiceOperation(service, url, null);
            operation.setReturnData(false);
        }
        else
        {
            if(handler == null)
            {
                handler = new ImageServiceHandler(view, delegate);
            }
            
            operation = new ImageServiceOperation(service, url, handler);
            operation.setReturnData(true);
        }
        return operation;
    }     
	
	@Override
	public void run()
	{
		String tempFile = null;
		InputStream is = null;
		try
		{
            // getCacheFileName returns null when the URL path would escape the cache directory. It
            // returns the raw URL when parsing fails.
            if(cacheData && cacheFile == null)
            {
                cacheFile = getCacheFileName(url);
            }	
            
            // If cacheFile is still null here, this constructor throws NullPointerException, which
            // the outer catch reports through deliverError.
            File cacheFileFile = new File(cacheFile);
            
            if(readFromCache && cacheFileFile.exists())
            {
                // Without returnData nothing is decoded. If a handler exists, a message with no
                // payload still signals completion. The method returns without downloading,
                // because the file is already cached.
                if(!returnData || handler == null)
                {
                    if(!returnData && handler != null)
                    {
                        deliverBitmap(null);
                    }
                    return;
                }

                if(cancelled)
                {
                    return;
                }

                // The memory cache is checked first; on a miss the file is decoded with the
                // encryption flag set, which decodeBitmapSampled drops when no decrypt cipher
                // applies.
                Bitmap result = useImageCache? IMAGE_CACHE.get(getImageCacheName(url, lorsaviaService, imageMaxWidth, imageMaxHeight)): null;

                if(result == null)
                {
                    result = loadBitmapFromPath(cacheFile, true);                   
                    if(result == null)
                    {
                        LogWrapper.d(LOG_TAG, "Could NOT read cachefile :" + cacheFile);
                    }
                }

                if(result != null)
                {
                    deliverBitmap(result);
                    // With updateInBackground the method goes on to download a fresh copy.
                    // deliverBitmap has already set finished, so the later delivery is dropped and
                    // only the disk file is refreshed.
                    if(!updateInBackground && useImageCache)
                    {
                        try
                        {
                            IMAGE_CACHE.put(getImageCacheName(url, lorsaviaService, imageMaxWidth, imageMaxHeight), result);
                        }
                        catch(Exception e)
                        {
                            LogWrapper.i(LOG_TAG, "Error inserting img into cache: " + e.getMessage());
                        }
                        return;
                    }
                }
                else
                {
                    // After the bad file is removed, control falls through to the download path
                    // below.
                    LogWrapper.d(LOG_TAG, "Deleting invalid cachefile: " + cacheFile);

                    // we had a hit for cache, but the file was empty or not good try to delete it
                    boolean deleted = cacheFileFile.delete();
                    if(!deleted)
                    {
                        LogWrapper.e(LOG_TAG, "Failed to delete cache file ");
                    }
                }
            }

            if(cancelled)
            {
                return;
            }
    
            // A missing active network counts as offline; deliverError may still deliver the
            // cached file instead of an error.
            NetworkInfo ni = ((ConnectivityManager)lorsaviaService.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            boolean hasConnection = (ni != null) && ni.isConnectedOrConnecting();

            if(!hasConnection)
            {
                deliverError("User is offline, could not retrieve " + url);
                return;
            }

            if(cancelled)
            {
                return;                
            }
            
            is = getInputStream(url);

            // A null stream from the base class ends the run with an error, which can also fall
            // back to the cache file.
            if(is == null)
            {
                deliverError("Error getting input stream for " + url);
                return;
            }

            if(cancelled)
            {
                return;
            }
            
            // The name is unique under the app files directory and the file is created empty
            // before the download is written into it.
            tempFile = getTempFileName(url);
            
            writeStreamToFile(is, tempFile);

            if(cancelled)
            {
                return;
            }	

            File tmpFile = new File(tempFile);
            
            Bitmap result = null;
            // The temp file holds the downloaded bytes unencrypted, so it is decoded with
            // encryption off.
            if(returnData)
            {
                System.gc();
                result = loadBitmapFromPath(tmpFile.getAbsolutePath(), false);                            
                if(result == null)
                {
                    deliverError("Failed to download/decode");
                    return;
                }
                // Only a bitmap that will be delivered to a handler is cached in memory; a
                // background refresh leaves the memory cache as it was.
                if(handler != null && !updateInBackground && returnData && useImageCache && !result.isRecycled())
                {
                    IMAGE_CACHE.put(getImageCacheName(url, lorsaviaService, imageMaxWidth, imageMaxHeight), result);
                }	                                
            }

            if(!returnData || cancelled)
            {
                // this needs to recycle the bitmaps.  Instead of just setting it to null,
                // call recycle because it handles the ones that are mutable and decrements the overall
                // memory used by the nativeHeap
                // A bitmap already put into the memory cache stays usable there.
                if(result != null && IMAGE_CACHE.get(getImageCacheName(url, lorsaviaService, imageMaxWidth, imageMaxHeight), false) != result)
                {
                    result.recycle();
                }	                                
                result = null;
            }

            if(cancelled)
            {
                return;
            }
            
            // move the temp file to the cache file, encrypting it when a cipher is available
            if(cacheData && tmpFile != null)
            {
                try
                {
                    cacheFileFile.getParentFile().mkdirs();
                    
                    // With a cipher, the temp file is encrypted into the cache file. Otherwise it
                    // is renamed and, if the rename fails (for example when the cache is on
                    // external storage and the temp file is in internal storage), copied byte for
                    // byte.
                    Cipher cipher = getEncryptCipher();
                    if(cipher != null)
                    {
                        encryptFile(new FileInputStream(tmpFile), new FileOutputStream(cacheFileFile), cipher);	                                            
                    }
                    else if(!tmpFile.renameTo(cacheFileFile))
                    {
                        try
                        {
                            FileInputStream imageData = new FileInputStream(tmpFile);
                            FileOutputStream outImageData = new FileOutputStream(cacheFileFile);
                            copyStream(imageData, outImageData);
                        }
                        catch(Exception e)
                        {
                            LogWrapper.w(LOG_TAG, "Error renaming img file: " + e.getMessage());
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    // a partly encrypted cache file is not kept
                    cacheFileFile.delete();
                }
            }

            // result is null here when returnData is false, so the handler then gets a message
            // without payload.
            if(handler != null)
            {
                deliverBitmap(result);
            }
		}
		catch(Exception e)
		{
			LogWrapper.e(LOG_TAG, "Error fetching img data ");
			LogWrapper.e(LOG_TAG, LogWrapper.getStackTraceString(e));
			deliverError(e.getMessage());                    
		}
		finally
		{
            // The temp file is removed on every exit; after a successful rename it no longer
            // exists and nothing is deleted.
            try
            {
                if(tempFile != null && (new File(tempFile)).exists())
                {
                    (new File(tempFile)).delete();
                }	                        
            }
            catch(Exception e1)
            {
                e1.printStackTrace(); 
            }
            
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(Exception e){}
            }
			// The service is told on every exit path. Clearing lorsaviaService and handler means
			// the operation must not be run twice.
			lorsaviaService.operationEnded(this);
			lorsaviaService = null;
			handler = null;
		}
	}
		
    /**
     * Each call builds a new cipher initialised with the secret from the base class; null means
     * the cache file is written unencrypted.
     */
    @Override
    protected Cipher getEncryptCipher()
    {
    	
        if(EncryptionHelper.ENCRYPT_FILES && url.contains(REPLICA_DIR))
        {
        	try {
				SecretKey key = getSecret();
	            Cipher cipher = getCipher();
	            cipher.init(Cipher.ENCRYPT_MODE, key);    
	            return cipher;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}            
        }
        return null;
    }
    
    @Override
    protected Cipher getDecryptCipher()
    {
    	// This uses the same condition as getEncryptCipher, so a file written encrypted for a URL
    	// is read back with a decrypt cipher for that URL. A null result makes decodeBitmapSampled
    	// read the file as plain bytes.
    	if(EncryptionHelper.ENCRYPT_FILES && url.contains(REPLICA_DIR))
        {
        	try {
        		SecretKey key = getSecret();
                Cipher cipher = getCipher();                 
                cipher.init(Cipher.DECRYPT_MODE, key);
                return cipher;
			} catch (Exception e) {
				LogWrapper.e(LOG_TAG, StackTracePrinter.getStackTrace(e));
				e.printStackTrace();
				return null;
			}
        }
        return null;
    }
    
    /**
     * Images are fetched without a request body; null signals there is no POST payload.
     */
    @Override
    public JSONObject getPostRequest()
    {
        LogWrapper.e(LOG_TAG, "HttpPost not implemented");
        return null;
    }
    
    /**
     * Copies in 1 KB chunks until read returns -1 and closes both streams in every case. Read or
     * write errors are only logged, so a partial copy can remain at the destination.
     */
    private void copyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
              int count=is.read(bytes, 0, buffer_size);
              if(count==-1)
                  break;
              os.write(bytes, 0, count);
            }
        }
        catch(Exception ex)
        {
            LogWrapper.w(LOG_TAG , ex.getMessage());
        }
        finally
        {
        	try {
				os.close();
				is.close();
			} catch (IOException e) {
			}
        	        	
        }
    }
    
    
    /**
     * Streams the input through a CipherInputStream built from getDecryptCipher. The output is
     * closed only when the copy completes, and IOExceptions are swallowed.
     */
    private void decryptStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            
            InputStream cis = new CipherInputStream(is, getDecryptCipher());
            for(;;)
            {
              int count=cis.read(bytes, 0, buffer_size);
              if(count==-1)
                  break;
              os.write(bytes, 0, count);
            }
            os.close();            
        }
        catch(IOException ex){}
    }    
  
    private Bitmap loadBitmapFromPath(String path, boolean useEncryption)
    {
        return loadBitmap(new File(path), useEncryption);
    }
    
    // logs native heap and VM memory usage
    public static void logHeap(Class clazz) 
    {
        // All figures are converted from bytes to megabytes by dividing by 1048576.
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1024 * 1024));
        Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        LogWrapper.d(LOG_TAG, "debug. =================================");
        LogWrapper.d(LOG_TAG, "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free) in [" + clazz.getName().replaceAll("com.myapp.android.", "") + "]");
        // The Runtime values are divided as longs before conversion, so they are whole megabytes:
        // 5,500,000 bytes gives 5 and prints as 5.00.
        LogWrapper.d(LOG_TAG, "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");

        System.gc();
        System.gc();

    }
    public void checkHeap(Class clazz)
    {
        logHeap(clazz);
    } 

    /**
     * Maps the URL path and query onto the app files directory. Unlike the cache name, it appends
     * .tmp and then a 1 until the name is free, so "/a/b.jpg?x=1" gives ".../a/b.jpg_x=1.tmp",
     * then ".tmp1", then ".tmp11". It returns null for escaping paths and the URL itself when
     * parsing fails.
     */
    @Override
    protected synchronized String getTempFileName(String url)
    {
        try
        {
          URL parsedUrl = new URL(url);

          File tempDir = lorsaviaService.getApplicationContext().getFilesDir();
          String tempFile = tempDir + "/" + parsedUrl.getFile();

          File tempFileFile = new File(tempFile);
          // Paths such as "/../x" resolve outside the files directory and are rejected before any
          // directory is created.
          if(!isWithinDirectory(tempDir, tempFileFile))
          {
              LogWrapper.e(LOG_TAG, "Temp file path outside of files directory for " + url);
              return null;
          }
          if(!tempFileFile.getParentFile().exists())
          {
              if(!tempFileFile.getParentFile().mkdirs())
              {
                  LogWrapper.e(LOG_TAG, "Failed to create directory : " + tempFileFile.getParent());
              }
          }

          tempFile = tempFileFile.getAbsolutePath() + ".tmp";
          // The '?' of the query string is replaced only after the containment check.
          tempFile = tempFile.replace('?', '_');

          // make sure this file does not exist yet
          while((new File(tempFile)).exists())
          {
        	  tempFile += "1";
          }
          try {
              new File(tempFile).createNewFile();
          } catch (IOException e) {
              e.printStackTrace();
          }
          
          return tempFile;
        }
        catch(MalformedURLException e)
        {
            e.printStackTrace();
        }
        return url;
    }
                    
    private Bitmap loadBitmap(File imageFile, boolean isEncrypted)
    {
        // Decodes using this operation's own maximum width and height.
        return decodeBitmapSampled(imageFile, isEncrypted, imageMaxWidth, imageMaxHeight);
    }

    /**
     * Returns null when cancelled, on any exception, when the decoder cannot read the data, or
     * after three out-of-memory failures. The bounds pass and each decode attempt need a fresh
     * stream, because a cipher stream cannot be rewound.
     */
    private Bitmap decodeBitmapSampled(File imageFile, boolean isEncrypted, int maxWidth, int maxHeight)
    {
        InputStream imageData = null;
        try
        {
            if(cancelled)
            {
                return null;
            }
            // A null cipher overrides the caller's flag, so a file written unencrypted is still
            // readable when the caller asked for decryption.
            Cipher cipher = getDecryptCipher();
            if(cipher == null)
            {
                isEncrypted = false;
            }
                
            BitmapFactory.Options options = new BitmapFactory.Options();
            if(isEncrypted)
            {
                imageData = new CipherInputStream(new FileInputStream(imageFile), cipher);
            }
            else
            {
                imageData = new FileInputStream(imageFile);
            }
              
            // Sampling is set up only when a bound is positive; otherwise the first stream is
            // closed and reopened for a full-size decode.
            if((maxHeight > 0 || maxWidth > 0))
            {
                if(IMAGE_HEIGHT_LIMIT > 0 && IMAGE_HEIGHT_LIMIT < maxHeight)
                {
                    maxHeight = IMAGE_HEIGHT_LIMIT;
                }
                
                if(IMAGE_WIDTH_LIMIT > 0 && IMAGE_WIDTH_LIMIT < maxWidth)
                {
                    maxWidth = IMAGE_WIDTH_LIMIT;
                }

                BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                boundsOptions.inJustDecodeBounds = true;
                // This pass only reads the header into boundsOptions but consumes the stream, and a
                // cipher stream cannot be rewound. So the stream is closed here and reopened
                // before the real decode.
                BitmapFactory.decodeStream(imageData, null, boundsOptions);
                imageData.close();
    
                //Find the correct scale value. It should be the power of 2.
    
                int scale = 1;
                // Wide and square images are bounded by maxWidth, tall ones by maxHeight. A tall
                // image with only maxWidth set therefore gets firstBound -1 and no sampling.
                int firstBound = maxWidth;
                if(boundsOptions.outHeight > boundsOptions.outWidth)
                {
                    firstBound = maxHeight;
                }
                
                if(firstBound > 0)
                {
                    if(boundsOptions.outHeight > firstBound || boundsOptions.outWidth > firstBound)
                    {
                        // The scale is 2 raised to round(log2(longest side / bound)). For a
                        // 2000x1500 image with bound 480: 480/2000 = 0.24, log(0.24)/log(0.5) =
                        // 2.06, which rounds to 2, so the scale is 4 and the decode is 500x375.
                        // Rounding can leave a side above the bound.
                        scale = (int)Math.pow(2, (int)Math.round(Math.log(firstBound / (double)Math.max(boundsOptions.outHeight, boundsOptions.outWidth)) / Math.log(0.5)));
                     }
                    options.inSampleSize = scale;
                }
            }
            Bitmap bm = null;
            try
            {
                // the stream opened above is replaced by a fresh one for the real decode
                imageData.close();
                if(isEncrypted)
                {
                    imageData = new CipherInputStream(new FileInputStream(imageFile), cipher);
                }
                else
                {
                    imageData = new FileInputStream(imageFile);
                }
                bm = BitmapFactory.decodeStream(imageData, null, options);
            }
            catch(OutOfMemoryError e)
            {
                try
                {
                    LogWrapper.d(LOG_TAG, "WARNING OutOfMemory, going to gc and try again. ");
                    imageData.close();
                    IMAGE_CACHE.clear();
                    System.gc();

                    if(isEncrypted)
                    {
                        imageData = new CipherInputStream(new FileInputStream(imageFile), cipher);
                    }
                    else
                    {
                        imageData = new FileInputStream(imageFile);
                    }

                    bm = BitmapFactory.decodeStream(imageData, null, options);
                }
                catch(OutOfMemoryError e1)
                {
                    try
                    {
                        LogWrapper.d(LOG_TAG, "WARNING OutOfMemory AGAIN, going to gc and try again with a bigger sample size. ");
                        imageData.close();
                        IMAGE_CACHE.clear();
                        System.gc();
                        
                        if(isEncrypted)
                        {
                            imageData = new CipherInputStream(new FileInputStream(imageFile), cipher);
                        }
                        else
                        {
                            imageData = new FileInputStream(imageFile);
                        }
                        // Doubling the sample size (taken as 1 when none was set above) halves
                        // each decoded side, leaving about a quarter of the pixels.
                        options.inSampleSize = Math.max(options.inSampleSize, 1) * 2;
                        bm = BitmapFactory.decodeStream(imageData, null, options);                                
                    }
                    catch(OutOfMemoryError e2)
                    {
                        LogWrapper.d(LOG_TAG, "WARNING OutOfMemory, giving up on this one. ");
                    }
                }
            }
            return bm;
        }
        catch(Exception e1)
        {   
            LogWrapper.e(LOG_TAG, StackTracePrinter.getStackTrace(e1));
            LogWrapper.d(LOG_TAG, "Error reading cache file ");
        }
        finally
        {
            if(imageData != null)
            {
                try
                {
                    imageData.close();
                }
                catch(IOException e)
                {
                    // don't care, we could do nothing
                }
            }
        }
        return null;
    }
    
    
    // Scale and maintain aspect ratio given a desired size
    private static Bitmap scaleBitmap(Bitmap bitmap, int currentWidth, int currentHeight, int desiredWidth, int desiredHeight)
    {
        float xScale = ((float) desiredWidth) / currentWidth;
        float yScale = ((float) desiredHeight) / currentHeight;
        // Both factors end up equal to the smaller one, so the bitmap fits inside the box with its
        // aspect ratio kept. For 800x600 into 400x400, xScale 0.5 < yScale 0.667, so yScale
        // becomes 400*600/800/600 = 0.5, giving 400x300. The first division is on ints and
        // truncates.
        if(xScale < yScale )
        {
            yScale =  desiredWidth * currentHeight / currentWidth / ((float)currentHeight);
        }
        else
        {
            xScale =  desiredHeight * currentWidth / currentHeight / ((float)currentWidth);
        }
        
        
        // Determine the new width and height of the bitmap
        final int width = (int)Math.floor(currentWidth * xScale);
        final int height = (int)Math.floor(currentHeight * yScale);
        
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
    
	/**
	 * The first delivery sets finished and later calls return early; a cancelled operation sends
	 * nothing. A null result produces a message with the URL and size keys but no payload.
	 */
	private void deliverBitmap(Bitmap result)
	{
		if(finished)
		{
			return;
		}
	    else if(cancelled)
        {
            return;
        }
		finished = true;
		
	    Message message = new Message();
        message.what = MESSAGE_TYPE_IMAGE;

        Bundle data = new Bundle();
        if(result != null)
        {
        	data.putParcelable(LorsaviaServiceHandler.PAYLOAD_MESSAGE_KEY, result);
        }
       
        data.putString(LorsaviaServiceHandler.URL_MESSAGE_KEY, url);
        data.putInt(MAX_WIDTH_MESSAGE_KEY, imageMaxWidth);
        data.putInt(MAX_HEIGHT_MESSAGE_KEY, imageMaxHeight);
        data.putBoolean(USE_IMAGE_CACHE, useImageCache);
        message.setData(data);
        if(handler != null)
        {
        	handler.sendMessage(message);
        }
	}

	/**
	 * Errors are reported only when no cached file can be decoded. A readable cache file is
	 * delivered as a bitmap, which also sets finished, and no error message follows.
	 */
	private void deliverError(String error)
	{
		if(finished)
		{
			return;
		}
	    else if(cancelled)
        {
            return;
        }
		
		// fall back to the cached image when one can be read
		if(cacheFile != null)
		{
            Bitmap result = null;
            
		    File cacheFileFile = new File(cacheFile);
		    if (cacheFileFile.exists())
		    {
    		    result = loadBitmap(cacheFileFile, true);                   
    		    if(result != null)
    		    {
    		        deliverBitmap(result);
    		        return;
    		    }
		    }
		}
		finished = true;

        Message message = new Message();
        message.what = MESSAGE_TYPE_IMAGE;
        
        Bundle data = new Bundle();
        data.putString(LorsaviaServiceHandler.URL_MESSAGE_KEY, url);
        // Status ERROR marks an error message; the bitmap message carries no status key.
        data.putInt(LorsaviaServiceHandler.STATUS_MESSAGE_KEY, LorsaviaServiceHandler.ERROR);
        data.putString(LorsaviaServiceHandler.ERROR_MESSAGE_KEY, error);
        
        message.setData(data);
        if(handler != null)
        {
        	handler.sendMessage(message);
        }
	}
	
    public static String getCacheFileName(String url)
    {
        try
        {
          URL bmUrl = new URL(url);

            // The application context is used so the name can be computed without a service
            // instance.
            final Context context = LorsaviaApplication.getAppContext();
          File cacheDir = getCacheDir(context);
          String imageFile = cacheDir + "/" + bmUrl.getFile();

          File imageFileFile = new File(imageFile);
          if(!isWithinDirectory(cacheDir, imageFileFile))
          {
              LogWrapper.e(LOG_TAG, "Cache file path outside of cache directory for " + url);
              return null;
          }
          if(!imageFileFile.getParentFile().exists())
          {
              if(!imageFileFile.getParentFile().mkdirs())
              {
                  LogWrapper.e(LOG_TAG, "Failed to create directory : " + imageFileFile.getParent());
              }
          }

          imageFile = imageFileFile.getAbsolutePath();
          imageFile = imageFile.replace('?', '_');

        	  return imageFile;
        }
        catch(MalformedURLException e)
        {
            e.printStackTrace();
        }
        return url;
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator keeps
     * "/data/files2/x" from matching the directory "/data/files". A path that cannot be resolved
     * counts as outside.
     */
    private static boolean isWithinDirectory(File dir, File file)
    {
        try
        {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Only writable, mounted external storage is used; a read-only mount goes to the internal
     * files directory. The result depends on the storage state at call time, so one URL can map to
     * different paths at different times.
     */
    protected static File getCacheDir(Context context)
    {
        File result = null;

        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        if(mExternalStorageAvailable && mExternalStorageWriteable)
        {
            if(EXTERNAL_FILES_DIR_METHOD != null)
            {
                try
                {
                    // A null argument asks for the app's top-level external files directory; a
                    // null return falls through to the external storage root.
                    result = (File)EXTERNAL_FILES_DIR_METHOD.invoke
                            (context, new Object[] { null });
                    if(result != null)
                    {
                        return result;
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }                
            }
            return Environment.getExternalStorageDirectory();
        }
        else
        {
            return context.getFilesDir();
        }
    }

    
    public static void clearImageCache()
    {
        IMAGE_CACHE.clear();
    }
    
    /**
     * Folds the bitmaps from left to right, combining each one with the result so far and passing
     * half the target width as paddingX. An empty collection gives null, and a single bitmap is
     * returned as it is. Exceptions are logged and the result so far is returned.
     */
    public static Bitmap combineImages(Collection<Bitmap> bitmaps, int width, int height)
    {
        Bitmap combinedBitmap = null;
        try
        {
            for(Bitmap b : bitmaps)
            {
                if(combinedBitmap != null)
                {
                    combinedBitmap = combineImages(combinedBitmap, b, width / 2, height);
                }
                else
                {
                    combinedBitmap = b;
                }
            }
        }
        catch(Exception e1)
        {
            e1.printStackTrace();
        }    
        return combinedBitmap;    
    }
    
    public static Bitmap combineImages(Bitmap b1, Bitmap b2, int paddingX, int height)
    {
        int pairHeight = Math.max(b1.getHeight(), b2.getHeight());
        int w1 = b1.getWidth();
        int w2 = b2.getWidth();
        
        // w and h start as the side-by-side size, at least 2*paddingX wide, and are then reshaped
        // to w/h = 2*paddingX/height. With paddingX 400 and height 600, two images
        // each 450 wide and 600 high give w = 900. The ratio 1.33 differs from 1.5, so h becomes
        // 675 and y1 = (675-600)/2 = 37.
        int w = Math.max(w1 + w2, 2 * paddingX);
        int h = Math.max(b1.getHeight(), b2.getHeight());
        
        // adjust the canvas to the requested aspect ratio
        if((double)w / h != 2.0 * paddingX / height)
        {
            // Here w is at least 2*paddingX. When it equals that value, the width is stretched to
            // match the ratio at the current height; when the pair is wider, the height grows
            // instead. Two 300x800 images with paddingX 400 and height 600 give w 800, h 800, then
            // w = 1.333*800 = 1066.
            if(w <= 2 * paddingX)
            {
                w =  (int)((2.0 * paddingX / height) * h);
            }
            else
            {
                h =  (int)((1 / (2.0 * paddingX / height)) * w);
            }
        }
        
        // The offsets centre the pair on the canvas. They use integer division before conversion,
        // so the 1066-wide example gives x1 = 233.
        float x1 = Math.max(((w - w1 - w2) / 2), 0);
        float y1 = Math.max(((h - pairHeight) / 2), 0);
        
        Bitmap combinedBitmap = null;
        try
        {
            // If the 4-byte-per-pixel config runs out of memory, the memory cache is emptied and
            // RGB_565 is tried, which uses 2 bytes per pixel and has no alpha; null is returned if
            // that also fails.
            combinedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        catch(OutOfMemoryError e)
        {
            LogWrapper.d(LOG_TAG, "WARNING OutOfMemory, going to gc and try again. ");
            IMAGE_CACHE.clear();
            System.gc();
            System.gc();
            try
            {
                combinedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            }
            catch(OutOfMemoryError e1)
            {
                LogWrapper.e(LOG_TAG, "ERROR:  OutOfMemory again, giving up on this one");
                LogWrapper.e(LOG_TAG, StackTracePrinter.getStackTrace(e1));
                return null;
            }
        }
        
        Canvas canvas = new Canvas(combinedBitmap);
        // Both images are drawn at the same top offset, so a shorter image lines up with the top
        // of the pair, and b2 starts where b1 ends.
        canvas.drawBitmap(b1, x1, y1, null);
        canvas.drawBitmap(b2, x1 +w1, y1, null);
        
        
        return combinedBitmap; 
    }    
    
    public static String getImageCacheName(String url, LorsaviaService service, int maxW, int maxH)
    {
        // The bounds are appended with no separator: path "/x/a.png" with -1 and -1 gives
        // "/x/a.png-1-1".
        return getCacheFileName(url) + maxW + maxH;
    }
    
    public static Bitmap getImageFromCache(String url, LorsaviaService service, int maxW, int maxH)
    {
        String key = getImageCacheName(url, service, maxW, maxH);
        return IMAGE_CACHE.get(key);        
    }
    
    public static void removeImageFromCache(String url, LorsaviaService service, int maxW, int maxH)
    {
        String key = getImageCacheName(url, service, maxW, maxH);
        IMAGE_CACHE.remove(key);        
    }
    
    public static boolean isImageInCache(String url, LorsaviaService service, Bitmap bm, int maxW, int maxH)
    {
        if(url == null)
        {
            return false;
        }
        String key = getImageCacheName(url, service, maxW, maxH);
        // The assignment to bm does not reach the caller, because Java passes references by value;
        // only the returned boolean reports the lookup.
        bm = IMAGE_CACHE.get(key, false);
        return bm != null;
    }    
    

}
