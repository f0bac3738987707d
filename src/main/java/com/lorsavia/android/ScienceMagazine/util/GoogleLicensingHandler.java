package com.lorsavia.android.ScienceMagazine.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.ServerManagedPolicy;
import com.android.vending.licensing.ValidationException;

import java.util.UUID;

public class GoogleLicensingHandler
{
    private static final String LOG_TAG = "GLH";
    
    /**
     * Name of the preferences file and its two keys; allow writes values under the keys and
     * isCachedLicense reads them.
     */
    public static final String PREFERENCES = "articleName";
    public static final String ACCESS_KEY = "collectionName";
    public static final String OBFU_ACCESS_KEY = "issueIdentifier";
    
    // Base64-encoded licensing public key of the app
    private static final String publicKey = "BASE64_LICENSE_PUBLIC_KEY_PLACEHOLDER";
    
    // This is not a secret, as the only way to access your license information
    // is to provide the same package name or secret to obfuscate. This adds a
    // thin layer of security to ensure that it's being accessed from the same
    // app.
    private static final byte[] salt = new byte[] { 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private LicenseCheckerCallback callback;
    private Obfuscator obfuscator;
    private LicenseNotifier notifier;
    private Activity activity;
    
    public GoogleLicensingHandler(Activity activity, LicenseNotifier notifier)
    {
        this.activity = activity;
        this.notifier = notifier;
    }
    
    public void checkLicensing()
    {
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        obfuscator = new AESObfuscator(salt, activity.getPackageName(), deviceId);
        
        if (isCachedLicense())
        {
            notifier.onAllowed();
        }
        else
        {
            callback = new LicenseCallback();
            
            LicenseChecker checker = new LicenseChecker(
                    activity, new ServerManagedPolicy(
                            activity, obfuscator), publicKey);
            
            checker.checkAccess(callback);
        }
    }

    public boolean isCachedLicense()
    {
        SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        
        if (prefs.contains(ACCESS_KEY) && prefs.contains(OBFU_ACCESS_KEY))
        {
            String prefAccessKey = prefs.getString(ACCESS_KEY, "");
            String prefObfuKey = prefs.getString(OBFU_ACCESS_KEY, "");
            
            try
            {
                return prefAccessKey.equals(obfuscator.unobfuscate(prefObfuKey));
            }
            catch (ValidationException e)
            {
                e.printStackTrace();
                return false;
            }
        }   
        else
        {
            return false;
        }
    }

    private class LicenseCallback implements LicenseCheckerCallback
    {
        @Override
        public void allow()
        {
            SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            
            // A fresh token is drawn on every allow, but each key is written only when absent, so
            // an existing stored pair is kept.
            String accessId = UUID.randomUUID().toString();
            
            if (!prefs.contains(ACCESS_KEY))
            {
                ed.putString(ACCESS_KEY, accessId);
                ed.commit();
            }
            if (!prefs.contains(OBFU_ACCESS_KEY))
            {
                ed.putString(OBFU_ACCESS_KEY, obfuscator.obfuscate(accessId));
                ed.commit();
            }
            
            notifier.onAllowed();
        }
        
        @Override
        public void dontAllow()
        {
            // A denial is overridden by a license cached from an earlier allow, so a device once
            // licensed keeps running.
            if (isCachedLicense())
            {
                notifier.onAllowed();
            }
            else
            {
                notifier.onDisallowed();
            }
        }
    
        @Override
        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode)
        {
            // Errors take the same fallback, and the error code is logged only when no cached
            // license exists.
            if (isCachedLicense())
            {
                notifier.onAllowed();
            }
            else
            {
                LogWrapper.d(LOG_TAG, "Error from server " + errorCode);
                notifier.onDisallowed();
            }
        }
    }

    public interface LicenseNotifier
    {
        public void onAllowed();
        public void onDisallowed();
    }
}
