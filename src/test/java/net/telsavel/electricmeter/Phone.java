package net.telsavel.electricmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Looper;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import meter.MeterServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The phone around the app, for the tests and the start: a Wi-Fi network, an SMS service, the
 * user's grants, and the host's part in starting the service that MainActivity asks for. The
 * meter is the stand-in of stubs/, answering with the lines given.
 */
class Phone implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final Path readings = Files.createTempFile("readings", ".txt");
    final MeterServer meter;
    ActivityController<MainActivity> activity;
    ServiceController<MyService> service;

    Phone(String... lines) throws IOException {
        setReadings(lines);
        meter = new MeterServer(0, readings);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Android's SMS service, which SmsManager.divideMessage asks for the subscription
        Binder binder = new Binder();
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> method.getName().equals("getPreferredSmsSubscription") ? 1
                        : method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null));
    }

    void setReadings(String... lines) throws IOException {
        Files.write(readings, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /** The meter settings as a user saves them: this meter, active, over Wi-Fi. */
    Options configure() {
        Options options = new Options(app);
        options.settingsAddress = meter.address();
        options.settingsActive = true;
        options.settingsWiFi = true;
        options.saveSettings();
        return options;
    }

    void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
    }

    /** Launches MainActivity, starts the service it asks for, and lets its start-up poll run. */
    MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), asked.getComponent().getClassName());
        startService(asked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity.get();
    }

    void startService(Intent intent) {
        service = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
    }

    void startService() {
        startService(new Intent(app, MyService.class));
    }

    String text(int id) {
        return ((TextView) activity.get().findViewById(id)).getText().toString();
    }

    /** Runs the main looper, as the phone does, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    @Override
    public void close() throws Exception {
        if (MyService.myOperations != null) await(() -> !MyService.myOperations.dataRequest);
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
        meter.stop();
        Files.delete(readings);
    }
}
