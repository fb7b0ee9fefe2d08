package com.pelnenix.mpo.smartds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 to 15: the settings screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class NastrActivityTest {
    final AppHost host = new AppHost();
    MainActivity main;
    Intent nastrIntent;
    ActivityController<NastrActivity> screen;
    NastrActivity nastr;

    @After
    public void tearDown() {
        host.stop();
    }

    void openSettings() {
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        nastrIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(NastrActivity.class, nastrIntent).setup();
        nastr = screen.get();
    }

    void back() {
        nastr.onBackPressed();
        ShadowActivity result = shadowOf(nastr);
        shadowOf(main).receiveResult(nastrIntent, result.getResultCode(), result.getResultIntent());
        host.pump();
    }

    void type(int id, String text) {
        ((EditText) nastr.findViewById(id)).setText(text);
    }

    @Test
    public void lostInternetOptionIsSavedAndHandedToTheService() throws Exception {
        main = host.startControl();
        openSettings();
        ((CheckBox) nastr.findViewById(R.id.checkOtsIntern)).performClick();
        shadowOf(nastr).clickMenuItem(R.id.action_savesettings);
        assertEquals("Настройки сохранены", ShadowToast.getTextOfLatestToast());
        assertEquals(1, main.getSharedPreferences("SdsSett", Context.MODE_PRIVATE).getInt("saved_razm", 0));
        back();
        assertTrue(((ToggleButton) main.findViewById(R.id.toggleZapServ)).isChecked());
        host.server.stop(0);
        host.nextPoll();
        host.waitFor(() -> host.alerts().contains("Нет связи с сервером"));
    }

    @Test
    public void moduleZeroModeIsConfirmedByTheServer() throws Exception {
        main = host.startControl();
        openSettings();
        AppHost.click(nastr, "Сирена");
        ToggleButton mode = nastr.findViewById(R.id.toggleNaznMUpr0);
        host.waitFor(() -> mode.getText().toString().equals("Сирена"));
        assertEquals("Мод. упр.0 назначен для включения сирены", ShadowToast.getTextOfLatestToast());
        assertTrue(mode.isChecked());
        host.waitFor(() -> !main.findViewById(R.id.butOnMod0).isEnabled());
        assertTrue(((ToggleButton) main.findViewById(R.id.toggleModUpr0)).isChecked());
        AppHost.click(nastr, "Выкл.");
        host.waitFor(() -> mode.getText().toString().equals("Д вых - 0") && !mode.isChecked());
        host.waitFor(() -> main.findViewById(R.id.butOnMod0).isEnabled());
        // A new settings screen starts from the state the main screen last got.
        back();
        openSettings();
        assertEquals("Д вых - 0", ((ToggleButton) nastr.findViewById(R.id.toggleNaznMUpr0)).getText().toString());
    }

    @Test
    public void moduleZeroIsRefusedWhileControlIsOff() {
        openSettings();
        AppHost.click(nastr, "Вкл.");
        assertEquals("Для выполнения данной команды запустите сначала процесс управления устройством",
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main.getApplication()).getNextStartedService());
    }

    @Test
    public void deviceFieldsAreCheckedBeforeConnecting() {
        openSettings();
        AppHost.click(nastr, "Соединиться");
        assertEquals("Заполните необходимые текстовые поля", ShadowToast.getTextOfLatestToast());
        type(R.id.editAdressDevNastr, "00:1A:2B:3C:4D:5E");
        type(R.id.editLoginNastr, "ab");
        type(R.id.editPassNastr, "devpass1");
        AppHost.click(nastr, "Соединиться");
        assertEquals("В полях \"Логин\", \"Пароль\" или \"Адресс устройства\" некорректная информация",
                ShadowToast.getTextOfLatestToast());
        type(R.id.editAdressDevNastr, "00:1a:2B:3C:4D:5E");
        type(R.id.editLoginNastr, "admin");
        AppHost.click(nastr, "Соединиться");
        assertEquals("Неправильный формат адреса устройства", ShadowToast.getTextOfLatestToast());
    }

    /** Connects as the settings screen does, and returns what the device got first. */
    String connect() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        type(R.id.editAdressDevNastr, "00:1A:2B:3C:4D:5E");
        type(R.id.editLoginNastr, "admin");
        type(R.id.editPassNastr, "devpass1");
        AppHost.click(nastr, "Соединиться");
        AppHost.press(AlertDialog.BUTTON_POSITIVE);
        host.waitFor(() -> nastr.noConBluetooth == 0 && nastr.findViewById(R.id.progrBarCon).getVisibility() == View.GONE);
        return fromApp();
    }

    String fromApp() throws Exception {
        InputStream sink = shadowOf(nastr.clientSocket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    void device(String reply, String toast) throws Exception {
        shadowOf(nastr.clientSocket).getInputStreamFeeder().write(reply.getBytes(StandardCharsets.UTF_8));
        host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bluetoothSessionChangesTheDeviceSettings() throws Exception {
        main = host.startControl();
        openSettings();
        assertEquals("SXXadmin#devpass1\r\n", connect());
        // Control and Wi-Fi were offered to stop first, and were stopped.
        assertEquals(null, host.service);
        assertFalse(((WifiManager) nastr.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        device("SXX\r\n", "Доступ к настройкам персонального устройства открыт");
        assertEquals(View.VISIBLE, nastr.findViewById(R.id.linLayoutIzmPassw).getVisibility());

        type(R.id.editNameNet1, "home");
        type(R.id.editPassNet1, "wifipass");
        AppHost.click(nastr, "Изменить Wi-Fi 1");
        assertEquals("S11home#wifipass\r\n", fromApp());
        device("S11\r\n", "Изменение параметров Wi-Fi1 произведено успешно");

        type(R.id.editLoginOld, "admin");
        type(R.id.editPassOld, "devpass1");
        type(R.id.editLoginNew, "boss");
        type(R.id.editLoginNewPod, "boss");
        type(R.id.editPassNew, "newpass1");
        type(R.id.editPassNewPod, "newpass2");
        AppHost.click(nastr, "Заменить логин и пароль");
        assertEquals("Поля \"Логин новый\" и \"Пароль новый\" не совпадают с полями их подтверждения",
                ShadowToast.getTextOfLatestToast());
        assertEquals("", fromApp());
        type(R.id.editPassNewPod, "newpass1");
        AppHost.click(nastr, "Заменить логин и пароль");
        assertEquals("S00admin#devpass1#boss#newpass1\r\n", fromApp());
        device("S00\r\n", "Замена логина и пароля произведена успешно");

        AppHost.click(nastr, "Закончить сеанс");
        assertEquals("RRW\r\n", fromApp());
        device("RRW\r\n", "Сеанс изменения настроек персонального устройства закончен");
        assertEquals(1, nastr.noConBluetooth);
        assertEquals(View.GONE, nastr.findViewById(R.id.linLayoutIzmPassw).getVisibility());
    }

    @Test
    public void wrongDeviceLoginKeepsSettingsClosedAndBackEndsTheSession() throws Exception {
        openSettings();
        ((WifiManager) nastr.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertEquals("SXXadmin#devpass1\r\n", connect());
        device("Wrong Login\r\n", "Неверный логин или пароль. Доступ к настройкам персонального устройства закрыт");
        assertEquals(View.GONE, nastr.findViewById(R.id.linLayoutIzmPassw).getVisibility());
        nastr.onBackPressed();
        assertEquals("RRW\r\n", fromApp());
        assertFalse(nastr.isFinishing());
        host.waitFor(() -> nastr.noConBluetooth == 1);
        nastr.onBackPressed();
        assertTrue(nastr.isFinishing());
    }

    @Test
    public void closingTheScreenClosesTheDeviceLink() throws Exception {
        openSettings();
        connect();
        BluetoothSocket socket = nastr.clientSocket;
        screen.pause().stop().destroy();
        assertFalse(socket.isConnected());
    }
}
