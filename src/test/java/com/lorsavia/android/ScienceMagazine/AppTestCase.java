package com.lorsavia.android.ScienceMagazine;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.stub.publisher.PublisherServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests: runs the publisher stand-in and lets activities bind
 * LorsaviaService, and the app bind the Play Store's billing service (its stand-in), as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.RealTabActivity.class, RealTabs.RealActivityGroup.class, RealTabs.NoSdkSandbox.class})
public abstract class AppTestCase {

    protected LorsaviaApplication app;

    @BeforeClass
    public static void startPublisher() throws Exception {
        PublisherServer.start(18080);
    }

    @Before
    public void bindService() {
        PublisherServer.reset();
        app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        LorsaviaService service = Robolectric.buildService(LorsaviaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LorsaviaService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                new InAppBillingService(app));
    }

    /** Runs the main looper for a second, so that what is under way (a second request, say) is done. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds; background operations post to it. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
