/*
 * Checks the boot path: each test writes saved settings, sends ACTION_BOOT_COMPLETED and pumps, so
 * the host starts any service the app asked for. It then checks either the status on the main
 * screen or that nothing was started.
 */
package com.pelnenix.mpo.smartds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 16: after boot, control restarts with the saved account only when it was running. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {
    final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    SharedPreferences.Editor saved() {
        return host.app.getSharedPreferences("SdsSett", Context.MODE_PRIVATE).edit();
    }

    void boot() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The pump turns the start intents from the boot broadcast into service start commands and
        // runs the answers.
        host.pump();
    }

    @Test
    public void bootRestartsControlForTheSavedTester() throws Exception {
        host.startServer();
        AppHost.post("Zapros", "registr", "LogVerh", AppHost.VERH, "PassVerh", AppHost.VERH_PASS,
                "TypeDev", "3", "LogTest", "tester9", "PassTest", "pass999");
        saved().putInt("saved_type_dev", 2).putString("saved_log_test", "tester9")
                .putString("saved_pas_test", "pass999").putInt("saved_zapserv", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        boot();
        // The server accepted the tester's account: the status comes, with no refusal.
        host.waitFor(() -> host.shows(main, R.id.textVActivDev, "Устройство неактивно"));
        assertEquals(View.GONE, main.findViewById(R.id.textVNoAvtoris).getVisibility());
    }

    @Test
    public void bootDoesNothingWhenControlWasStoppedOrNoAccount() {
        // First case: an account is saved but control was stopped.
        saved().putInt("saved_type_dev", 1).putString("saved_log_verh", AppHost.OWNER).putInt("saved_zapserv", 0).commit();
        boot();
        assertNull(host.service);
        // Second case: control was running but no account type is saved.
        saved().putInt("saved_type_dev", 0).putInt("saved_zapserv", 1).commit();
        boot();
        assertNull(host.service);
        // Checks that no start intent is queued at all, not just that the host built no service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
