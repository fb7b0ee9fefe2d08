package com.pelnenix.mpo.smartds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 11: control of the device through the service and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    final AppHost host = new AppHost();
    MainActivity main;

    @Before
    public void startControlWithSavedAccount() throws Exception {
        main = host.startControl();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    void drawer(int id) {
        host.drawer(main, id);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    boolean checked(int id) {
        return ((ToggleButton) main.findViewById(id)).isChecked();
    }

    /** The device reports, then the service's next poll brings it to the main screen. */
    void device(String... readings) throws Exception {
        AppHost.post(readings);
        host.nextPoll();
    }

    @Test
    public void statusShowsTheDeviceReadingsAndTheGreenBanner() throws Exception {
        // TstA "1", ZatA "0" and Din1A "0" raise no new mark, so the banner can show normal.
        device("TntA", "21.5", "HntA", "40", "Anin6A", "3.3", "Anin7A", "1.2", "TstA", "1", "ZatA", "0",
                "Din1A", "0", "Din2A", "1");
        host.waitFor(() -> text(R.id.textVVnimanie).equals("СЕЙЧАС В НОРМЕ"));
        assertEquals("21.5", text(R.id.textZnTemp));
        assertEquals("40", text(R.id.textZnVlazh));
        assertEquals("3.3", text(R.id.textZnIzmer1));
        assertEquals("1.2", text(R.id.textZnIzmer2));
        assertTrue(checked(R.id.toggleDatDis));
        assertFalse(checked(R.id.toggleDatPron));
        assertTrue(text(R.id.textZnTime).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(checked(R.id.toggleRasrPron) && checked(R.id.toggleRasrTrev));
    }

    @Test
    public void outputsAndSirenFollowTheCommands() throws Exception {
        // click searches the views breadth-first, so the first "Вкл." it finds is the light row.
        AppHost.click(main, "Вкл.");   // the first row: light
        // Each wait needs both toggles of a row to change, so the state shown comes from the
        // server's answer.
        host.waitFor(() -> checked(R.id.toggleModUpr1) && checked(R.id.toggleModUpr1D));
        main.onClickOnMod1(null);
        host.waitFor(() -> checked(R.id.toggleModUpr2) && checked(R.id.toggleModUpr2D));
        main.onClickOnMod2(null);
        host.waitFor(() -> checked(R.id.toggleModUpr3) && checked(R.id.toggleModUpr3D));
        main.onClickOnModSir(null);
        host.waitFor(() -> checked(R.id.toggleModUpr0) && checked(R.id.toggleModUpr0D));
        main.onClickOffLight(null);
        host.waitFor(() -> !checked(R.id.toggleModUpr1));
        main.onClickOffMod2(null);
        // Turning the second output off must leave the first one on.
        host.waitFor(() -> !checked(R.id.toggleModUpr3) && checked(R.id.toggleModUpr2));
        main.onClickOffModSir(null);
        host.waitFor(() -> !checked(R.id.toggleModUpr0));
        main.onClickOffMod1(null);
        host.waitFor(() -> !checked(R.id.toggleModUpr2));
        assertEquals("0", AppHost.post().get("DoutSirA"));
    }

    @Test
    public void dacLevelsAreClampedAndShownBack() throws Exception {
        EditText da1 = main.findViewById(R.id.editOutDA1);
        da1.setText("300");
        main.onClickSendDA1(null);
        // "300" is clamped in the field before it is sent. An empty field is sent as "0" further
        // on.
        assertEquals("255", da1.getText().toString());
        host.waitFor(() -> text(R.id.textZnDAC1).equals("255"));
        EditText da2 = main.findViewById(R.id.editOutDA2);
        da2.setText("17");
        main.onClickSendDA2(null);
        host.waitFor(() -> text(R.id.textZnDAC2).equals("17"));
        da2.setText("");
        main.onClickSendDA2(null);
        assertEquals("0", da2.getText().toString());
        host.waitFor(() -> text(R.id.textZnDAC2).equals("0"));
    }

    @Test
    public void aClearedStatusStaysClearedUntilItsConditionComesAgain() throws Exception {
        // ZatA "1", Din1A "1" and TstA "0" raise the flood, intrusion and alarm marks on one poll.
        device("ZatA", "1", "Din1A", "1", "TstA", "0");
        host.waitFor(() -> host.shows(main, R.id.textVZatopl, "Затопление") && host.shows(main, R.id.textVPronikn, "Проникновение")
                && host.shows(main, R.id.textVTrevoga, "Тревога"));
        // The inactive-device alert from the start comes first. Each of the other marks alerts
        // once.
        assertEquals(Arrays.asList("Устройство неактивно", "Проникновение", "Тревога", "Затопление"), host.alerts());
        // The marks are held after the conditions end, until they are cleared.
        device("ZatA", "0", "Din1A", "0", "TstA", "1");
        host.waitFor(() -> text(R.id.textVVnimanie).equals("СЕЙЧАС В НОРМЕ"));
        assertTrue(host.shows(main, R.id.textVZatopl, "Затопление") && host.shows(main, R.id.textVActivDev, "Устройство неактивно"));
        // Each drawer item clears one mark.
        drawer(R.id.nav_snstzatop);
        drawer(R.id.nav_snstpronik);
        drawer(R.id.nav_snsttrevoga);
        drawer(R.id.nav_snstneactdev);
        // The cleared marks reach the screen only with the next status broadcast.
        host.nextPoll();
        host.waitFor(() -> main.findViewById(R.id.textVZatopl).getVisibility() == View.GONE);
        for (int id : new int[] {R.id.textVPronikn, R.id.textVTrevoga, R.id.textVActivDev}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        // Once cleared, a mark is raised again by its condition.
        device("ZatA", "1");
        host.waitFor(() -> host.shows(main, R.id.textVZatopl, "Затопление"));
    }

    @Test
    public void lostLinkShowsUntilCleared() throws Exception {
        host.server.stop(0);
        host.nextPoll();
        host.waitFor(() -> host.shows(main, R.id.textVSvyaz, "НЕТ СВЯЗИ"));
        assertEquals("ВНИМАНИЕ!!!", text(R.id.textVVnimanie));
        // The lost-internet option is off (saved 0): no alert for the lost link.
        assertFalse(host.alerts().contains("Нет связи с сервером"));
        host.startServer();
        host.nextPoll();
        host.waitFor(() -> host.shows(main, R.id.textVSvyaz, "НЕ БЫЛО СВЯЗИ"));
        drawer(R.id.nav_snnonet);
        host.nextPoll();
        host.waitFor(() -> main.findViewById(R.id.textVSvyaz).getVisibility() == View.GONE);
    }

    @Test
    public void refusedAccountShowsNotAuthorized() throws Exception {
        host.server.stop(0);
        host.startServer(AppHost.OWNER, "changed");
        host.nextPoll();
        host.waitFor(() -> main.findViewById(R.id.textVNoAvtoris).getVisibility() == View.VISIBLE);
        assertEquals("ВНИМАНИЕ!!!", text(R.id.textVVnimanie));
    }

    @Test
    public void soundOffSwapsTheIconAndSilencesAlerts() throws Exception {
        // Sound off reaches the service as command 10, so later marks are raised without alerts.
        shadowOf(main).clickMenuItem(R.id.action_zvuk);
        host.pump();
        assertEquals("Звуковое и визуальное оповещение выключено", ShadowToast.getTextOfLatestToast());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(R.drawable.ic_action_zvukonoff,
                shadowOf(toolbar.getMenu().findItem(R.id.action_zvuk).getIcon()).getCreatedFromResId());
        device("ZatA", "1");
        host.waitFor(() -> host.shows(main, R.id.textVZatopl, "Затопление"));
        // Only the alert posted before sound was turned off remains.
        assertEquals(Collections.singletonList("Устройство неактивно"), host.alerts());
        assertEquals(R.drawable.ic_action_zvukonoff,
                shadowOf(toolbar.getMenu().findItem(R.id.action_zvuk).getIcon()).getCreatedFromResId());
    }

    @Test
    public void alertChannelsAreKeptByTheServerAndBlockTheirAlerts() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_rasrwork);
        host.pump();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the alarm entry. The positive button sends both permissions to the server.
        shadowOf(dialog).clickOnItem(1);   // "Тревога" off
        AppHost.press(AlertDialog.BUTTON_POSITIVE);
        host.waitFor(() -> !checked(R.id.toggleRasrTrev));
        assertTrue(checked(R.id.toggleRasrPron));
        assertEquals("1", AppHost.post().get("BlokTrevogi"));
        // TstA "0" would raise the alarm but it is blocked. Din1A "1" still raises intrusion.
        device("TstA", "0", "Din1A", "1");
        host.waitFor(() -> host.shows(main, R.id.textVPronikn, "Проникновение"));
        // The raw alarm input is still shown, though no alarm mark is raised.
        assertTrue(checked(R.id.toggleTrevKn));
        assertEquals(View.GONE, main.findViewById(R.id.textVTrevoga).getVisibility());
        assertEquals(Arrays.asList("Устройство неактивно", "Проникновение"), host.alerts());
    }

    @Test
    public void stopControlStopsTheService() throws Exception {
        // Stopping destroys the service through the pump and saves control as off.
        drawer(R.id.nav_stopcontrol);
        assertEquals("Процесс управления остановлен", ShadowToast.getTextOfLatestToast());
        assertEquals(null, host.service);
        assertFalse(checked(R.id.toggleZapServ));
        assertTrue(host.alerts().isEmpty());
        assertEquals(0, host.app.getSharedPreferences("SdsSett", Context.MODE_PRIVATE).getInt("saved_zapserv", 1));
        // A second stop is refused, because control is no longer running.
        drawer(R.id.nav_stopcontrol);
        assertEquals("Функция доступна только при включенном управлении под своим аккаунтом", ShadowToast.getTextOfLatestToast());
    }
}
