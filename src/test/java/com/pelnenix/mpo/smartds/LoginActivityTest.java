package com.pelnenix.mpo.smartds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 4: sign in, register a tester, sign out, from the main screen to the service. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    final AppHost host = new AppHost();
    MainActivity main;
    Intent loginIntent;
    LoginActivity login;

    @Before
    public void openLoginFromRegistrationOffer() throws Exception {
        host.startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.press(AlertDialog.BUTTON_POSITIVE);
        loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * own checked means OWNER's own account, unchecked means a tester under the upper account.
     */
    void fill(boolean own, String name, String password, String repeat) {
        ((Switch) login.findViewById(R.id.switchTestPers)).setChecked(own);
        ((EditText) login.findViewById(R.id.editName)).setText(name);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        ((EditText) login.findViewById(R.id.editPovtPassw)).setText(repeat);
    }

    void returnToMain() {
        ShadowActivity result = shadowOf(login);
        // Delivers the finished LoginActivity's result code and intent to the main screen.
        shadowOf(main).receiveResult(loginIntent, result.getResultCode(), result.getResultIntent());
    }

    SharedPreferences prefs() {
        return main.getSharedPreferences("SdsSett", Context.MODE_PRIVATE);
    }

    /**
     * Sign-in path: the click starts the service with command 7, and the "OK" answer starts
     * polling.
     */
    @Test
    public void ownAccountSignsInAndControlRuns() throws Exception {
        fill(true, AppHost.OWNER, AppHost.OWNER_PASS, "");
        AppHost.click(login, "Вход");
        // The dialog appears only once the service's answer has been pumped back.
        host.waitFor(() -> main.getString(R.string.text_mes3).equals(AppHost.dialogMessage()));
        AppHost.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
        returnToMain();
        assertEquals(AppHost.OWNER, MainActivityTest.login(main));
        assertTrue(((ToggleButton) main.findViewById(R.id.toggleZapServ)).isChecked());
        assertEquals(1, prefs().getInt("saved_type_dev", 0));
        assertEquals(1, prefs().getInt("saved_zapserv", 0));
        // The service goes on polling for the account: the main screen gets the device's state.
        host.waitFor(() -> host.shows(main, R.id.textVVnimanie, "ВНИМАНИЕ!!!")
                && host.shows(main, R.id.textVActivDev, "Устройство неактивно"));
    }

    @Test
    public void testerSignsInUnderTheUpperAccount() throws Exception {
        AppHost.post("Zapros", "registr", "LogVerh", AppHost.VERH, "PassVerh", AppHost.VERH_PASS, "TypeDev", "3", "LogTest", "tester1", "PassTest", "pass123");
        fill(false, "tester1", "pass123", "");
        AppHost.click(login, "Вход");
        host.waitFor(() -> main.getString(R.string.text_mes10).equals(AppHost.dialogMessage()));
        // A tester's sign-in also saves the upper account it belongs to.
        assertEquals(AppHost.VERH, prefs().getString("saved_log_verh", ""));
        assertEquals("tester1", prefs().getString("saved_log_test", ""));
    }

    @Test
    public void wrongPasswordWarnsAndSavesNoAccount() throws Exception {
        // A refused login saves no account.
        fill(true, AppHost.OWNER, "wrong-password", "");
        AppHost.click(login, "Вход");
        host.waitFor(() -> main.getString(R.string.text_mes4).equals(AppHost.dialogMessage()));
        assertEquals(0, prefs().getInt("saved_type_dev", -1));
        assertEquals("", prefs().getString("saved_log_verh", null));
        host.pump();
        // The service stops itself because it was not polling, and the pump destroys it.
        assertNull(host.service);
    }

    @Test
    public void testerRegistersOnceThenTheLoginIsTaken() throws Exception {
        fill(false, "newbie", "secret12", "secret12");
        AppHost.click(login, "Зарегистрироваться");
        // The first registration of a new login succeeds and saves type 3.
        host.waitFor(() -> main.getString(R.string.text_mes11).equals(AppHost.dialogMessage()));
        assertEquals(3, prefs().getInt("saved_type_dev", 0));

        // A second LoginActivity from the same intent tries the same login again.
        login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        fill(false, "newbie", "other123", "other123");
        AppHost.click(login, "Зарегистрироваться");
        host.waitFor(() -> main.getString(R.string.text_mes_sovp).equals(AppHost.dialogMessage()));
        // The login is taken, so the saved type goes back to 0.
        assertEquals(0, prefs().getInt("saved_type_dev", -1));
    }

    @Test
    public void registrationChecksItsFieldsFirst() {
        // The local checks run in order before any request: login length, password match, then
        // registering an own account. None of them starts the service.
        fill(false, "ab", "secret12", "secret12");
        AppHost.click(login, "Зарегистрироваться");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Регистрация не выполнена!\nЛогин должен"));
        fill(false, "abc", "secret12", "secret13");
        AppHost.click(login, "Зарегистрироваться");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("не совпадают"));
        fill(true, "abc", "secret12", "secret12");
        AppHost.click(login, "Зарегистрироваться");
        assertEquals(main.getString(R.string.text_mes6), AppHost.dialogMessage());
        assertNull(shadowOf(main.getApplication()).getNextStartedService());
    }

    @Test
    public void signOutStopsControlAndClearsTheAccount() throws Exception {
        // Pretends that an account is saved and control is running.
        prefs().edit().putInt("saved_type_dev", 1).putString("saved_log_verh", AppHost.OWNER)
                .putInt("saved_zapserv", 1).commit();
        AppHost.click(login, "Выход");
        // Sign-out asks for the service to stop and resets the saved account and control flag.
        assertTrue(shadowOf(main.getApplication()).getNextStoppedService() != null);
        assertEquals(0, prefs().getInt("saved_type_dev", -1));
        assertEquals(0, prefs().getInt("saved_zapserv", -1));
        returnToMain();
        assertEquals("Вы вышли из аккаунта и процесс управления остановлен", ShadowToast.getTextOfLatestToast());
        assertEquals("Не авторизованы", MainActivityTest.login(main));
    }
}
