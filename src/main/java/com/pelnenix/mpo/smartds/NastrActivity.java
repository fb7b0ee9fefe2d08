/*
 * A settings screen for a personal device, with three jobs. It keeps one checkbox value in the
 * "SdsSett" preferences. It sends output-assignment commands to ServiceSmartDS through intents and
 * redraws the output toggle whenever a BROADCAST_ACTION_NS broadcast arrives. It also opens a
 * Bluetooth RFCOMM link to the device address typed in and exchanges text lines ending in "\r\n"
 * whose first three characters name the command. Control on that link runs onClickSochlenBluet,
 * then a dialog, then onConBLT1 and BluetoothThread, then hcon, then onConBLT2 and
 * ConnectedThread, with replies going to h. The noConBluetooth flag, shared by every thread,
 * records whether the link is open (0) or not (1).
 */
package com.pelnenix.mpo.smartds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class NastrActivity extends AppCompatActivity {

    /**
     * Hidden until the device answers the login line with an "SXX" reply, and hidden again
     * whenever the link is torn down.
     */
    LinearLayout linLayoutIzmPassw;
    EditText editAdressDevNastr;
    EditText editLoginNastr;
    EditText editPassNastr;
    CheckBox checkOtsIntern;
    EditText editNameNet1;
    EditText editPassNet1;
    EditText editNameNet2;
    EditText editPassNet2;
    EditText editLoginOld;
    EditText editPassOld;
    EditText editLoginNew;
    EditText editPassNew;
    EditText editLoginNewPod;
    EditText editPassNewPod;
    ToggleButton toggleNaznMUpr0;
    Intent intent;
    ProgressBar progrBarCon;

    /**
     * Rebuilt for each command sent to ServiceSmartDS; the same intent also serves stopService.
     */
    Intent intentNs;
    SharedPreferences sPref;
    /**
     * Keys inside the "SdsSett" preferences: the first is written by saveSettings, and the second
     * is read by loadSettings and reset to 0 by stopServiceNs.
     */
    final String SAVED_RAZMUSSV = "saved_razm";
    final String SAVED_ZAPSERVNS = "saved_zapserv";

    public BluetoothThread mBluetoothThread;
    public ConnectedThread mConnectedThread;
    public DelayThread mDelayThread;
    /**
     * Holds text read from the socket until a "\n" completes a line. ConnectedThread appends to it
     * and removes each finished line.
     */
    public StringBuffer sbb = new StringBuffer();

    /**
     * All three handlers are created lazily on the main thread. hcon and h are set back to null on
     * disconnect, so the next connection builds fresh ones.
     */
    public Handler hcon = null;
    public Handler h = null;
    public Handler hdelay = null;

    /**
     * These codes select the branch in the handlers. ConnectedThread declares its own fields with
     * the same values 1 and 2, and posts those to h.
     */
    final int RECEIVE_MESSAGE = 1;        // Status  for Handler
    final int STATUS_ERROR_SEND = 2;
    final int STATUS_CONNECT_OK = 10;
    final int STATUS_BLUET_OFF = 11;
    final int STATUS_CONNECT_NOT = 12;
    /**
     * 1 means no open link and 0 means connected. BluetoothThread sets it; razSochlen and the
     * delay handler put it back to 1 after closing the socket.
     */
    public int noConBluetooth = 1;
    public BluetoothAdapter bluetooth = BluetoothAdapter
            .getDefaultAdapter();
    public UUID uuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    public BluetoothSocket clientSocket;
    public WifiManager wifi;

    /**
     * 1 when the checkbox is checked and 0 otherwise. It goes to the service as "Ras_mussvNs" and
     * back to the caller as "Ras_mus_nonetR".
     */
    int ras_mus_nonetNs = 1;
    /**
     * Treated as "service running" when it is 1, and gates every service command. Any broadcast
     * sets it to 1, and stopServiceNs sets it to 0.
     */
    int flag_zap_serviceNs = 0;
    /**
     * Sent as "Flag_click": 9 with the three output-assignment commands, 20 with the back-press
     * update.
     */
    byte flag_clickonoffNs = 20;
    /**
     * Assignment sent to the service: "2", "1" or "0", one value per button handler.
     */
    private String DoutSirNs = "0";

    public static final String BROADCAST_ACTION_NS = "com.example.mpo.smartds.nastr";
    BroadcastReceiver brNs;
    /**
     * Drives the toggle: "2" gives orange and checked, "1" gives green and checked, any other
     * value gives grey and unchecked.
     */
    private String prin_nazn_modupr0 = "2";
    private String fizAdresPLK = "";
    private String ekrLoginNastr = "";
    private String ekrPassNastr = "";

    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    final int DIALOG_OFF_WIFISERV = 20;
    final int DIALOG_CONNECT_BLT = 21;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nastr);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        intent = new Intent();
        // Read from the launching intent and compared with equals just below, so the caller is
        // expected to supply "Sost_MUpr0".
        prin_nazn_modupr0 =getIntent().getStringExtra("Sost_MUpr0");


        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);


        checkOtsIntern = findViewById(R.id.checkOtsIntern);
        toggleNaznMUpr0 = findViewById(R.id.toggleNaznMUpr0);

        linLayoutIzmPassw = findViewById(R.id.linLayoutIzmPassw);
        editAdressDevNastr = findViewById(R.id.editAdressDevNastr);
        editLoginNastr = findViewById(R.id.editLoginNastr);
        editPassNastr = findViewById(R.id.editPassNastr);
        editNameNet1 = findViewById(R.id.editNameNet1);
        editPassNet1 = findViewById(R.id.editPassNet1);
        editNameNet2 = findViewById(R.id.editNameNet2);
        editPassNet2 = findViewById(R.id.editPassNet2);
        editLoginOld = findViewById(R.id.editLoginOld);
        editPassOld = findViewById(R.id.editPassOld);
        editLoginNew = findViewById(R.id.editLoginNew);
        editPassNew = findViewById(R.id.editPassNew);
        editLoginNewPod = findViewById(R.id.editLoginNewPod);
        editPassNewPod = findViewById(R.id.editPassNewPod);
        progrBarCon = findViewById(R.id.progrBarCon);

        // The same three-way mapping is repeated in the broadcast receiver. Keep the two in step
        // when changing colours or labels.
        if(prin_nazn_modupr0.equals("2"))  { toggleNaznMUpr0.setChecked(true); toggleNaznMUpr0.setBackgroundResource(R.drawable.shape_orange); toggleNaznMUpr0.setText("Сирена");}
        else {
            if(prin_nazn_modupr0.equals("1")) { toggleNaznMUpr0.setChecked(true); toggleNaznMUpr0.setBackgroundResource(R.drawable.shape_green); toggleNaznMUpr0.setText("Д вых - |");}
            else { toggleNaznMUpr0.setChecked(false); toggleNaznMUpr0.setBackgroundResource(R.drawable.shape_grey); toggleNaznMUpr0.setText("Д вых - 0");}
        }


        //Начинаем слушать бродкаст - состояние прибора
        brNs = new BroadcastReceiver() {
                    // Every broadcast marks the service as running and redraws the toggle from
                    // "NaznMUpr0B". The toast differs only for "2"; values "1" and others share
                    // the same message.
                    public void onReceive(Context context, Intent intent) {
                        flag_zap_serviceNs = 1;
                        prin_nazn_modupr0 = intent.getStringExtra("NaznMUpr0B");
                        if(prin_nazn_modupr0.equals("2"))  {
                            toggleNaznMUpr0.setChecked(true); toggleNaznMUpr0.setBackgroundResource(R.drawable.shape_orange); toggleNaznMUpr0.setText("Сирена");
                            Toast.makeText(getApplicationContext(), "Мод. упр.0 назначен для включения сирены", Toast.LENGTH_SHORT).show();  }
                        else {
                            if(prin_nazn_modupr0.equals("1")) {
                                toggleNaznMUpr0.setChecked(true); toggleNaznMUpr0.setBackgroundResource(R.drawable.shape_green); toggleNaznMUpr0.setText("Д вых - |");
                                Toast.makeText(getApplicationContext(), "Внешняя сирена отключена", Toast.LENGTH_SHORT).show();  }
                            else { toggleNaznMUpr0.setChecked(false); toggleNaznMUpr0.setBackgroundResource(R.drawable.shape_grey); toggleNaznMUpr0.setText("Д вых - 0");
                                Toast.makeText(getApplicationContext(), "Внешняя сирена отключена", Toast.LENGTH_SHORT).show();  }
                        }
                    }
        };
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION_NS);
        // регистрируем (включаем) BroadcastReceiver
        registerReceiver(brNs, intFilt);

        // Must run after the views are looked up, because it sets checkOtsIntern.
        loadSettings();

    } //onCreate

// Организация хэндлеров

    public void conBlHandler() {
        // Built on the thread that calls conBlHandler, which is the UI thread via onConBLT1. That
        // is why handleMessage can hide the progress bar that onConBLT1 showed.
        hcon = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {

                    case STATUS_BLUET_OFF:
                        progrBarCon.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Включите bluetooth", Toast.LENGTH_SHORT).show();
                        break;
                    case STATUS_CONNECT_NOT:
                        progrBarCon.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Персональное устройство не отвечает. Переведите его в режим общения по bluetooth. Проверьте адресс устройства в настройках", Toast.LENGTH_SHORT).show();
                        break;
                    case STATUS_CONNECT_OK:
                        progrBarCon.setVisibility(View.GONE);
                        // BluetoothThread sets noConBluetooth to 0 before posting
                        // STATUS_CONNECT_OK, so onConBLT2 passes its check.
                        onConBLT2();
                        break;
                }
            }
        };
    }


    public void blHandler() {
        // Receives each complete line from ConnectedThread, and STATUS_ERROR_SEND from a failed
        // write.
        h = new Handler() {
            public void handleMessage(android.os.Message msg) {
                int comand_receive = -1;
                switch (msg.what) {
                    case STATUS_ERROR_SEND:
                        Toast.makeText(getApplicationContext(), "Соединение не установлено, поэтому передача данных не возможна", Toast.LENGTH_SHORT).show();
                        break;
                    case RECEIVE_MESSAGE:               // если приняли какие-то данные
                        String strientem = (String) msg.obj;
                        // Lines shorter than three characters are dropped. The first three
                        // characters are mapped to an internal code and then acted on; for example
                        // "Wrong Passw..." gives "Wro", then code 1, then an 11-character match.
                        if (strientem.length() > 2) {
                            String comanda = strientem.substring(0, 3);
                            switch (comanda) {
                                // принят запрос на открытие настроек
                                case "SXX": comand_receive = 0; break;
                                // замена логина и пароля выполнена успешно
                                case "S00": comand_receive = 4; break;
                                // изменение параметров Wi-Fi 1-й сети выполнено успешно
                                case "S11": comand_receive = 2; break;
                                // изменение параметров Wi-Fi 2-й сети выполнено успешно
                                case "S22": comand_receive = 3; break;
                                // получен сигнал завершения сеанса изменения настроек снаружи
                                case "RRW": comand_receive = 5; break;
                                // получен сигнал Wrong
                                case "Wro": comand_receive = 1; break;
                                // получен сигнал: Wi-Fi соединение выполнено успешно
                                case "WiF": comand_receive = 6; break;
                                default: comand_receive = -1; break;
                            }

                            switch (comand_receive) {
                                case 0:
                                    linLayoutIzmPassw.setVisibility(View.VISIBLE);
                                    Toast.makeText(getApplicationContext(), "Доступ к настройкам персонального устройства открыт", Toast.LENGTH_SHORT).show();
                                    break;
                                case 1: //"Wrong"
                                    // Only lines of at least 11 characters that start with "Wrong
                                    // Login" or "Wrong Passw" show a toast; any other "Wro" line
                                    // is silently ignored.
                                    if(strientem.length() > 10) {
                                        switch (strientem.substring(0, 11)) {
                                            case "Wrong Login":
                                                Toast.makeText(getApplicationContext(), "Неверный логин или пароль. Доступ к настройкам персонального устройства закрыт", Toast.LENGTH_SHORT).show();
                                                break;
                                            case "Wrong Passw":
                                                Toast.makeText(getApplicationContext(), "Неверный логин или пароль. Доступ к настройкам персонального устройства закрыт.", Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                    }
                                    break;
                                case 2:
                                    Toast.makeText(getApplicationContext(), "Изменение параметров Wi-Fi1 произведено успешно", Toast.LENGTH_SHORT).show();
                                    break;
                                case 3:
                                    Toast.makeText(getApplicationContext(), "Изменение параметров Wi-Fi2 произведено успешно", Toast.LENGTH_SHORT).show();
                                    break;
                                case 4:
                                    Toast.makeText(getApplicationContext(), "Замена логина и пароля произведена успешно", Toast.LENGTH_SHORT).show();
                                    break;
                                // A line starting "RRW" from the device ends the session on this
                                // side as well.
                                case 5:
                                    // разрываем соединение по bluetooth
                                    Toast.makeText(getApplicationContext(), "Сеанс изменения настроек персонального устройства закончен", Toast.LENGTH_SHORT).show();
                                    razSochlen();
                                    break;
                                case 6:
                                    // The "WiF" prefix only produces a toast when the first 13
                                    // characters are exactly "WiFiconnected".
                                    if(strientem.length() > 12) {
                                        if(strientem.substring(0,13).equals("WiFiconnected"))
                                        Toast.makeText(getApplicationContext(), "Персональное устройство с сетью Wi-Fi сочленилось успешно", Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }
        };
    }

    public void delayHandler() {
        // Runs after DelayThread's 200 ms pause and repeats razSochlen's teardown without its
        // connected check. After this, noConBluetooth is 1, so the next back press takes the
        // finishing branch.
        hdelay = new Handler() {
            public void handleMessage(android.os.Message msg) {
                hcon = null;
                h = null;
                mBluetoothThread = null;
                mConnectedThread = null;
                try {
                    // noConBluetooth and the panel are only reset if close succeeds, because both
                    // lines sit after it inside the try.
                    clientSocket.close();
                    noConBluetooth = 1;
                    linLayoutIzmPassw.setVisibility(View.GONE);
                } catch (IOException e) {

                }
            }
        };
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nastr, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The save menu item only stores the checkbox; nothing is sent to the device or the
        // service.
        if (id == R.id.action_savesettings) {
            saveSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Writes only SAVED_RAZMUSSV. commit writes synchronously before the toast is shown.
     */
    void saveSettings() {
        // Опррыделяем переключатель
       if(checkOtsIntern.isChecked())  ras_mus_nonetNs = 1;
       else ras_mus_nonetNs = 0;

        sPref = getSharedPreferences("SdsSett", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(SAVED_RAZMUSSV, ras_mus_nonetNs);
        ed.commit();
        Toast.makeText(getApplicationContext(), "Настройки сохранены", Toast.LENGTH_SHORT).show();
    }


    /**
     * Both keys default to 0 when absent, so on a first run the checkbox is unchecked and service
     * commands are refused until a broadcast arrives.
     */
    void loadSettings() {
        sPref = getSharedPreferences("SdsSett", MODE_PRIVATE);
        ras_mus_nonetNs = sPref.getInt(SAVED_RAZMUSSV, 0);
        flag_zap_serviceNs = sPref.getInt(SAVED_ZAPSERVNS, 0);
        Toast.makeText(getApplicationContext(), "Настройки загружены", Toast.LENGTH_SHORT).show();

        // Переключатели
        if(ras_mus_nonetNs == 1) checkOtsIntern.setChecked(true);
        else checkOtsIntern.setChecked(false);
    }

    @Override
    protected  Dialog onCreateDialog(int id){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id){
            case DIALOG_OFF_WIFISERV:
                builder.setTitle(R.string.title5);
                builder.setIcon(R.drawable.ic_alert_error2);
                builder.setMessage(R.string.text_offwifiserv);
                builder.setPositiveButton(R.string.prodolzh, myClickListener20);
                builder.setNeutralButton(R.string.cancel, myClickListener20);
                break;
            case DIALOG_CONNECT_BLT:
                builder.setTitle(R.string.title21);
                builder.setIcon(R.drawable.ic_alert_second);
                builder.setMessage(R.string.text_connect_blt);
                builder.setPositiveButton(R.string.prodolzh, myClickListener21);
                builder.setNeutralButton(R.string.cancel, myClickListener21);
                break;
        }
        return builder.create();
    }

    /**
     * Used when the service is marked running or Wi-Fi is on. The service is stopped and its flag
     * stored as 0 first, then Wi-Fi is switched off, and only then does the Bluetooth connection
     * start.
     */
    DialogInterface.OnClickListener myClickListener20 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case Dialog.BUTTON_POSITIVE:
                    stopServiceNs();
                    wifi.setWifiEnabled(false);
                    onConBLT1();
                    break;
            }
        }
    };
    /**
     * Used when neither the service flag nor Wi-Fi is set, so it goes straight to connecting.
     */
    DialogInterface.OnClickListener myClickListener21 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case Dialog.BUTTON_POSITIVE:
                    onConBLT1();
                    break;
            }
        }
    };

    /**
     * The three assignment handlers differ only in DoutSirNs ("2", "1", "0"). The toggle is not
     * changed here; it is redrawn when a broadcast arrives.
     */
    public void onClickNaznSirMod0 (View v){
        if(flag_zap_serviceNs == 1) {
            DoutSirNs = "2";
            flag_clickonoffNs = 9;
            intentNs = new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentNs.putExtra("Flag_click", flag_clickonoffNs);
            intentNs.putExtra("Ras_mussvNs", ras_mus_nonetNs);
            intentNs.putExtra("DoutSirNs", DoutSirNs);
            // From API 26 on, the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intentNs);
            } else {
                startService(intentNs);
            }
        }
        else Toast.makeText(this, "Для выполнения данной команды запустите сначала процесс управления устройством", Toast.LENGTH_SHORT).show();
    }
    public void onClickNaznOnMod0 (View v){
        if(flag_zap_serviceNs == 1) {
        DoutSirNs = "1";
        flag_clickonoffNs = 9;
        intentNs = new Intent(getApplicationContext(), ServiceSmartDS.class);
        intentNs.putExtra("Flag_click", flag_clickonoffNs);
        intentNs.putExtra("Ras_mussvNs", ras_mus_nonetNs);
        intentNs.putExtra("DoutSirNs", DoutSirNs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intentNs);
        } else {
            startService(intentNs);
        }
       } else
            Toast.makeText(this, "Для выполнения данной команды запустите сначала процесс управления устройством", Toast.LENGTH_SHORT).show();
    }
    public void onClickNaznOffMod0 (View v){
        if(flag_zap_serviceNs == 1) {
            DoutSirNs = "0";
            flag_clickonoffNs = 9;
            intentNs = new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentNs.putExtra("Flag_click", flag_clickonoffNs);
            intentNs.putExtra("Ras_mussvNs", ras_mus_nonetNs);
            intentNs.putExtra("DoutSirNs", DoutSirNs);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intentNs);
            } else {
                startService(intentNs);
            }
        } else
            Toast.makeText(this, "Для выполнения данной команды запустите сначала процесс управления устройством", Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing while a link is open. It creates the handlers on the UI thread before the
     * worker thread can post to hcon, and shows the progress bar that hcon hides.
     */
    public void onConBLT1() {
        if(noConBluetooth == 1) {
            mBluetoothThread = null;
            if(hcon == null) conBlHandler();
            if(h == null) blHandler();
            progrBarCon.setVisibility(View.VISIBLE);
            mBluetoothThread = new BluetoothThread();
            mBluetoothThread.start();
        }
    }

    /**
     * Starts the reader on the connected socket, then sends the login line. For example, login
     * "user1" and password "pass12" give "SXXuser1#pass12\r\n". A reply starting "SXX" opens the
     * settings panel.
     */
    public void onConBLT2() {
        mConnectedThread = null;
        if(noConBluetooth == 0 && mConnectedThread == null) {
            mConnectedThread = new ConnectedThread(clientSocket);
            mConnectedThread.start();
            // Вошли в режим изменения настроечных параметров персонального устройства
            // отправляем на проверку логин и пароль
            String toSend = "SXX" + ekrLoginNastr + "#" + ekrPassNastr + "\r\n";
            mConnectedThread.write(toSend);
        }
    }

    /**
     * Every outgoing command goes through here, so nothing is written unless noConBluetooth is 0.
     */
    public void writeB(String str) {
       if(noConBluetooth == 0) mConnectedThread.write(str);
       else Toast.makeText(getApplicationContext(), "Соединение не установлено, поэтому передача данных не возможна", Toast.LENGTH_SHORT).show();
    }

    /**
     * Requires all three fields non-empty, a login of 3–20 characters, a password of 6–20
     * characters, and an address of exactly 17 characters in the XX:XX:XX:XX:XX:XX form. The
     * dialog offering to stop the service and Wi-Fi appears when either is active; otherwise the
     * plain connect dialog appears.
     */
    public void onClickSochlenBluet(View v) {
        // читаем значения в полях
        fizAdresPLK = editAdressDevNastr.getText().toString();
        int lengtFpl = fizAdresPLK.length();
        ekrLoginNastr = editLoginNastr.getText().toString();
        int lengtLog = ekrLoginNastr.length();
        ekrPassNastr = editPassNastr.getText().toString();
        int lengtPas = ekrPassNastr.length();
        // проверяем поля на корректность заполнения
        if(lengtFpl > 0 && lengtLog > 0 && lengtPas > 0) {
            if(lengtLog > 2 && lengtLog < 21 && lengtPas > 5 && lengtPas < 21 && lengtFpl == 17) {
               if (isPravilnFormat(fizAdresPLK)) {
                   if(flag_zap_serviceNs == 1 || wifi.isWifiEnabled() ) {
                       // выводим диалог разрыва Wi-Fi соединения
                       showDialog(DIALOG_OFF_WIFISERV);
                   }
                   else {
                       // выводим диалог сочленения по Blutooze
                       showDialog(DIALOG_CONNECT_BLT);
                   }
               }
                else Toast.makeText(getApplicationContext(), "Неправильный формат адреса устройства", Toast.LENGTH_SHORT).show();
            }
            else Toast.makeText(getApplicationContext(), "В полях \"Логин\", \"Пароль\" или \"Адресс устройства\" некорректная информация", Toast.LENGTH_SHORT).show();
        }
        else Toast.makeText(getApplicationContext(), "Заполните необходимые текстовые поля", Toast.LENGTH_SHORT).show();

    }

    // Проверка адреса вида XX:XX:XX:XX:XX:XX (цифры и заглавные A-F)
    private boolean isPravilnFormat(String izmenEkr) {
        // The address is split on ":" into exactly six parts, each exactly two characters with
        // codes 48–57 or 65–70 ('0'–'9', 'A'–'F'). The first bad part returns false; for example
        // "AB:CD:EF:01:23:45" passes, while "ab:cd:ef:01:23:45" fails on the first part.
        boolean flag0 = false;

        String[] subStr = izmenEkr.split(":");
        if (subStr.length == 6) {
            for (int i = 0; i < subStr.length; i++) {
                int lenElema = subStr[i].length();
                if (lenElema >= 2) {
                    if (lenElema == 2) {
                        char[] charas = subStr[i].toCharArray();
                        if ((charas[0] > 47 && charas[0] < 58) || (charas[0] > 64 && charas[0] < 71)) flag0 = true;
                        else flag0 = false;
                        if (flag0 == true) {
                            if ((charas[1] > 47 && charas[1] < 58) || (charas[1] > 64 && charas[1] < 71)) flag0 = true;
                            else flag0 = false;
                        } else flag0 = false;
                    } else flag0 = false;
                } else flag0 = false;

                if (flag0 == false) return false;
            }
            return true;
        }
        else flag0 = false;
        return flag0;
    }

    /**
     * Also stores 0 under SAVED_ZAPSERVNS, so a later loadSettings does not treat the service as
     * running.
     */
    public void stopServiceNs() {
        intentNs = new Intent(getApplicationContext(), ServiceSmartDS.class);
        stopService(intentNs);
        flag_zap_serviceNs = 0;
        sPref = getSharedPreferences("SdsSett", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(SAVED_ZAPSERVNS, flag_zap_serviceNs);
        ed.commit();
    }

    /**
     * Asks the device to end the session. If it answers with an "RRW" line, h calls razSochlen.
     */
    public void onClickPerehOsnRezh(View v){
        writeB("RRW\r\n");
    }

    /**
     * Runs the blocking connect off the UI thread and reports exactly one outcome to hcon:
     * Bluetooth off, failure, or success. The address has already passed isPravilnFormat, which
     * getRemoteDevice needs.
     */
    public class BluetoothThread extends Thread {
        // вызывается при запуске потока
        public void run() {
                if(bluetooth.isEnabled() == true) {
                    if(noConBluetooth != 0) {
                        try {
                            BluetoothDevice serverDevice = bluetooth
                                    .getRemoteDevice(fizAdresPLK);
                            // запрашиваем сокет для соединения с сервером
                            clientSocket = serverDevice
                                    .createRfcommSocketToServiceRecord(uuid);
                            // Discovery is cancelled before connect, as Android advises, because
                            // an active scan slows the RFCOMM connection.
                            bluetooth.cancelDiscovery();
                            // соединяемся с сервером
                            clientSocket.connect();
                            // Set before posting, so the handler's onConBLT2 sees the connected
                            // state.
                            noConBluetooth = 0;
                            hcon.sendEmptyMessage(STATUS_CONNECT_OK);
                        } catch (IOException e) {
                            noConBluetooth = 1;
                            hcon.sendEmptyMessage(STATUS_CONNECT_NOT);
                        }
                    }
                }
                else hcon.sendEmptyMessage(STATUS_BLUET_OFF);
        }
    }

    /**
     * Acts only on an open link. Nulling the handlers and threads makes onConBLT1 build new ones
     * on the next connect.
     */
    public void razSochlen() {
        if(noConBluetooth == 0) {
            hcon = null;
            h = null;
            mBluetoothThread = null;
            mConnectedThread = null;
            try {
                clientSocket.close();
                noConBluetooth = 1;
                linLayoutIzmPassw.setVisibility(View.GONE);
            } catch (IOException e) {

            }
        }
    }

    /**
     * Sends "S11" plus network name, "#" and password. A reply starting "S11" confirms the change;
     * "S22" is the same for the second network.
     */
    public void onClickIzmWiFi1(View v){
        String sendtoECP = "S11" + editNameNet1.getText().toString() + "#" + editPassNet1.getText().toString() + "\r\n";
        writeB(sendtoECP);
    }

    public void onClickIzmWiFi2(View v){
        String sendtoECP = "S22" + editNameNet2.getText().toString() + "#" + editPassNet2.getText().toString() + "\r\n";
        writeB(sendtoECP);
    }

    /**
     * Only checks that the new login and password match their confirmation fields before sending
     * "S00" plus old login#old password#new login#new password. A reply starting "S00" confirms
     * the change.
     */
    public void onClickZamenLogPass(View v){
        // Читаем содержимое полей
        String edLogOl = editLoginOld.getText().toString();
        String edPassOl = editPassOld.getText().toString();
        String edLogNew = editLoginNew.getText().toString();
        String edPassNew = editPassNew.getText().toString();
        String edLogNewPod = editLoginNewPod.getText().toString();
        String edPassNewPod = editPassNewPod.getText().toString();
        // проверяем правильность заполнения полей "Логин новый" и "Пароль новый"
        if(edLogNew.equals(edLogNewPod) && edPassNew.equals(edPassNewPod)) {
            String sendtoECP = "S00"  + edLogOl + "#" + edPassOl + "#" + edLogNew + "#" + edPassNew + "\r\n";
            writeB(sendtoECP);
        }
        else Toast.makeText(getApplicationContext(), "Поля \"Логин новый\" и \"Пароль новый\" не совпадают с полями их подтверждения", Toast.LENGTH_SHORT).show();
    }

    /**
     * Owns the socket's streams. run reads and splits lines for h, while write is called from the
     * UI thread.
     */
    public class ConnectedThread extends Thread {
        private static final String TAG = "bluetooth2";

        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private final BluetoothSocket mmSocket;
        int RECEIVE_MESSAGE = 1;        // Status  for Handler
        int STATUS_ERROR_SEND = 2;

        /**
         * The streams are fetched once. If fetching fails, they stay null.
         */
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // Get the input and output streams, using temp objects
            // because member streams are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Reads up to 128 bytes at a time and decodes them with the platform default charset. The
         * loop ends on an IOException, for example when the socket is closed.
         */
        public void run() {
            byte[] buffer = new byte[128];  // buffer store for the stream
            int bytes; // bytes returned from read()
            // Keep listening to the InputStream until an exception occurs
            while (true) {
                try {
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer);

                    String readMessage = new String(buffer, 0, bytes);
                    // Добавляем к принятым через Bluetooth байтах, новые
                    sbb.append(readMessage);

                    // Up to two leading "\r" or "\n" characters are removed, one per check. The
                    // dispatch loop below needs the first "\n" beyond index 0, so a leading "\n"
                    // would block every later line.
                    int eolIndex0 = sbb.indexOf("\r");
                    int eolIndex = sbb.indexOf("\n");
                    if(eolIndex0 == 0 || eolIndex == 0) sbb.delete(0,1);
                    int eolIndex1 = sbb.indexOf("\r");
                    int eolIndex2 = sbb.indexOf("\n");
                    if(eolIndex1 == 0 || eolIndex2 == 0) sbb.delete(0,1);

                    // Each complete line is dispatched in turn; anything after the last "\n" stays
                    // in sbb for the next read. For example, sbb = "SXXok\r\nRRW" sends "SXXok\r"
                    // and leaves "RRW".
                    int eolIndex3 = sbb.indexOf("\n");
                    String strReady = "";
                    String strRaznost = "";
                    while (eolIndex3 > 0) {
                        strReady = sbb.substring(0, eolIndex3);
                        strRaznost = sbb.substring(eolIndex3+1, sbb.length());
                        // The message carries the read's byte count as arg1 and the line without
                        // its "\n" (still possibly ending in "\r") as obj. The handler only looks
                        // at the first characters.
                        h.obtainMessage(RECEIVE_MESSAGE, bytes, 0,strReady).sendToTarget();
                        // Keeps only the text after the "\n" just consumed.
                        if(strRaznost.length() > 0) sbb.delete(0,sbb.length()-strRaznost.length());
                            else sbb.delete(0,sbb.length());
                        eolIndex3 = sbb.indexOf("\n");
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }

        // Call this from the main activity to send data to the remote device
        public void write(String message) {
            // Encoded with the platform default charset. A failed write reports code 2 to h, which
            // shows the "not connected" toast.
            byte[] mBuffer = message.getBytes();
            try {
                mmOutStream.write(mBuffer);
            } catch (IOException e) {
                h.obtainMessage(STATUS_ERROR_SEND, 1, 0, message).sendToTarget();
            }
        }
        // Call this from the main activity to shutdown the connection
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) { }
        }
    }

    /**
     * Pauses 200 ms after onBackPressed writes "RRW\r\n", then lets hdelay close the socket on the
     * UI thread.
     */
    public class DelayThread extends Thread {
        // вызывается при запуске потока
        public void run() {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            hdelay.sendEmptyMessage(0);
        }
    }

    /**
     * With an open link, back first ends the device session and closes the link without leaving.
     * Otherwise it tells a running service the current setting and returns the results.
     */
    @Override
    public void onBackPressed() {
        if (noConBluetooth == 0) {
            writeB("RRW\r\n");
            mDelayThread = null;
            if (hdelay == null) {
                delayHandler();
            }
            mDelayThread = new DelayThread();
            mDelayThread.start();
        } else {
        // Sends flag 20 with the checkbox value, so the service picks up the current setting.
        if(flag_zap_serviceNs == 1) {
            flag_clickonoffNs = 20;
            intentNs = new Intent(getApplicationContext(), ServiceSmartDS.class);
            intentNs.putExtra("Flag_click", flag_clickonoffNs);
            intentNs.putExtra("Ras_mussvNs", ras_mus_nonetNs);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intentNs);
            } else {
                startService(intentNs);
            }
       }
        //Добавляем параметры в объект Intent
        intent.putExtra ("Ras_mus_nonetR", ras_mus_nonetNs);
        intent.putExtra ("Flag_zap_servNs", flag_zap_serviceNs);
        //Указываем результат
        setResult(RESULT_OK, intent);
        //вызываем метод завершения Activity
        finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hdelay = null;
        mDelayThread = null;
        // An open device link is closed, which also ends its reader thread.
        razSochlen();
        // Pairs with the registration in onCreate.
        unregisterReceiver(brNs);
    }
}
