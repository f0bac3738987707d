/*
 * Stand-in for Amazon Device Messaging's development check ADMManifest
 * (com.amazon.device.messaging.development), which only comes with the Fire SDK and is not to be
 * had here (see BUILD-NOTES.md). Written from the app's callers; not the vendor's code.
 */
package com.amazon.device.messaging.development;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.device.messaging.ADMMessageReceiver;

/**
 * Development-time check that the app can receive ADM broadcasts at all.
 */
public final class ADMManifest {

    static final String SEND_PERMISSION = "com.amazon.device.messaging.permission.SEND";

    private ADMManifest() {
    }

    /**
     * Throws IllegalStateException unless the manifest declares an ADMMessageReceiver subclass
     * guarded by the ADM send permission (so only ADM can deliver registrations and messages).
     */
    public static void checkManifestAuthoredProperly(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("package not found: " + context.getPackageName(), e);
        }
        if (info.receivers != null) {
            for (ActivityInfo receiver : info.receivers) {
                if (SEND_PERMISSION.equals(receiver.permission) && isAdmReceiver(receiver.name)) {
                    return;
                }
            }
        }
        throw new IllegalStateException("manifest declares no ADMMessageReceiver with permission "
                + SEND_PERMISSION);
    }

    private static boolean isAdmReceiver(String className) {
        try {
            return ADMMessageReceiver.class.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
