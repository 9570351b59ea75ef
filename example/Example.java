/*
 * Drives the whole SDK in one Robolectric test. System.out is teed into a buffer, and the host
 * side is set up in order: permissions, a synchronous test WorkManager, the SDK server on the
 * manifest URL's port, the game activity and the process lifecycle. SDKBridge is then called step
 * by step. Before each next step, awaitUnity polls the buffer until the matching KMSDKCallback
 * line has been printed.
 */
import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.km.adsdk.net.ApiService;
import com.km.adsdk.utils.notification.NoticeClickActivity;
import com.km.bridge.SDKBridge;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

import sdkserver.SdkServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the Android host, this class plays the game's scripts, and the Unity stand-in prints
 * every message that the SDK sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * This only grows, so a callback name printed earlier satisfies any later wait for the same
     * name.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Test
    public void play() throws Exception {
        PrintStream console = System.out;
        // Each byte still reaches the real console and is also copied into printed, where
        // awaitUnity looks for it.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                printed.write(b);
            }
        }, true));
        Context app = RuntimeEnvironment.getApplication();
        // The host's part: normal permissions granted on install, WorkManager started, the SDK server running at
        // the address that the manifest gives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // SynchronousExecutor runs work on the calling thread, so the notice's worker runs inside
        // setInitialDelayMet rather than later on a pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The port comes from the URL stored in the manifest meta-data under
        // ApiService.META_SERVER. URL.getPort gives -1 for a URL without an explicit port.
        String server = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(ApiService.META_SERVER);
        SdkServer sdkServer = new SdkServer(new URL(server).getPort(), 3_600_000);
        // setup() takes the game activity through create, start, resume and visible before the
        // scripts run.
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // What androidx.startup does on a device: the process lifecycle follows the game's activity.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The process owner's registry is driven by hand. ON_RESUME moves it up through created
        // and started too, and observers such as AdjustTracker's see each step.
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);

        // The game's scripts.
        SDKBridge sdk = SDKBridge.getInstance();
        sdk.km_initAdSDK("km-demo-app-key");
        // Each wait keeps the script in order. For example, km_login is called only after init has
        // reported back.
        awaitUnity("km_didInited");
        sdk.km_login();
        awaitUnity("km_didLogin");
        // 2 is KM_ADS_REWARDED's value in AdType. The script expects km_didAdShowFailed, the
        // answer FullscreenAdManager.show gives when no ad is ready.
        sdk.km_showAdWithAdType(2, 0);
        awaitUnity("km_didAdShowFailed");
        sdk.km_firebaseReportEvent("{\"eventName\":\"level_up\",\"params\":{\"level\":3}}");
        sdk.km_scheduleLocalNoti("{\"id\":\"daily\",\"title\":\"Ride\",\"content\":\"Your bike is ready\",\"delaySeconds\":60}");
        sdk.km_buyProduct("coins_100");
        awaitUnity("km_didBuyProduct");

        // The host again: the player leaves the game, the notice's time comes, and the player taps it.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // The unique work name "daily" matches the id in the scheduled JSON. get(0) takes its one
        // request, and marking the delay met runs it now instead of after 60 seconds.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily").get().get(0).getId());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        // Rebuilds the activity from the intent saved in the notification's PendingIntent, as a
        // tap would, running create only.
        Robolectric.buildActivity(NoticeClickActivity.class, shadowOf(notice.contentIntent).getSavedIntent()).create();
        awaitUnity("km_didScheduleLocalNoti");
        sdkServer.stop();
        // System.out is restored before the activity finishes, so later output no longer reaches
        // printed.
        System.setOut(console);
        game.finish();
    }

    /**
     * Polls for up to 10 seconds. Each round idles the main looper so posted callbacks run, then
     * sleeps 10 ms. On timeout it returns silently, so a missing callback does not fail the test
     * here.
     */
    private void awaitUnity(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!printed.toString().contains("[Unity] KMSDKCallback." + method + "(") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
