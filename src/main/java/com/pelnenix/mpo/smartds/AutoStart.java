/*
 * Reads the saved session from the "SdsSett" preferences each time this receiver gets a broadcast.
 * If an account is logged in and the service was left running, it restarts ServiceSmartDS with
 * command 17 and the saved settings. LoginActivity writes the same preference keys, so what that
 * activity last stored decides the outcome here. After a logout there, type 0 and flag 0 are
 * stored, and this receiver then starts nothing.
 */
package com.pelnenix.mpo.smartds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

// Автозапуск сервиса с сохранёнными настройками
public class AutoStart extends BroadcastReceiver
    {
        Intent intentaut;                   // Интент для запуска автозапуска сервиса
        private String logVerhAu, passVerhAu, logTestAu, passTestAu; // Данные логина и пароля возвращаемые при работе
        SharedPreferences sPrefAu; // сохранение и восстановление настроек
        final String SAVED_RAZMUSSV_AU = "saved_razm";
        final String SAVED_ZAPSERVICE_AU = "saved_zapserv";
        final String SAVED_TYPE_DEV_AU = "saved_type_dev";
        final String SAVED_LOGIN_VERH_AU = "saved_log_verh";
        final String SAVED_PASSW_VERH_AU = "saved_pas_verh";
        final String SAVED_LOGIN_TEST_AU = "saved_log_test";
        final String SAVED_PASSW_TEST_AU = "saved_pas_test";


        byte flag_clickonoffAu;        // Флаг команды для сервиса
        int ras_mus_nonetAu;             // Сохранённый флаг, передаваемый сервису
        int type_devAu, flag_zap_serviceAu; // Возвращаемый тип устройства, запущен ли сервис

        /**
         * These starting values only last until onReceive. There, every field except the command
         * flag is replaced from preferences, and the command flag is set only when the service is
         * started.
         */
        public AutoStart()
        {
            super();
            flag_clickonoffAu = 0; ras_mus_nonetAu = 0; type_devAu = 2; flag_zap_serviceAu = 0 ; logVerhAu = ""; passVerhAu = "";
            logTestAu = ""; passTestAu = "";
        }

        @Override     // Запуск сервиса, если он был запущен и выполнен вход в аккаунт
        public void onReceive(Context context, Intent intent)
        {
            sPrefAu = context.getSharedPreferences("SdsSett", Context.MODE_PRIVATE);
            ras_mus_nonetAu = sPrefAu.getInt(SAVED_RAZMUSSV_AU, 0);
            flag_zap_serviceAu = sPrefAu.getInt(SAVED_ZAPSERVICE_AU, 0);
            // Missing keys fall back to 0. On a fresh install, type 0 fails the check below, so no
            // service is started.
            type_devAu = sPrefAu.getInt(SAVED_TYPE_DEV_AU, 0);
            logVerhAu = sPrefAu.getString(SAVED_LOGIN_VERH_AU, "");
            passVerhAu = sPrefAu.getString(SAVED_PASSW_VERH_AU, "");
            logTestAu = sPrefAu.getString(SAVED_LOGIN_TEST_AU, "");
            passTestAu = sPrefAu.getString(SAVED_PASSW_TEST_AU, "");

            // Both conditions must hold: type 0 means no account is logged in, and flag 0 means
            // the service was stopped. For example, type 2 with flag 1 starts the service, but
            // type 2 with flag 0 does not.
            if ( (type_devAu>=1)  && (flag_zap_serviceAu == 1))
            {
                flag_clickonoffAu = 17;
                intentaut = new Intent(context, ServiceSmartDS.class);
                intentaut.putExtra("Flag_click", flag_clickonoffAu);
                intentaut.putExtra("Ras_mus_nonetN", ras_mus_nonetAu);
                intentaut.putExtra("TypeDevN", type_devAu);
                // For types 2 and 3, the saved upper-account pair is replaced by the fixed pair,
                // and the user's own credentials go out as the test pair. For type 1, the saved
                // upper pair is sent as stored.
                if(type_devAu >= 2)
                {

                    // Данные верхнего аккаунта для входа
                    logVerhAu = "SMARTDEVSYS V001";
                    passVerhAu = "YOUR_SERVICE_PASSWORD";
                    intentaut.putExtra("LogTestN", logTestAu);
                    intentaut.putExtra("PassTestN", passTestAu);
                };
                intentaut.putExtra("LogVerhN", logVerhAu);
                intentaut.putExtra("PassVerhN", passVerhAu);

                // Далее запускаем service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    context.startForegroundService(intentaut);
                }
                else
                {
                    context.startService(intentaut);
                }
            };
        };

    };
