/*
 * Main screen of an Android app that shows the state of a remote device and sends commands to it
 * through the ServiceSmartDS service. Status comes in as broadcasts with the action
 * BROADCAST_ACTION; the receiver registered in onCreate copies the extras into string and byte
 * fields and redraws labels, toggles and the banner. Each command starts the service with an
 * Intent holding a numeric "Flag_click" code plus that command's values. Most commands are refused
 * unless flag_zap_service is 1 and type_dev is at least 1; both come from the "SdsSett"
 * preferences and are updated from the results of LoginActivity and NastrActivity. The receiver
 * must be registered in onCreate and unregistered in onDestroy.
 */
package com.pelnenix.mpo.smartds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Also acts as the listener for the navigation drawer, so every drawer click arrives in
 * onNavigationItemSelected below.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Status labels that the receiver shows, hides or rewrites on each broadcast; textVLogin sits
     * in the drawer header and is written only by writeLogin.
     */
    TextView textVLogin, textVVnimanie, textVNoAvtoris, textVActivDev, textVZatopl;
    TextView textVTrevoga, textVSvyaz, textVPronikn;
    TextView textZnTemp, textZnVlazh, textZnDAC1, textZnDAC2, textZnTime;
    TextView textZnIzmer1, textZnIzmer2;
    EditText editOutDA1, editOutDA2;
    Button butOnMod, butOffMod, butOnMod0, butOffMod0;
    /**
     * Indicator toggles: onCreate makes each one non-clickable, so their checked state comes only
     * from broadcast data (and from the start and stop methods for toggleZapServ).
     */
    ToggleButton toggleZapServ, toggleRasrPron, toggleRasrTrev, toggleDatZatop;
    ToggleButton toggleTrevKn, toggleDatPron, toggleDatDis, toggleModUpr1;
    ToggleButton toggleModUpr2, toggleModUpr3, toggleModUpr0, toggleModUpr1D;
    ToggleButton toggleModUpr2D, toggleModUpr3D, toggleModUpr0D;
    /**
     * Made non-clickable in onCreate like the toggles; nothing else in this class changes them.
     */
    CheckBox checkZapServ, checkRasrPron, checkRasrTrev;

    /**
     * Set in onCreateOptionsMenu and null before that. The receiver, onActivityResult,
     * metStopService and metZvukOnOff all change the icon of item 1, the sound item; all but the
     * receiver rely on the menu already existing.
     */
    private Menu menu;
    /**
     * Reused for every command sent to the service; each handler assigns a fresh Intent here
     * before adding its extras.
     */
    Intent intentvs;

    /**
     * The receiver's filter matches this action, and on API 33 and later it is registered as not
     * exported, so only broadcasts from this app reach it.
     */
    public static final String BROADCAST_ACTION = "com.example.mpo.smartds";
    BroadcastReceiver brU;

    /**
     * Keys in the "SdsSett" preferences file; loadSettings reads all seven, but this class only
     * ever writes SAVED_ZAPSERVICE.
     */
    final String SAVED_RAZMUSSVM = "saved_razm";
    final String SAVED_ZAPSERVICE = "saved_zapserv";
    final String SAVED_TYPE_DEVM = "saved_type_dev";
    final String SAVED_LOGIN_VERHM = "saved_log_verh";
    final String SAVED_PASSW_VERHM = "saved_pas_verh";
    final String SAVED_LOGIN_TESTM = "saved_log_test";
    final String SAVED_PASSW_TESTM = "saved_pas_test";
    SharedPreferences sPrefM;

    /**
     * The login and password pairs are loaded from preferences, replaced by a LoginActivity
     * result, passed back to LoginActivity and sent to the service when control starts.
     */
    private String mode="2", logVerh="", passVerh="", logTest="", passTest="";
    /**
     * Last values taken from a status broadcast, kept as the strings the broadcast carries; the
     * code compares them with "0", "1" or "2".
     */
    private String Noactiv="", TimeA="", ZatA="", TntA="", HntA="", TstA="1", MLightA="";
    private String Dostup="", blokPronikA="", blokTrevogiA="", Anin6A="", Anin7A="", Din1A="", Din2A="";
    private String Light="0", Dout1="", Dout1A="", Dout2="", Dout2A="", Dac1A="", Dac2A="";
    private String DoutSir="", DoutSirA="";
    /**
     * Byte flags of 0 or 1 mirrored from broadcasts or cleared by drawer commands; flag_clickonoff
     * holds the code of the last command sent.
     */
    byte flag_svyaz=1, flag_clickonoff=0, flag_zvuk=1, flag_neactdev=0, flag_pronik=0;
    byte flag_trevoga=0, flag_zatopl=0, flag_nonet=0;
    /**
     * type_dev 0 means not logged in; 1 shows logVerh, while 2 or 3 shows logTest and also sends
     * the second login pair on start. loadSettings overwrites ras_mus_nonet with 0 when the key is
     * missing, so the initial 1 does not survive onCreate.
     */
    int ras_mus_nonet=1, flag_zap_service=0, type_dev=0, flag_vyhod_account=0;

    /**
     * Dialog ids go to showDialog and onCreateDialog, and request codes to onActivityResult;
     * DIALOG_ABOUT and REQUEST_CODE_NASTR share the value 2 without clashing, because they are
     * used in separate lookups.
     */
    final int DIALOG_RASRRAB = 1;
    final int DIALOG_ABOUT = 2;
    final int DIALOG_REGISTR = 7;
    final int REQUEST_CODE_NASTR = 2;
    final int REQUEST_CODE_LOGIN = 3;

    //Выбор управляемых параметров

    String[] channels = {"Проникновение", "Тревога"};
    /**
     * Checked states of the two entries in channels; given to setMultiChoiceItems as initial
     * checks and rewritten by the dialog's positive button, index 0 being sent as Otv0N and index
     * 1 as Otv2N.
     */
    boolean[] rasr_channels = {true, true};


    /**
     * Order matters: views are bound before the receiver can touch them, and settings load before
     * type_dev and flag_zap_service decide the dialog and the toggle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        // Opens LoginActivity with the current settings and both login pairs; the reply is handled
        // under REQUEST_CODE_LOGIN in onActivityResult.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("Flag_zap_serviceL", flag_zap_service);
                intent.putExtra("Rasr_mus_nonetL", ras_mus_nonet);
                intent.putExtra("Type_DeviceL", type_dev);
                intent.putExtra("Login_VerhL", logVerh);
                intent.putExtra("Passw_VerhL", passVerh);
                intent.putExtra("Login_TestL", logTest);
                intent.putExtra("Passw_TestL", passTest);
                startActivityForResult(intent, REQUEST_CODE_LOGIN);
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's hamburger icon; syncState sets the icon to match
        // whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // This label is inside the navigation header view, not the activity layout, so a plain
        // findViewById on the activity would not find it.
        textVLogin = navigationView.getHeaderView(0).findViewById(R.id.textVLogin);
        textVVnimanie=findViewById(R.id.textVVnimanie);
        textVNoAvtoris=findViewById(R.id.textVNoAvtoris);
        textVActivDev=findViewById(R.id.textVActivDev);
        textVZatopl=findViewById(R.id.textVZatopl);
        textVTrevoga=findViewById(R.id.textVTrevoga);
        textVSvyaz=findViewById(R.id.textVSvyaz);
        textVPronikn=findViewById(R.id.textVPronikn);
        textZnTemp=findViewById(R.id.textZnTemp);
        textZnVlazh=findViewById(R.id.textZnVlazh);
        textZnDAC1=findViewById(R.id.textZnDAC1);
        textZnDAC2=findViewById(R.id.textZnDAC2);
        textZnTime=findViewById(R.id.textZnTime);
        textZnIzmer1=findViewById(R.id.textZnIzmer1);
        textZnIzmer2=findViewById(R.id.textZnIzmer2);
        editOutDA1=findViewById(R.id.editOutDA1);
        editOutDA2=findViewById(R.id.editOutDA2);
        butOnMod=findViewById(R.id.butOnMod);
        butOffMod=findViewById(R.id.butOffMod);
        butOnMod0=findViewById(R.id.butOnMod0);
        butOffMod0=findViewById(R.id.butOffMod0);
        toggleZapServ=findViewById(R.id.toggleZapServ);
        // The user cannot flip this toggle; metStartService, metStopService, onActivityResult and
        // onCreate set it from flag_zap_service.
        toggleZapServ.setClickable(false);
        toggleRasrPron=findViewById(R.id.toggleRasrPron);
        toggleRasrPron.setClickable(false);
        toggleRasrTrev=findViewById(R.id.toggleRasrTrev);
        toggleRasrTrev.setClickable(false);
        toggleDatZatop=findViewById(R.id.toggleDatZatop);
        toggleDatZatop.setClickable(false);
        toggleTrevKn=findViewById(R.id.toggleTrevKn);
        toggleTrevKn.setClickable(false);
        toggleDatPron=findViewById(R.id.toggleDatPron);
        toggleDatPron.setClickable(false);
        toggleDatDis=findViewById(R.id.toggleDatDis);
        toggleDatDis.setClickable(false);
        toggleModUpr1=findViewById(R.id.toggleModUpr1);
        toggleModUpr1.setClickable(false);
        toggleModUpr2=findViewById(R.id.toggleModUpr2);
        toggleModUpr2.setClickable(false);
        toggleModUpr3=findViewById(R.id.toggleModUpr3);
        toggleModUpr3.setClickable(false);
        toggleModUpr0=findViewById(R.id.toggleModUpr0);
        toggleModUpr0.setClickable(false);
        toggleModUpr1D=findViewById(R.id.toggleModUpr1D);
        toggleModUpr1D.setClickable(false);
        toggleModUpr2D=findViewById(R.id.toggleModUpr2D);
        toggleModUpr2D.setClickable(false);
        toggleModUpr3D=findViewById(R.id.toggleModUpr3D);
        toggleModUpr3D.setClickable(false);
        toggleModUpr0D=findViewById(R.id.toggleModUpr0D);
        toggleModUpr0D.setClickable(false);
        checkZapServ=findViewById(R.id.checkZapServ);
        checkZapServ.setClickable(false);
        checkRasrPron=findViewById(R.id.checkRasrPron);
        checkRasrPron.setClickable(false);
        checkRasrTrev=findViewById(R.id.checkRasrTrev);
        checkRasrTrev.setClickable(false);


        // создаем BroadcastReceiver
        brU = new BroadcastReceiver() {
            // Runs for each status broadcast and redraws the screen in three stages: connection
            // label and sound icon always; the detailed readings only when the link is up and
            // access is "OK"; and the four alarm labels always, from whatever the flags hold at
            // that moment.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read on every broadcast but checked only when flag_svyaz is not 0.
                Dostup=intent.getStringExtra("DostupBM");
                // Missing extras fall back to a live link (1), sound on (1) and no lost-link mark
                // (0).
                flag_svyaz=intent.getByteExtra("Flag_svyazB",(byte)1);
                flag_zvuk=intent.getByteExtra("Flag_zvukB",(byte)1);
                flag_nonet=intent.getByteExtra("Flag_nonetB",(byte)0);


                //Индикация отсутствия связи
                if(flag_nonet==1 && flag_svyaz==0) {
                    textVSvyaz.setVisibility(View.VISIBLE);
                    textVSvyaz.setText("НЕТ СВЯЗИ");
                }
                else {
                    // Three outcomes: nonet 1 with svyaz 0 shows the first text, nonet 1 with
                    // svyaz 1 shows the second, and nonet 0 hides the label whatever svyaz is.
                    if (flag_nonet==1 && flag_svyaz==1) {
                        textVSvyaz.setVisibility(View.VISIBLE);
                        textVSvyaz.setText("НЕ БЫЛО СВЯЗИ");
                    }
                    else textVSvyaz.setVisibility(View.GONE);
                }


                //Информационный значок звука/беззвучного режима
                // A status can come before the menu is created; the icon then waits for the next one.
                if(menu!=null) {
                    if(flag_zvuk==1) menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_zvukon));
                    else menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_zvukonoff));
                }


                // With the link down only the banner turns red; every reading and flag keeps its
                // value from an earlier broadcast, and the alarm labels below are drawn from those
                // old flags.
                if(flag_svyaz==0) {
                    textVVnimanie.setBackgroundResource(R.color.colorStatusRed);
                    textVVnimanie.setText("ВНИМАНИЕ!!!");
                }
                else {
                    // Anything other than "OK" takes the last branch, which shows the banner and
                    // the not-authorized label and reads none of the device fields.
                    if(Dostup.equals("OK")) {
                        textVNoAvtoris.setVisibility(View.GONE);
                        flag_neactdev=intent.getByteExtra("Flag_neactdevB",(byte)0);
                        Noactiv=intent.getStringExtra("NoactivB");
                        blokPronikA=intent.getStringExtra("BlokPronikB");
                        blokTrevogiA=intent.getStringExtra("BlokTrevogiB");

                        // The mapping is inverted: a block value of "1" shows the permission
                        // toggle unchecked, and any other value shows it checked.
                        if(blokPronikA.equals("1")) toggleRasrPron.setChecked(false);
                        else toggleRasrPron.setChecked(true);

                        if(blokTrevogiA.equals("1")) toggleRasrTrev.setChecked(false);
                        else toggleRasrTrev.setChecked(true);


                        TimeA=intent.getStringExtra("TimeAB");
                        // An empty time leaves the last shown time on screen; otherwise the string
                        // is read as milliseconds since the epoch, so "3600000" shows 01:00:00
                        // when the default time zone is UTC.
                        if(!TimeA.equals("")) {
                            long timestamp = Long.parseLong(TimeA);
                            // Formatted with the device's default time zone and locale; a new
                            // formatter is built for each broadcast.
                            String date = new SimpleDateFormat("HH:mm:ss").
                                    format(new Date(timestamp));
                            textZnTime.setText(date);
                        }

                        flag_zatopl=intent.getByteExtra("Flag_zatoplB",(byte)0);
                        ZatA=intent.getStringExtra("ZatAB");
                        if(ZatA.equals("1")) toggleDatZatop.setChecked(true);
                        else toggleDatZatop.setChecked(false);

                        TntA=intent.getStringExtra("TntAB");
                        textZnTemp.setText(TntA);

                        HntA=intent.getStringExtra("HntAB");
                        textZnVlazh.setText(HntA);

                        // Stored here but displayed only further down, where it drives the panic
                        // toggle and the banner test.
                        TstA=intent.getStringExtra("TstAB");
                        MLightA=intent.getStringExtra("MLightAB");
                        // Each remote output has two indicators, a plain one and one with a D
                        // suffix, and both are set together from the same value.
                        if(MLightA.equals("1")) {
                            toggleModUpr1.setChecked(true);
                            toggleModUpr1D.setChecked(true);
                        }
                        else {
                            toggleModUpr1.setChecked(false);
                            toggleModUpr1D.setChecked(false);
                        }

                        Dout1A=intent.getStringExtra("Dout1AB");
                        if(Dout1A.equals("1")) {
                            toggleModUpr2.setChecked(true);
                            toggleModUpr2D.setChecked(true);
                        }
                        else {
                            toggleModUpr2.setChecked(false);
                            toggleModUpr2D.setChecked(false);
                        }

                        Dout2A=intent.getStringExtra("Dout2AB");
                        if(Dout2A.equals("1")) {
                            toggleModUpr3.setChecked(true);
                            toggleModUpr3D.setChecked(true);
                        }
                        else {
                            toggleModUpr3.setChecked(false);
                            toggleModUpr3D.setChecked(false);
                        }

                        DoutSirA=intent.getStringExtra("DoutSirAB");
                        // The siren has three states: "2" shows orange and disables both siren
                        // buttons, "1" shows green and enables them, and any other value shows
                        // grey, unchecked, with the buttons enabled.
                        if(DoutSirA.equals("2")) {
                            toggleModUpr0.setChecked(true);
                            toggleModUpr0.setBackgroundResource(R.drawable.shape_orange);
                            toggleModUpr0D.setChecked(true);
                            toggleModUpr0D.setBackgroundResource(R.drawable.shape_orange);
                            butOnMod0.setEnabled(false);
                            butOffMod0.setEnabled(false);
                        }
                        else if(DoutSirA.equals("1")) {
                            toggleModUpr0.setChecked(true);
                            toggleModUpr0.setBackgroundResource(R.drawable.shape_green);
                            toggleModUpr0D.setChecked(true);
                            toggleModUpr0D.setBackgroundResource(R.drawable.shape_green);
                            butOnMod0.setEnabled(true);
                            butOffMod0.setEnabled(true);
                        }
                        else {
                            toggleModUpr0.setChecked(false);
                            toggleModUpr0.setBackgroundResource(R.drawable.shape_grey);
                            toggleModUpr0D.setChecked(false);
                            toggleModUpr0D.setBackgroundResource(R.drawable.shape_grey);
                            butOnMod0.setEnabled(true);
                            butOffMod0.setEnabled(true);
                        }


                        // The analog values are shown exactly as received, with no parsing or
                        // scaling.
                        Dac1A=intent.getStringExtra("Vdac1AB");
                        textZnDAC1.setText(Dac1A);

                        Dac2A=intent.getStringExtra("Vdac2AB");
                        textZnDAC2.setText(Dac2A);

                        Anin6A=intent.getStringExtra("Anin6AB");
                        textZnIzmer1.setText(Anin6A);

                        Anin7A=intent.getStringExtra("Anin7AB");
                        textZnIzmer2.setText(Anin7A);


                        Din1A=intent.getStringExtra("Din1AB");
                        Din2A=intent.getStringExtra("Din2AB");

                        // Read here only when access is OK; the label it drives is updated after
                        // the access branch.
                        flag_pronik=intent.getByteExtra("Flag_pronikB",(byte)0);
                        if(Din1A.equals("1")) toggleDatPron.setChecked(true);
                        else toggleDatPron.setChecked(false);
                        if(Din2A.equals("1")) toggleDatDis.setChecked(true);
                        else toggleDatDis.setChecked(false);

                        flag_trevoga=intent.getByteExtra("Flag_trevogaB",(byte)0);
                        // Inverted like the block values: TstA "0" checks the panic toggle and any
                        // other value clears it.
                        if(TstA.equals("0")) toggleTrevKn.setChecked(true);
                        else toggleTrevKn.setChecked(false);

                        // Green only when all four hold: Noactiv "0", ZatA "0", TstA "1" and Din1A
                        // "0". For example, ZatA "1" with everything else normal still gives the
                        // red banner.
                        if(Noactiv.equals("0") && ZatA.equals("0") && TstA.equals("1") && Din1A.equals("0")){
                            textVVnimanie.setBackgroundResource(R.color.colorStatusGreen);
                            textVVnimanie.setText("СЕЙЧАС В НОРМЕ");
                        }
                        else {
                            textVVnimanie.setBackgroundResource(R.color.colorStatusRed);
                            textVVnimanie.setText("ВНИМАНИЕ!!!");
                        }
                    }
                    else {
                        // A wrong login or password reported by the service shows the red banner
                        // and the not-authorized label, and leaves every reading unchanged.
                        textVVnimanie.setBackgroundResource(R.color.colorStatusRed);
                        textVVnimanie.setText("ВНИМАНИЕ!!!");
                        textVNoAvtoris.setVisibility(View.VISIBLE);
                    }//иначе если неправильный логин/пароль в настройках
                }//иначе (если есть связь)

                // Runs for every broadcast. When the fields were not reread, these flags hold
                // values from an earlier broadcast or the 0 set by a drawer reset command.
                if(flag_neactdev==1) textVActivDev.setVisibility(View.VISIBLE);
                else textVActivDev.setVisibility(View.GONE);

                if(flag_zatopl==1) textVZatopl.setVisibility(View.VISIBLE);
                else textVZatopl.setVisibility(View.GONE);

                if(flag_pronik==1) textVPronikn.setVisibility(View.VISIBLE);
                else textVPronikn.setVisibility(View.GONE);

                if(flag_trevoga==1) textVTrevoga.setVisibility(View.VISIBLE);
                else textVTrevoga.setVisibility(View.GONE);
            }//приём Broadcast
        };//brU
        // создаем фильтр для BroadcastReceiver
        IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
        // регистрируем (включаем) BroadcastReceiver
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) registerReceiver(brU, intFilt, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(brU, intFilt);


        // Must run before the next two checks, which read type_dev and flag_zap_service as loaded
        // from preferences.
        loadSettings();
        // With no stored login type the user is offered the login screen at once, through the
        // dialog handled by myClickListener7.
        if(type_dev==0) showDialog(DIALOG_REGISTR);

        if(flag_zap_service==0) toggleZapServ.setChecked(false);
        else toggleZapServ.setChecked(true);

        // Draws the stored login into the drawer header right after the settings load.
        writeLogin(type_dev, logVerh, logTest);

    }//onCreate

    //Выведение логина пользователя (мобильного или телеметрического)
    public void writeLogin(int type_dev0, String logVerh0, String logTest0) {
        // Type 1 shows the first login, 2 or 3 the second, and 0 a not-authorized text; any other
        // value leaves the label as it was.
        if(type_dev0==1) textVLogin.setText(logVerh0);
        else {
            if(type_dev0==2 || type_dev0==3) textVLogin.setText(logTest0);
            else {
                        if(type_dev0==0) textVLogin.setText("Не авторизованы");
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a second press, with the drawer shut, reaches the
        // default handling.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu=menu;
        // Item 1 of the inflated menu is the sound item, so the order of items in R.menu.main must
        // keep it at index 1.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each recognized item returns true; unknown ids go to the default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)   {
            Intent intent = new Intent(this, NastrActivity.class);
            // Passes the last siren state from a broadcast, or "" if none has come yet; the reply
            // is handled under REQUEST_CODE_NASTR.
            intent.putExtra("Sost_MUpr0", DoutSirA);
            startActivityForResult(intent, REQUEST_CODE_NASTR);
            return true;
        }
        if (id == R.id.action_zvuk){
            metZvukOnOff();
            return true;
        }
        if (id == R.id.action_rasrwork)
        {
            // The same gate as the device commands: the tracking-choice dialog opens only while
            // control runs under a login.
            if(flag_zap_service==1 && type_dev>=1) {
                showDialog(DIALOG_RASRRAB);
            }
            else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        // Shows the about dialog; its only button just closes it.
        if (id == R.id.action_about) {showDialog(DIALOG_ABOUT); return true;}

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Start and stop call the shared methods; the five reset items below all follow one
        // pattern with codes 11 to 15.
        if (id == R.id.nav_startcontrol) metStartService();
        else if (id == R.id.nav_snstneactdev) {
            // Clears the local flag and sends code 11 with that 0 to the service. The label stays
            // visible until the next broadcast redraws it.
            if(flag_zap_service==1 && type_dev>=1) {
                flag_neactdev=0;
                flag_clickonoff=11;
                intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
                intentvs.putExtra("Flag_click", flag_clickonoff);
                intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
                intentvs.putExtra("Flag_neactdevN", flag_neactdev);
                // From API 26 the service is started as a foreground service; older versions use a
                // plain start. Every command in this class makes the same choice.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
                else startService(intentvs);
                Toast.makeText(getApplicationContext(),"Снят статус \"неактивное устройство\"",
                        Toast.LENGTH_SHORT).show();
            }
            else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                    Toast.LENGTH_SHORT).show();
            }
        else if (id == R.id.nav_snstpronik) {
            // Clears the intrusion flag locally and sends code 12 with it to the service.
            if(flag_zap_service==1 && type_dev>=1) {
                flag_pronik=0;
                flag_clickonoff=12;
                intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
                intentvs.putExtra("Flag_click", flag_clickonoff);
                intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
                intentvs.putExtra("Flag_pronikN", flag_pronik);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
                else startService(intentvs);
                Toast.makeText(getApplicationContext(),"Снят статус \"проникновение\"",
                        Toast.LENGTH_SHORT).show();
            }
            else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                    Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.nav_snsttrevoga) {
            // Clears the alarm flag locally and sends code 13 with it to the service.
            if(flag_zap_service==1 && type_dev>=1) {
                flag_trevoga=0;
                flag_clickonoff=13;
                intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
                intentvs.putExtra("Flag_click", flag_clickonoff);
                intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
                intentvs.putExtra("Flag_trevogaN", flag_trevoga);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
                else startService(intentvs);
                Toast.makeText(getApplicationContext(),"Снят статус \"тревога\"",
                        Toast.LENGTH_SHORT).show();
            }
            else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                    Toast.LENGTH_SHORT).show();

        }
        else if (id == R.id.nav_snstzatop) {
            // Clears the flood flag locally and sends code 14 with it to the service.
            if(flag_zap_service==1 && type_dev>=1) {
                flag_zatopl=0;
                flag_clickonoff=14;
                intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
                intentvs.putExtra("Flag_click", flag_clickonoff);
                intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
                intentvs.putExtra("Flag_zatoplN", flag_zatopl);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
                else startService(intentvs);
                Toast.makeText(getApplicationContext(),"Снят статус \"затопление\"",
                        Toast.LENGTH_SHORT).show();
            }
            else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                    Toast.LENGTH_SHORT).show();

        }
        else if (id == R.id.nav_snnonet) {
            // Clears the lost-link flag and sends code 15. Until the next broadcast brings a fresh
            // value, the connection label keeps its old text.
            if(flag_zap_service==1 && type_dev>=1) {
                flag_nonet=0;
                flag_clickonoff=15;
                intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
                intentvs.putExtra("Flag_click", flag_clickonoff);
                intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
                intentvs.putExtra("Flag_nonetN", flag_nonet);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
                else startService(intentvs);
                Toast.makeText(getApplicationContext(),"Снят статус \"отсутствие связи\"",
                        Toast.LENGTH_SHORT).show();
            }
            else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                    Toast.LENGTH_SHORT).show();

        }
        else if (id == R.id.nav_stopcontrol) metStopService();

        // The drawer closes after any item, including one that was refused or not recognized.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }//onNavigationItemSelected


    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate; without it the receiver would stay registered
        // after the activity is gone.
        super.onDestroy();
        // перестаем следить за BroadcastReceiver
        unregisterReceiver(brU);
    }

    //загрузка настроек
    public void loadSettings() {
        // восстанавливаем значения настроек
        sPrefM = getSharedPreferences("SdsSett", MODE_PRIVATE);
        // Missing keys give 0 for the three numbers and "" for the four strings, so a first run
        // has type_dev 0 and control off.
        ras_mus_nonet = sPrefM.getInt(SAVED_RAZMUSSVM, 0);
        flag_zap_service = sPrefM.getInt(SAVED_ZAPSERVICE, 0);
        type_dev=sPrefM.getInt(SAVED_TYPE_DEVM, 0);

        logVerh=sPrefM.getString(SAVED_LOGIN_VERHM, "");
        passVerh=sPrefM.getString(SAVED_PASSW_VERHM, "");
        logTest=sPrefM.getString(SAVED_LOGIN_TESTM, "");
        passTest=sPrefM.getString(SAVED_PASSW_TESTM, "");

        // Shown on each call, which here means each time onCreate runs.
        Toast.makeText(getApplicationContext(),"Настройки загружены",
                Toast.LENGTH_SHORT).show();
    }

    //диалоги
    protected Dialog onCreateDialog(int id) {
        // Under the managed-dialog API this runs once per id and the created dialog is reused, so
        // the list in DIALOG_RASRRAB keeps its checks between showings; an unknown id gives an
        // empty dialog.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        switch (id) {

            case DIALOG_REGISTR:
                adb.setTitle(R.string.title7);
                adb.setIcon(R.drawable.ic_allert_first);
                adb.setMessage(R.string.text_mes7);
                // Both buttons share myClickListener7; only the positive one opens the login
                // screen.
                adb.setPositiveButton(R.string.yes, myClickListener7);
                adb.setNeutralButton(R.string.no, myClickListener7);
                break;

            //выбор того, на какие условия справлять оповещение на смартфон при срабатывании
            case DIALOG_RASRRAB:
                // заголовок
                adb.setTitle(R.string.rasresh);
                adb.setIcon(R.drawable.ic_alert_second);
                // список пунктов
                adb.setMultiChoiceItems(channels, rasr_channels, myItemsMultiClickListener);
                // кнопки positive / neutral
                adb.setPositiveButton(R.string.peredat, myBtnClickListener);
                adb.setNeutralButton(R.string.cancel, myBtnClickListener);
                break;

            case DIALOG_ABOUT:
                // заголовок
                adb.setTitle(R.string.name_program);
                adb.setMessage(R.string.text_about);
                // иконка
                adb.setIcon(R.drawable.ic_alert_info);
                // кнопка neutral button
                adb.setNeutralButton(R.string.okey, myClickListener2);
                break;
        }
        // создаем диалог
        return adb.create();
    }

    // Обработчик нажатий на кнопки диалога Выбор отслеживаемых событий
    DialogInterface.OnMultiChoiceClickListener myItemsMultiClickListener = new DialogInterface.OnMultiChoiceClickListener() {
        // Deliberately empty: the dialog's list records the checks itself, and the positive button
        // reads them from there.
        @Override
        public void onClick(DialogInterface dialog, int which,
                            boolean isChecked) {
        }
    };
    // Обработчик нажатий на кнопки диалога Выбор отслеживаемых событий
    DialogInterface.OnClickListener myBtnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // кнопка
                case Dialog.BUTTON_POSITIVE:
                    // The sparse array has one entry for each list position whose check the list
                    // has recorded; the loop copies the entry values in order into rasr_channels.
                    SparseBooleanArray sbArray = ((AlertDialog) dialog).getListView()
                            .getCheckedItemPositions();
                    for (int i = 0; i < sbArray.size(); i++) {
                        int key = sbArray.keyAt(i);
                        rasr_channels[i] = sbArray.get(key);
                    }
                    // Code 8 sends both choices to the service as booleans; the neutral button
                    // sends nothing and leaves rasr_channels as it was.
                    flag_clickonoff=8;
                    intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
                    intentvs.putExtra("Flag_click", flag_clickonoff);
                    intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
                    intentvs.putExtra("Otv0N", rasr_channels[0]);
                    intentvs.putExtra("Otv2N", rasr_channels[1]);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
                    else startService(intentvs);

                    break;
                // кнопка
                case Dialog.BUTTON_NEUTRAL:
                    break;
            }
        }
    };//myBtnClickListener 1
    /**
     * The about dialog's button has nothing to do beyond closing the dialog, which the builder
     * does by itself.
     */
    DialogInterface.OnClickListener myClickListener2 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    DialogInterface.OnClickListener myClickListener7 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    // Sends the same extras as the floating button, so LoginActivity opens the
                    // same way from either place.
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.putExtra("Flag_zap_serviceL", flag_zap_service);
                    intent.putExtra("Rasr_mus_nonetL", ras_mus_nonet);
                    intent.putExtra("Type_DeviceL", type_dev);
                    intent.putExtra("Login_VerhL", logVerh);
                    intent.putExtra("Passw_VerhL", passVerh);
                    intent.putExtra("Login_TestL", logTest);
                    intent.putExtra("Passw_TestL", passTest);
                    startActivityForResult(intent, REQUEST_CODE_LOGIN);
                    // метод переход на форму авторизации
                    break;

                case Dialog.BUTTON_NEUTRAL:
                    //нет
                    break;
            }
        }//обработчик 7 диалога
    };//myClickListener7






    @Override
    //Получение пришедших данных
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled activity may return null data, so extras are read only on RESULT_OK; any
        // other result shows a short toast and changes nothing.
        if (resultCode == RESULT_OK) { // результат пришел успешный

            switch (requestCode) {

                case REQUEST_CODE_LOGIN:
                    // Missing numeric extras become 0, so a reply without them turns control off
                    // and marks the user as not logged in.
                    flag_zap_service=data.getIntExtra("Flag_zap_servR",0);
                    type_dev=data.getIntExtra("Type_DevR",0);
                    logVerh=data.getStringExtra("Login_VerhR");
                    passVerh=data.getStringExtra("Passw_VerhR");
                    logTest=data.getStringExtra("Login_TestR");
                    passTest=data.getStringExtra("Passw_TestR");
                    flag_vyhod_account=data.getIntExtra("Flag_vyhod_accountR",0);

                    writeLogin(type_dev, logVerh, logTest);

                    // Only the control flag is saved here; type_dev and the logins are not written
                    // to SdsSett in this class, so loadSettings will not see these new values.
                    if (flag_zap_service==1) {
                        sPrefM = getSharedPreferences("SdsSett", MODE_PRIVATE);
                        SharedPreferences.Editor sharedPrefEd = sPrefM.edit();
                        sharedPrefEd.putInt(SAVED_ZAPSERVICE, flag_zap_service);
                        sharedPrefEd.commit();

                        toggleZapServ.setChecked(true);
                        }//flag_zap_service
                    else {
                        toggleZapServ.setChecked(false);

                        // With control off the sound state goes back to on (1), matching what
                        // metStopService does.
                        flag_zvuk=1;
                        menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_zvukon));

                        // The toast appears only when LoginActivity reports that the user logged
                        // out.
                        if(flag_vyhod_account==1) {
                            Toast.makeText(this, "Вы вышли из аккаунта и процесс управления остановлен",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;//LOGIN
                case REQUEST_CODE_NASTR:
                    // Missing extras give 1 for ras_mus_nonet (unlike the 0 default in
                    // loadSettings) and 0 for the control flag; neither value is saved to
                    // preferences here.
                    ras_mus_nonet=data.getIntExtra("Ras_mus_nonetR",1);
                    // Only the switch-off case is acted on; a returned 1 leaves the toggle and
                    // sound icon as they were.
                    flag_zap_service=data.getIntExtra("Flag_zap_servNs",0);


                    if (flag_zap_service==0) {
                        toggleZapServ.setChecked(false);

                        flag_zvuk=1;
                        menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_zvukon));
                    }
                    break;

            }
        } else { // результат не пришел, значит произошла ошибка
            Toast.makeText(this, "...",
                    Toast.LENGTH_SHORT).show();

        }
    }//onActivityResult

    //Метод Запуска службы
    public void  metStartService(){
        // Needs only a login (type_dev 1 or more), not a running service, since this is what
        // starts it.
        if (type_dev>=1) {
            flag_clickonoff=17;
            intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentvs.putExtra("Flag_click", flag_clickonoff);
            intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
            intentvs.putExtra("TypeDevN", type_dev);

            // Type 2 or 3 also sends the second login pair, while the first pair is always sent;
            // for type 3 both pairs go out with code 17.
            if (type_dev>=2) {
                intentvs.putExtra("LogTestN", logTest);
                intentvs.putExtra("PassTestN", passTest);

            }
            intentvs.putExtra("LogVerhN", logVerh);
            intentvs.putExtra("PassVerhN", passVerh);

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
            else startService(intentvs);

            // commit writes synchronously, so the flag is already stored when the toast appears.
            flag_zap_service=1;
            sPrefM = getSharedPreferences("SdsSett", MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefEd = sPrefM.edit();
            sharedPrefEd.putInt(SAVED_ZAPSERVICE, flag_zap_service); //сохранение значений
            sharedPrefEd.commit();

            toggleZapServ.setChecked(true);
            Toast.makeText(this, "Процесс управления запущен",
                    Toast.LENGTH_SHORT).show();
        } else Toast.makeText(this, "Для запуска управления сначала авторизуйтесь / зарегистрируйтесь",
                Toast.LENGTH_SHORT).show();
    }
    //Метод Останова службы
    public void metStopService(){
        // Stops the service, saves control as off, resets the sound state to on and clears the
        // app's notifications; without a running service it only shows a toast.
        if(flag_zap_service==1) {

            intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
            stopService(intentvs);

            flag_zap_service=0;
            sPrefM = getSharedPreferences("SdsSett", MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefEd = sPrefM.edit();
            sharedPrefEd.putInt(SAVED_ZAPSERVICE, flag_zap_service); //сохранение значений
            sharedPrefEd.commit();

            toggleZapServ.setChecked(false);
            flag_zvuk=1;
            menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_zvukon));

            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification this app has posted, not only those of the service.
            notificationManager.cancelAll();
            Toast.makeText(this, "Процесс управления остановлен",
                    Toast.LENGTH_SHORT).show();
        } else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                Toast.LENGTH_SHORT).show();
    }
    //Метод вкл./откл. зв. оповещения
    public void metZvukOnOff(){
        // Flips flag_zvuk locally, swaps the icon and sends code 10 with the new value; for
        // example, 1 becomes 0 and the service receives 0.
        if(flag_zap_service==1) {
            intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
            flag_clickonoff=10;


            if(flag_zvuk==1) {
                flag_zvuk=0;
                menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_zvukonoff));
                Toast.makeText(getApplicationContext(),"Звуковое и визуальное оповещение " +
                                "выключено"
                        , Toast.LENGTH_SHORT).show();
            }
            else {
                flag_zvuk=1;
                menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_zvukon));
                Toast.makeText(getApplicationContext(),"Звуковое и визуальное оповещение " +
                                "включено"
                        , Toast.LENGTH_SHORT).show();
            }
            intentvs.putExtra("Flag_click", flag_clickonoff);
            intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
            intentvs.putExtra("Flag_zvukN", flag_zvuk);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
            else startService(intentvs);
        } else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                Toast.LENGTH_SHORT).show();
    }//конец метода вкл./откл. зв. оповещения



    //Включение освещения
    public void onClickOnLight(View view) {
        // Light on and light off share code 1 and differ only in LightN, "1" or "0".
        if(flag_zap_service==1 && type_dev>=1) {
            Light="1";
            flag_clickonoff=1;
            intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentvs.putExtra("Flag_click", flag_clickonoff);
            intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
            intentvs.putExtra("LightN", Light);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
            else startService(intentvs);
        }
        else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                Toast.LENGTH_SHORT).show();
    }
    //Выключение освещения
    public void onClickOffLight(View view) {
        if(flag_zap_service==1 && type_dev>=1) {
            Light="0";
            flag_clickonoff=1;
            intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentvs.putExtra("Flag_click", flag_clickonoff);
            intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
            intentvs.putExtra("LightN", Light);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
            else startService(intentvs);
        }
        else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                Toast.LENGTH_SHORT).show();
    }
    //Включение выхода Dout1
    public void onClickOnMod1(View view) {
        // Output 1 uses code 3, output 2 uses code 4 and the siren uses code 2; each on/off pair
        // differs only in the "1" or "0" value it sends.
        if(flag_zap_service==1 && type_dev>=1) {
            Dout1="1";
            flag_clickonoff=3;
            intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentvs.putExtra("Flag_click", flag_clickonoff);
            intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
            intentvs.putExtra("Dout1N", Dout1);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
            else startService(intentvs);
        }
        else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                Toast.LENGTH_SHORT).show();
    }
    //Выключение выхода Dout1
    public void onClickOffMod1(View view) {
        if(flag_zap_service==1 && type_dev>=1) {
            Dout1="0";
            flag_clickonoff=3;
            intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentvs.putExtra("Flag_click", flag_clickonoff);
            intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
            intentvs.putExtra("Dout1N", Dout1);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
            else startService(intentvs);
        }
        else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                Toast.LENGTH_SHORT).show();
    }
    //Включение выхода Dout2
    public void onClickOnMod2(View view) {
        // Same as output 1 but with code 4 and the Dout2N extra.
        if(flag_zap_service==1 && type_dev>=1) {
            Dout2="1";
            flag_clickonoff=4;
            intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentvs.putExtra("Flag_click", flag_clickonoff);
            intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
            intentvs.putExtra("Dout2N", Dout2);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
            else startService(intentvs);
        }
        else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                Toast.LENGTH_SHORT).show();
    }
    //Выключение выхода Dout2
    public void onClickOffMod2(View view) {
        if(flag_zap_service==1 && type_dev>=1) {
            Dout2="0";
            flag_clickonoff=4;
            intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentvs.putExtra("Flag_click", flag_clickonoff);
            intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
            intentvs.putExtra("Dout2N", Dout2);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
            else startService(intentvs);
        }
        else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                Toast.LENGTH_SHORT).show();
    }
    //Включение сирены
    public void onClickOnModSir(View view) {
        // The siren commands send "1" or "0" under DoutSirN with code 2.
        if(flag_zap_service==1 && type_dev>=1) {
            DoutSir="1";
            flag_clickonoff=2;
            intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentvs.putExtra("Flag_click", flag_clickonoff);
            intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
            intentvs.putExtra("DoutSirN", DoutSir);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
            else startService(intentvs);
        }
        else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                Toast.LENGTH_SHORT).show();
    }
    //Выключение сирены
    public void onClickOffModSir(View view) {
        if(flag_zap_service==1 && type_dev>=1) {
            DoutSir="0";
            flag_clickonoff=2;
            intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentvs.putExtra("Flag_click", flag_clickonoff);
            intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
            intentvs.putExtra("DoutSirN", DoutSir);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
            else startService(intentvs);
        }
        else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks the text before the control gate, so the field is rewritten even when the command is
     * then refused: empty becomes "0", and any number over 255 becomes "255", as "300" does.
     */
    public void onClickSendDA1(View view)
    {
        String Snach="";
        Snach=editOutDA1.getText().toString();

        if(Snach.equals("")) {
            Snach="0";
            editOutDA1.setText("0");
        }

        else {
            int i=Integer.parseInt(Snach);
            if (i>255) {
                Snach = "255";
                editOutDA1.setText("255");
            }
        }

        // Code 5 sends the checked value for the first analog output as the string Dac1N.
        if(flag_zap_service==1 && type_dev>=1) {
            flag_clickonoff=5;
            intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentvs.putExtra("Flag_click", flag_clickonoff);
            intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
            intentvs.putExtra("Dac1N", Snach);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
            else startService(intentvs);
        }
        else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as onClickSendDA1 but reads the second field and sends code 6 with Dac2N.
     */
    public void onClickSendDA2(View view)
    {
        String Snach="";
        Snach=editOutDA2.getText().toString();

        if(Snach.equals("")) {
            Snach="0";
            editOutDA2.setText("0");
        }

        else {
            int i=Integer.parseInt(Snach);
            if (i>255) {
                Snach = "255";
                editOutDA2.setText("255");
            }
        }

        if(flag_zap_service==1 && type_dev>=1) {
            flag_clickonoff=6;
            intentvs=new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentvs.putExtra("Flag_click", flag_clickonoff);
            intentvs.putExtra("Ras_mus_nonetN", ras_mus_nonet);
            intentvs.putExtra("Dac2N", Snach);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(intentvs);
            else startService(intentvs);
        }
        else Toast.makeText(this, "Функция доступна только при включенном управлении под своим аккаунтом",
                Toast.LENGTH_SHORT).show();
    }

}//MainActivity
