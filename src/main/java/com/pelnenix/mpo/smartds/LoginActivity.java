/*
 * Lets the user log in, register or log out by sending commands to ServiceSmartDS and waiting for
 * its reply broadcast on BROADCAST_ACTION2. The button handlers build a service intent with
 * command 7, an account type and credentials. The receiver created in onCreate reads the reply,
 * sets the account type, saves the session to "SdsSett" and shows a dialog. The session lives in
 * fields and goes back to the caller through setResult: on a confirmed success dialog, on logout,
 * or on Back.
 */
package com.pelnenix.mpo.smartds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

// Активити для входа в аккаунт и авторизации

public class LoginActivity extends AppCompatActivity
{
    /**
     * Action of the reply broadcast. The receiver in onCreate listens only for this string, so the
     * sender must use exactly the same one.
     */
    public static final String BROADCAST_ACTION2 = "com.example.mpo.smartds.maindata";

    Intent intentL;  // Служебные интенты
    Intent intentb;
    Switch switchTestPers;         // Хранение переключателей
    EditText editName;               // Различные данные где вводится логин
    EditText editPassword;           // Различные данные где вводится пароль
    EditText editPovtPassw;          // Поле поторного пароля

    SharedPreferences sPrefL;       // Класс для сохранения настроек

    /**
     * Current session: the upper account pair and the test account pair. pov_passL holds the
     * repeated password while registering.
     */
    private String logStL = "", passStL = "", pov_passL =  "", logTestL = "", passTestL = ""    ;
    /**
     * Compared with "OK" in the receiver. Any other value is handled as a rejected login.
     */
    private String DostupL = "NOT";  // Ответ от сервера о доступности логина и пароля
    /**
     * Account type as text from the reply. "1" to "3" select a type on success; on failure, "5"
     * picks the login-taken dialog.
     */
    private String type_dev_strL = "0";        // Ответ от сервера о типе аккаунта
    private byte flag_svyazL = 0;         // Флаг того что установлена связь с сервером

    /**
     * These keys are the same ones AutoStart reads, so whatever is written here decides whether
     * the service is restarted later.
     */
    final String SAVED_ZAP_SERV =  "saved_zapserv";                         // Поля для сохранения состояния сервиса и входа в аккаунт
    final String SAVED_RAZMUSSVL = "saved_razm";
    final String SAVED_TYPE_DEV = "saved_type_dev";
    final String SAVED_LOGIN_VERH = "saved_log_verh";
    final String SAVED_PASSW_VERH = "saved_pas_verh";
    final String SAVED_LOGIN_TEST = "saved_log_test";
    final String SAVED_PASSW_TEST = "saved_pas_test";

    /**
     * Dialog ids for showDialog. Each must be distinct, because onCreateDialog picks the dialog by
     * id and the platform keeps the built dialog per id.
     */
    final int DIALOG_INACCOUNT = 3;                                         // Диалоги верного входа в аккаунт
    final int DIALOG_INACCOUNT_TEST = 10;                                   // Диалоги верного входа в аккаунт Тестера
    final int DIALOG_REGISTROK_TEST = 11;                                   // Диалоги при удачной регистрации
    final int DIALOG_SOVP_LOGIN = 12;                                       // Диалоги при совпадении логина
    final int DIALOG_WRONGLOGIN = 4;                                       // Диалог неверного логина или пароля
    final int DIALOG_REGISTR = 6;

    BroadcastReceiver brLog; // Принимает информацию от сервера
    /**
     * Seeded from the caller. Any reply broadcast sets it to 1, and only logout stores 0.
     */
    int flag_zap_serviceL = 0;    // Флаг того что запущен сервис, надо вернуть


    /**
     * Starts at 0 but is replaced in onCreate by the incoming extra, which defaults to 2.
     */
    int type_devL = 0; // Тип аккаунта, надо вернуть
    /**
     * Passed unchanged into every service command this activity sends.
     */
    int ras_mus_nonetL = 0;        // Эти данные пригодятся для настроек записи в сервис
    protected void onCreate(Bundle savedInstanceState)  // Создание активити
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        intentb = new Intent();

        switchTestPers = findViewById(R.id.switchTestPers);
        editName = findViewById(R.id.editName);
        editPassword = findViewById(R.id.editPassword);
        editPovtPassw = findViewById(R.id.editPovtPassw);

                                    // Полученная информация
        Intent intent = getIntent();
        // Extras from the caller seed the session. A string extra the caller did not put stays
        // null until a handler assigns it.
        flag_zap_serviceL =  intent.getIntExtra("Flag_zap_serviceL", 0);    // Флаг того что запущен сервис, надо вернуть
        ras_mus_nonetL = intent.getIntExtra("Rasr_mus_nonetL", 0);           // Эти данные пригодятся для настроек записи в сервис
        type_devL = intent.getIntExtra("Type_DeviceL", 2);    // Тип аккаунта, надо вернуть
        logStL = intent.getStringExtra("Login_VerhL");     // Данные логина и пароля возвращаемые при работе
        passStL = intent.getStringExtra("Passw_VerhL");
        logTestL = intent.getStringExtra("Login_TestL");
        passTestL = intent.getStringExtra("Passw_TestL");


        //----- BroadcastReceiver чтобы получать обновления  -----
        brLog = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Any reply means the service is running, so the flag is set before the reply is
                // examined.
                flag_zap_serviceL = 1;
                flag_svyazL = intent.getByteExtra("Flag_svyaz_logB", (byte) 0);
                // A link flag other than 1 means the server gave no answer. The session is then
                // cleared with no dialog.
                if(flag_svyazL == 1)
                {
                    DostupL = intent.getStringExtra("DostupB");
                    type_dev_strL = intent.getStringExtra("TypDB");
                    // On success, the type text chooses the account type. For example, "2" sets
                    // type 2 and keeps the test pair typed by the user. A value outside "1" to "3"
                    // changes nothing and shows no dialog, but the preferences below are still
                    // written.
                    if(DostupL.equals("OK"))
                    {
                        switch(type_dev_strL)
                        {
                            case "1":
                                type_devL = 1;   // Тип аккаунта, надо вернуть
                                // An upper account has no test pair, so that pair is emptied
                                // before it is saved and returned.
                                logTestL = "";
                                passTestL = "";
                                showDialog(DIALOG_INACCOUNT);
                                break;

                            case "2":
                                type_devL = 2;   // Тип аккаунта, надо вернуть
                                showDialog(DIALOG_INACCOUNT_TEST);
                                break;

                            case "3":
                                type_devL = 3;   // Тип аккаунта, надо вернуть
                                showDialog(DIALOG_REGISTROK_TEST);
                                break;
                        }
                    }
                    else                   // Если неверный логин или пароль
                    {
                        // A rejected login clears the whole session, so no stale credentials are
                        // saved or handed back.
                        type_devL = 0;   // Тип аккаунта, надо вернуть
                        logStL = "";
                        passStL = "";
                        logTestL = "";
                        passTestL = "";
                        if(type_dev_strL.equals("5"))
                        {
                            showDialog(DIALOG_SOVP_LOGIN);
                        }
                        else
                        {
                            showDialog(DIALOG_WRONGLOGIN);
                        }
                    }
                }
                else
                {
                    type_devL = 0;   // Тип аккаунта, надо вернуть
                    logStL = "";
                    passStL = "";
                    logTestL = "";
                    passTestL = "";
                }

                // The session is saved after every reply, success or not. The service flag key is
                // not written here; only logout stores it.
                sPrefL = getSharedPreferences("SdsSett", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sPrefL.edit();
                ed.putInt(SAVED_TYPE_DEV, type_devL);
                ed.putString(SAVED_LOGIN_VERH, logStL);
                ed.putString(SAVED_PASSW_VERH, passStL);
                ed.putString(SAVED_LOGIN_TEST, logTestL);
                ed.putString(SAVED_PASSW_TEST, passTestL);
                // commit writes synchronously, so the values are stored before any dialog is
                // answered.
                ed.commit();

            };


        };

        //----- Работа с интентоф  -----
        IntentFilter intFilt8 = new IntentFilter(BROADCAST_ACTION2);
        // Registered here and unregistered in onDestroy, so replies are handled only while the
        // activity exists.
        registerReceiver(brLog, intFilt8);
    };

    @Override
    protected void onDestroy()  // The receiver goes with the activity
    {
        super.onDestroy();
        unregisterReceiver(brLog);
    }


    /**
     * showDialog calls this only the first time for each id and reuses the built dialog on later
     * calls with the same id.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id)
        {
            // All three success cases share myClickListener3. Its positive button returns the
            // session to the caller and closes the activity.
            case DIALOG_INACCOUNT:   // Сообщение о успешном входе в аккаунт
                builder.setTitle(R.string.verygood);
                builder.setIcon(R.drawable.ic_alert_third);
                builder.setMessage(R.string.text_mes3);
                builder.setPositiveButton(R.string.okey, myClickListener3);
                break;

            case DIALOG_INACCOUNT_TEST:   // Сообщение о успешном входе в Тестер аккаунт
                builder.setTitle(R.string.verygood);
                builder.setIcon(R.drawable.ic_alert_third);
                builder.setMessage(R.string.text_mes10);
                builder.setPositiveButton(R.string.okey, myClickListener3);
                break;

            case DIALOG_REGISTROK_TEST:   // Сообщение об успешной регистрации
                builder.setTitle(R.string.verygood);
                builder.setIcon(R.drawable.ic_alert_third);
                builder.setMessage(R.string.text_mes11);
                builder.setPositiveButton(R.string.okey, myClickListener3);
                break;

            // Failure dialogs only close themselves, leaving the activity open for another attempt
            // with the fields still filled.
            case DIALOG_SOVP_LOGIN:      // Такой логин есть в системе, пожалуйста предидумайте другой
                builder.setTitle(R.string.sovplogin);
                builder.setIcon(R.drawable.ic_alert_error2);
                builder.setMessage(R.string.text_mes_sovp);
                builder.setNeutralButton(R.string.okey, myClickListener4);
                break;

            case DIALOG_WRONGLOGIN:      // Логин или пароль неверные
                builder.setTitle(R.string.warning);
                builder.setIcon(R.drawable.ic_alert_error2);
                builder.setMessage(R.string.text_mes4);
                builder.setNeutralButton(R.string.okey, myClickListener4);
                break;

            // Shown when registration is asked for with the switch on. No service command is sent
            // in that case.
            case DIALOG_REGISTR:         // Cообщение что вошли в Тестер аккаунт
                builder.setTitle(R.string.title6);
                builder.setIcon(R.drawable.ic_alert_second);
                builder.setMessage(R.string.text_mes6);
                builder.setNeutralButton(R.string.okey, myClickListener6);
                break;
        }
        return builder.create();
    }

    // Обработчик нажатий на кнопки на всплывающем окне
    DialogInterface.OnClickListener myClickListener3 = new DialogInterface.OnClickListener()  // Сообщение о успешном входе
    {
        // Confirming a success dialog returns the session with the service flag forced to 1, then
        // ends the activity. The caller reads the R-suffixed keys.
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case Dialog.BUTTON_POSITIVE:
                    flag_zap_serviceL = 1;
                    Intent intent = new Intent();
                    intent.putExtra("Flag_zap_servR" , flag_zap_serviceL);
                    intent.putExtra("Type_DevR", type_devL);
                    intent.putExtra("Login_VerhR", logStL);
                    intent.putExtra("Passw_VerhR", passStL);
                    intent.putExtra("Login_TestR", logTestL);
                    intent.putExtra("Passw_TestR", passTestL);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            };
        }
    };

    DialogInterface.OnClickListener myClickListener4 = new DialogInterface.OnClickListener()  // Сообщение о неверном логине
    {
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case Dialog.BUTTON_POSITIVE:
                    break;
            };
        }
    };

    DialogInterface.OnClickListener myClickListener6 = new DialogInterface.OnClickListener()  // Сообщение что Вы в аккаунте
    {
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case Dialog.BUTTON_POSITIVE:
                    break;
            };
        }
    };



    /**
     * Sends command 7 to the service. The outcome arrives later through brLog, not from this
     * method.
     */
    public void onClickLogin(View view)  // Нажатие на кнопку "вход"
    {
        intentL = new Intent(getApplicationContext(), ServiceSmartDS.class);
        intentL.putExtra("Flag_click", (byte)7);
        intentL.putExtra("Ras_mus_nonetN", ras_mus_nonetL);
        // Если переключатель включён, то вход в верхний аккаунт
        if(switchTestPers.isChecked())
        {
            type_devL = 1;   // Тип аккаунта, надо вернуть
            intentL.putExtra("TypeDevL", type_devL);
            logStL = editName.getText().toString();     // Получаем данные из полей ввода
            passStL = editPassword.getText().toString();
        }
        else                                // Иначе вход в Тестер аккаунт
        {
            type_devL = 2;   // Тип аккаунта, надо вернуть
            intentL.putExtra("TypeDevL", type_devL);
                                                                              // Данные верхнего аккаунта для входа
            logStL = "SMARTDEVSYS V001";
            passStL = "YOUR_SERVICE_PASSWORD";
            logTestL = editName.getText().toString();
            passTestL = editPassword.getText().toString();
            intentL.putExtra("LogTestL", logTestL);
            intentL.putExtra("PassTestL", passTestL);
        };
        // The upper pair is added after the branch, once the branch has chosen it.
        intentL.putExtra("LogStL", logStL);
        intentL.putExtra("PassStL", passStL);

        // From Android O, the service must be started as a foreground service; older versions use
        // a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForegroundService(intentL);
        }
        else
        {
            startService(intentL);
        }
    };

    public void onClickLogout(View view)  // Нажатие на кнопку "выход"
    {
        // Очищаем память и сохраненные значения логина и пароля
        intentL = new Intent(getApplicationContext(), ServiceSmartDS.class);
        // The service is stopped first; then the session is cleared in memory and in preferences.
        stopService(intentL);

        flag_zap_serviceL = 0 ;
        type_devL = 0;
        logStL  = "";
        passStL = "";
        logTestL = "";
        passTestL  =  "";


        sPrefL = getSharedPreferences("SdsSett", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPrefL.edit();

        // Storing flag 0 and type 0 keeps AutoStart from restarting the service after this logout.
        ed.putInt(SAVED_ZAP_SERV, flag_zap_serviceL);
        ed.putInt(SAVED_TYPE_DEV, type_devL);
        ed.putString(SAVED_LOGIN_VERH, logStL);
        ed.putString(SAVED_PASSW_VERH, passStL);
        ed.putString(SAVED_LOGIN_TEST, logTestL);
        ed.putString(SAVED_PASSW_TEST, passTestL);
        ed.commit();

        Intent intent = new Intent();
        intent.putExtra("Flag_zap_servR" , flag_zap_serviceL);
        intent.putExtra("Type_DevR", type_devL);
        intent.putExtra("Login_VerhR", logStL);
        intent.putExtra("Passw_VerhR", passStL);
        intent.putExtra("Login_TestR", logTestL);
        intent.putExtra("Passw_TestR", passTestL);
        // 1 tells the caller the account was left. Back sends 0 under the same key, and both use
        // RESULT_OK.
        intent.putExtra("Flag_vyhod_accountR", 1);
        setResult(RESULT_OK, intent);
        finish();
    };

    public void onClickRegistr(View view)  // Нажатие на кнопку "Зарегистрироваться"
    {
        if (switchTestPers.isChecked())
        {
            showDialog(DIALOG_REGISTR);
        }
        else
        {
            // Передаем полученные данные сервису и передаем ему логин и пароль
            logTestL = editName.getText().toString();
            // Length rule: login 3 to 20 characters, password 6 to 20. For example, "ab" with
            // "secret1" fails on the login, while "abc" with "secret" passes. The repeated
            // password is only compared, not measured.
            int kolLog =  logTestL.length();
            passTestL = editPassword.getText().toString();
            int kolPass =  passTestL.length();
            pov_passL = editPovtPassw.getText().toString();

            if( (kolLog < 3) || (kolLog > 20) || (kolPass < 6) || (kolPass > 20))
            {
                Toast toast1 = Toast.makeText(getApplicationContext(), "Регистрация не выполнена!\nЛогин должен содержать от 3-х до 20-ти символов.\nПароль должен содержать от 6-ти до 20-ти символов.", Toast.LENGTH_SHORT);
                toast1.show();
            }
            else
            {
                // A match sends the registration as command 7 with type 3. The reply comes through
                // brLog like a login, and there "3" means success and "5" means the login is
                // taken.
                if (passTestL.equals(pov_passL))       // Пароли совпадают
                {
                    intentL = new Intent(getApplicationContext(), ServiceSmartDS.class);
                    intentL.putExtra("Flag_click", (byte)7);
                    intentL.putExtra("Ras_mus_nonetN", ras_mus_nonetL);
                    type_devL = 3;   // Тип аккаунта, надо вернуть
                    intentL.putExtra("TypeDevL", type_devL);
                                                                                // Данные верхнего аккаунта для входа
                    logStL = "SMARTDEVSYS V001";
                    passStL = "YOUR_SERVICE_PASSWORD";
                    intentL.putExtra("LogTestL", logTestL);
                    intentL.putExtra("PassTestL", passTestL);
                    intentL.putExtra("LogStL", logStL);
                    intentL.putExtra("PassStL", passStL);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        startForegroundService(intentL);
                    }
                    else
                    {
                        startService(intentL);
                    }
                }
                else
                {
                    Toast toast1 = Toast.makeText(getApplicationContext(), "Регистрация не выполнена!\nПоля \"Пароль\" и \"Повторить пароль\" не совпадают", Toast.LENGTH_SHORT);
                    toast1.show();
                };
            };
        };
    };

    /**
     * Back returns whatever session is current, with the logout flag 0. The caller always gets
     * RESULT_OK and must read the extras to tell what happened.
     */
    @Override
    public void onBackPressed()  // Пользователь может просто нажать кнопку назад
    {
        Intent intent = new Intent();
        intent.putExtra("Flag_zap_servR" , flag_zap_serviceL);
        intent.putExtra("Type_DevR", type_devL);
        intent.putExtra("Login_VerhR", logStL);
        intent.putExtra("Passw_VerhR", passStL);
        intent.putExtra("Login_TestR", logTestL);
        intent.putExtra("Passw_TestR", passTestL);
        intent.putExtra("Flag_vyhod_accountR", 0);
        setResult(RESULT_OK, intent);
        finish();

    };



};
