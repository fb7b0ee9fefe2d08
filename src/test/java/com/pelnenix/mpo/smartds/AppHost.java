package com.pelnenix.mpo.smartds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Plays the system's part around the app: runs the server stand-in (stubs/ControlServer) on the
 * address the app's resources name, hands the service the intents the app starts it with, as
 * one running instance, and lets the main looper run while the answers come.
 */
class AppHost {
    static final String VERH = "SMARTDEVSYS V001", VERH_PASS = "YOUR_SERVICE_PASSWORD";
    static final String OWNER = "owner", OWNER_PASS = "secret1";

    final Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    ServiceController<ServiceSmartDS> service;
    int startId;

    /** Starts the stand-in with these upper accounts, or with VERH's and OWNER's. */
    void startServer(String... accounts) throws Exception {
        if (accounts.length == 0) accounts = new String[] {VERH, VERH_PASS, OWNER, OWNER_PASS};
        String[] args = new String[accounts.length + 1];
        args[0] = String.valueOf(Uri.parse(app.getString(R.string.server_url)).getPort());
        System.arraycopy(accounts, 0, args, 1, accounts.length);
        server = (HttpServer) Class.forName("ControlServer").getMethod("start", String[].class).invoke(null, (Object) args);
    }

    void stop() {
        if (server != null) server.stop(0);
        server = null;
        destroyService();
    }

    /** Opens the main screen with OWNER's account saved and starts control from the drawer. */
    MainActivity startControl() throws Exception {
        startServer();
        app.getSharedPreferences("SdsSett", Context.MODE_PRIVATE).edit().putInt("saved_type_dev", 1)
                .putString("saved_log_verh", OWNER).putString("saved_pas_verh", OWNER_PASS).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(main, R.id.nav_startcontrol);
        assertEquals("Процесс управления запущен", ShadowToast.getTextOfLatestToast());
        waitFor(() -> shows(main, R.id.textVActivDev, "Устройство неактивно"));
        return main;
    }

    void drawer(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        pump();
    }

    /** Posts to the stand-in as the device of OWNER's account, or as the pairs say. */
    static HashMap<String, String> post(String... pairs) throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("Zapros", "device");
        form.put("LogVerh", OWNER);
        form.put("PassVerh", OWNER_PASS);
        for (int i = 0; i < pairs.length; i += 2) form.put(pairs[i], pairs[i + 1]);
        Reqintn api = new Retrofit.Builder().baseUrl(RuntimeEnvironment.getApplication().getString(R.string.server_url))
                .addConverterFactory(GsonConverterFactory.create()).build().create(Reqintn.class);
        return api.performPostCall(form).execute().body();
    }

    /** Starts, commands and stops the service as the system would, then runs the main looper. */
    void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        while (shadowApp.getNextStoppedService() != null) destroyService();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(ServiceSmartDS.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) destroyService();
    }

    private void destroyService() {
        if (service != null) service.destroy();
        service = null;
    }

    /** Pumps until the condition holds, for at most ten seconds of real time. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            pump();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** One more poll of the service. */
    void nextPoll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    boolean shows(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE && view.getText().toString().equals(text);
    }

    /** Clicks the button with this text, as its android:onClick binds it. */
    static void click(Activity activity, String text) {
        List<View> all = new ArrayList<>();
        all.add(activity.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
                v.performClick();
                return;
            }
            if (v instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) all.add(((ViewGroup) v).getChildAt(c));
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Presses a button of the dialog on top, as a person would. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    List<String> alerts() {
        List<String> texts = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            if (!"Процесс управления".equals(String.valueOf(text))) texts.add(String.valueOf(text));
        }
        return texts;
    }
}
