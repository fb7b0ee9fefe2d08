package com.pelnenix.mpo.smartds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 12, and what the main screen refuses without an account. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static String login(MainActivity main) {
        return ((TextView) main.findViewById(R.id.nav_view).findViewById(R.id.textVLogin)).getText().toString();
    }

    @Test
    public void withoutAccountOffersRegistration() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.text_mes7), AppHost.dialogMessage());
        assertEquals("Не авторизованы", login(main));
        assertFalse(((ToggleButton) main.findViewById(R.id.toggleZapServ)).isChecked());
    }

    @Test
    public void savedAccountShowsItsLoginAndRunningState() {
        RuntimeEnvironment.getApplication().getSharedPreferences("SdsSett", Context.MODE_PRIVATE).edit()
                .putInt("saved_type_dev", 2).putString("saved_log_verh", AppHost.VERH)
                .putString("saved_log_test", "tester7").putInt("saved_zapserv", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("tester7", login(main));
        assertTrue(((ToggleButton) main.findViewById(R.id.toggleZapServ)).isChecked());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void statusBeforeTheMenuExistsIsShown() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        main.sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION).putExtra("Flag_svyazB", (byte) 0));
        shadowOf(main.getMainLooper()).idle();
        assertEquals("ВНИМАНИЕ!!!", ((TextView) main.findViewById(R.id.textVVnimanie)).getText().toString());
    }

    @Test
    public void aboutShowsTheAboutDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals(main.getString(R.string.text_about), AppHost.dialogMessage());
    }

    @Test
    public void controlIsRefusedWithoutAccount() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_startcontrol, 0);
        assertEquals("Для запуска управления сначала авторизуйтесь / зарегистрируйтесь", ShadowToast.getTextOfLatestToast());
        main.onClickSendDA1(null);
        assertEquals("Функция доступна только при включенном управлении под своим аккаунтом", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main.getApplication()).getNextStartedService());
    }
}
