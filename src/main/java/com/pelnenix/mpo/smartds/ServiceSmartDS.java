/*
 * Runs the control session against the server: each start intent carries one command in
 * Flag_click, and every request, whether a poll, a command or a login, goes through zapros with
 * the current account added. Retrofit delivers the answers to the main looper, the same thread as
 * onStartCommand and the poll runnable, so the fields are shared without locks. Status answers go
 * through sostoyanie, which raises marks in metki, posts alerts through ustanovit and broadcasts
 * the state to MainActivity. Login answers go through vhod to LoginActivity and start polling on
 * "OK". akkaunt must set the account before any zapros, because zapros reads the fields when it
 * builds the request.
 */
package com.pelnenix.mpo.smartds;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

// Служба управления: входит в аккаунт на сервере, опрашивает его о состоянии устройства,
// передаёт ему команды пользователя и оповещает о событиях
public class ServiceSmartDS extends Service
{
    /**
     * The poll reposts itself this long after it sends a request, not after the answer, so a slow
     * answer does not stretch the period.
     */
    final int PERIOD_OPROS = 10000;                 // Период опроса сервера, мс
    final int NOTIF_SERVICE = 1;                    // Уведомление службы; оповещения идут под 2..6
    final String CHANNEL_ID = "smartds";

    // Ответ сервера о состоянии: каждое поле уходит в MainActivity под своим именем с "B" на конце
    final String[] POLYA = {"Noactiv", "BlokPronik", "BlokTrevogi", "TimeA", "ZatA", "TntA", "HntA",
            "TstA", "MLightA", "Dout1A", "Dout2A", "DoutSirA", "Vdac1A", "Vdac2A", "Anin6A", "Anin7A",
            "Din1A", "Din2A"};
    // Метки событий в порядке команд их снятия 11..15: держатся до снятия
    final String[] METKI = {"Flag_neactdev", "Flag_pronik", "Flag_trevoga", "Flag_zatopl", "Flag_nonet"};
    /**
     * Same order as METKI, so one index picks both the mark and its alert text.
     */
    final String[] TEKST_METOK = {"Устройство неактивно", "Проникновение", "Тревога", "Затопление",
            "Нет связи с сервером"};
    /**
     * Index of Flag_nonet in METKI and TEKST_METOK, cleared by command 15.
     */
    final int NONET = 4;
    /**
     * Each mark is 1 while raised. ustanovit only ever sets 1, so a mark is lowered only by the
     * byte that commands 11..15 bring.
     */
    byte[] metki = new byte[METKI.length];

    // Команды 1..6: поле сервера и дополнение интента, в котором приходит значение
    final String[][] KOMANDY = {{"MLightA", "LightN"}, {"DoutSirA", "DoutSirN"}, {"Dout1A", "Dout1N"},
            {"Dout2A", "Dout2N"}, {"Vdac1A", "Dac1N"}, {"Vdac2A", "Dac2N"}};

    /**
     * Bound to the main looper, so the polls and the Retrofit callbacks run on the same thread as
     * the service callbacks.
     */
    Handler handler;
    Reqintn reqintn;
    boolean upravlenie = false;     // Идёт ли опрос сервера
    boolean zhiva = true;           // Служба не остановлена: ответы после остановки не нужны
    /**
     * type_dev 3 means registration in command 7, and 2 or more keeps the tester credentials.
     * ras_mus_nonet must be 1 for the lost-link alert.
     */
    int type_dev = 0, ras_mus_nonet = 0;
    /**
     * 1 lets ustanovit post alerts. It is also passed on to MainActivity with each status.
     */
    byte flag_zvuk = 1;
    String logVerh = "", passVerh = "", logTest = "", passTest = "";

    /**
     * A single self-reposting chain. nachatOpros and onDestroy remove it by this reference.
     */
    Runnable opros = new Runnable()
    {
        public void run()
        {
            // A new map each time, because zapros writes the account fields into the map it is
            // given.
            zapros("status", new HashMap<String, String>(), null);
            handler.postDelayed(this, PERIOD_OPROS);
        }
    };

    /**
     * Runs once per service instance, before the first onStartCommand, so reqintn and the channel
     * exist for every command.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // Один запрос за раз: команды доходят до сервера в том порядке, в каком они даны
        OkHttpClient client = new OkHttpClient();
        // A poll also waits behind any call that is still pending, rather than overtaking it.
        client.dispatcher().setMaxRequests(1);
        // The callback executor posts onResponse and onFailure to the main-looper handler, so
        // otvet runs on the same thread as the rest of the service.
        reqintn = new Retrofit.Builder().baseUrl(getString(R.string.server_url)).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(handler::post)
                .build().create(Reqintn.class);
        // Notification channels exist only from API 26. On earlier versions the builders' channel
        // id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.name_program),
                    NotificationManager.IMPORTANCE_HIGH));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called on every start with the same id 1, so the notification is replaced rather than
        // added again.
        startForeground(NOTIF_SERVICE, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alert_info)
                .setContentTitle(getString(R.string.name_program))
                .setContentText("Процесс управления").build());
        // Takes Ras_mus_nonetN, else Ras_mussvNs, else keeps the current value. For example, an
        // intent carrying only Ras_mussvNs=1 sets it to 1, and an intent with neither changes
        // nothing.
        ras_mus_nonet = intent.getIntExtra("Ras_mus_nonetN", intent.getIntExtra("Ras_mussvNs", ras_mus_nonet));
        // A missing extra gives 0, which matches no case, so such a start only refreshes the
        // notification and ras_mus_nonet.
        byte flag_click = intent.getByteExtra("Flag_click", (byte) 0);
        HashMap<String, String> dan = new HashMap<>();
        switch (flag_click)
        {
            case 7:     // Вход или регистрация из LoginActivity
                akkaunt(intent.getIntExtra("TypeDevL", 0), intent.getStringExtra("LogStL"),
                        intent.getStringExtra("PassStL"), intent.getStringExtra("LogTestL"),
                        intent.getStringExtra("PassTestL"));
                // dan is still empty here, so the request carries only the account fields and the
                // request kind.
                zapros(type_dev == 3 ? "registr" : "vhod", dan, null);
                break;

            case 17:    // Запуск управления с сохранённым аккаунтом
                akkaunt(intent.getIntExtra("TypeDevN", 0), intent.getStringExtra("LogVerhN"),
                        intent.getStringExtra("PassVerhN"), intent.getStringExtra("LogTestN"),
                        intent.getStringExtra("PassTestN"));
                // No login request is sent. Polling starts at once with the saved account, and a
                // refusal shows up in the Dostup field of the status answers.
                nachatOpros();
                break;

            case 1: case 2: case 3: case 4: case 5: case 6:
                // For example, flag_click 3 picks KOMANDY[2] and sends Dout1A with the value of
                // Dout1N. It goes as a status request, so the same answer refreshes the screen.
                dan.put(KOMANDY[flag_click - 1][0], intent.getStringExtra(KOMANDY[flag_click - 1][1]));
                zapros("status", dan, null);
                break;

            case 8:     // Разрешение оповещений: сервер хранит запрет, "1" - запрещено
                // A missing extra counts as allowed and sends "0".
                dan.put("BlokPronik", intent.getBooleanExtra("Otv0N", true) ? "0" : "1");
                dan.put("BlokTrevogi", intent.getBooleanExtra("Otv2N", true) ? "0" : "1");
                zapros("status", dan, null);
                break;

            case 9:     // Назначение модуля управления 0 из NastrActivity
                dan.put("DoutSirA", intent.getStringExtra("DoutSirNs"));
                // The action travels with the request, so otvet also reports the server's DoutSirA
                // to NastrActivity.
                zapros("status", dan, NastrActivity.BROADCAST_ACTION_NS);
                break;

            case 10:
                // Only stored. It takes effect at the next raised mark and the next status
                // broadcast.
                flag_zvuk = intent.getByteExtra("Flag_zvukN", flag_zvuk);
                break;

            case 11: case 12: case 13: case 14: case 15:
                // For example, 13 sets metki[2] from Flag_trevogaN, and a missing extra gives 0. A
                // lowered mark can be raised and alerted again by the next status.
                metki[flag_click - 11] = intent.getByteExtra(METKI[flag_click - 11] + "N", (byte) 0);
                break;
        }
        // After being killed, the service is not restarted by the system with a null intent, so
        // intent is never null here.
        return START_NOT_STICKY;
    }

    /**
     * Types 0 and 1 send empty tester fields. The values take effect from the next zapros on,
     * including a poll that is already scheduled.
     */
    void akkaunt(int type, String logV, String passV, String logT, String passT)
    {
        type_dev = type;
        logVerh = logV;
        passVerh = passV;
        logTest = type >= 2 ? logT : "";
        passTest = type >= 2 ? passT : "";
    }

    void nachatOpros()
    {
        upravlenie = true;
        // Removing first keeps only one poll chain when polling is started again, for example by
        // command 17 while a login answer also starts it.
        handler.removeCallbacks(opros);
        handler.post(opros);
    }

    // Запрос к серверу от имени аккаунта; ответ разбирается в главном потоке
    void zapros(final String vid, HashMap<String, String> dan, final String actionNs)
    {
        // Account keys are written after the caller's, so they override any same-named entries.
        dan.put("Zapros", vid);
        dan.put("TypeDev", String.valueOf(type_dev));
        dan.put("LogVerh", logVerh);
        dan.put("PassVerh", passVerh);
        dan.put("LogTest", logTest);
        dan.put("PassTest", passTest);
        reqintn.performPostCall(dan).enqueue(new Callback<HashMap<String, String>>()
        {
            public void onResponse(Call<HashMap<String, String>> call, Response<HashMap<String, String>> response)
            {
                // Retrofit gives a null body for a non-successful HTTP code, which otvet then
                // treats like a failed call.
                otvet(vid, response.body(), actionNs);
            }

            public void onFailure(Call<HashMap<String, String>> call, Throwable t)
            {
                otvet(vid, null, actionNs);
            }
        });
    }

    /**
     * Only "status" goes to sostoyanie. Both "vhod" and "registr" answers go to vhod.
     */
    void otvet(String vid, HashMap<String, String> otv, String actionNs)
    {
        // Callbacks already queued when onDestroy runs still arrive, and they are dropped here.
        if (!zhiva) return;
        if (vid.equals("status")) sostoyanie(otv);
        else vhod(otv);
        // NastrActivity hears back only on a successful answer, and it gets the siren field as the
        // server now holds it.
        if (actionNs != null && otv != null && "OK".equals(otv.get("Dostup")))
        {
            sendBroadcast(new Intent(actionNs).putExtra("NaznMUpr0B", otv.get("DoutSirA")));
        }
    }

    // Ответ на вход или регистрацию для LoginActivity; после "OK" начинается управление
    void vhod(HashMap<String, String> otv)
    {
        Intent intent = new Intent(LoginActivity.BROADCAST_ACTION2);
        // 0 tells LoginActivity that there was no answer. Dostup and TypD are passed on as the
        // server sent them.
        intent.putExtra("Flag_svyaz_logB", (byte) (otv == null ? 0 : 1));
        if (otv != null)
        {
            intent.putExtra("DostupB", otv.get("Dostup"));
            intent.putExtra("TypDB", otv.get("TypD"));
        }
        sendBroadcast(intent);
        // A failed login stops the service only if it is not already polling. For example, a wrong
        // password while control runs for another account leaves the polls going.
        if (otv != null && "OK".equals(otv.get("Dostup"))) nachatOpros();
        else if (!upravlenie) stopSelf();
    }

    // Состояние устройства для MainActivity; без ответа - метка отсутствия связи
    void sostoyanie(HashMap<String, String> otv)
    {
        Intent intent = new Intent(MainActivity.BROADCAST_ACTION);
        // No answer raises the lost-link mark, but an answer does not lower it. It stays raised
        // until command 15.
        ustanovit(NONET, otv == null);
        if (otv != null)
        {
            intent.putExtra("DostupBM", otv.get("Dostup"));
            if ("OK".equals(otv.get("Dostup")))
            {
                // The device-state marks are checked only when access is "OK", so a refusal
                // neither raises nor reports them.
                ustanovit(0, "1".equals(otv.get("Noactiv")));
                // Intrusion needs Din1A "1" with no block. For example, Din1A "1" with BlokPronik
                // "1" raises nothing.
                ustanovit(1, "1".equals(otv.get("Din1A")) && !"1".equals(otv.get("BlokPronik")));
                // Alarm is TstA "0", not "1", and it is subject to the alarm block in the same
                // way.
                ustanovit(2, "0".equals(otv.get("TstA")) && !"1".equals(otv.get("BlokTrevogi")));
                ustanovit(3, "1".equals(otv.get("ZatA")));
                // The readings go only with an "OK" answer. A refusal sends just DostupBM.
                for (String pole : POLYA) intent.putExtra(pole + "B", otv.get(pole));
            }
        }
        // The link flag, the sound flag and the marks are sent with every status, even with no
        // answer, so the screen always gets the held marks.
        intent.putExtra("Flag_svyazB", (byte) (otv == null ? 0 : 1));
        intent.putExtra("Flag_zvukB", flag_zvuk);
        for (int i = 0; i < METKI.length; i++) intent.putExtra(METKI[i] + "B", metki[i]);
        sendBroadcast(intent);
    }

    // Метка ставится, когда событие есть, и оповещает, если она новая и оповещение включено
    void ustanovit(int nomer, boolean sobytie)
    {
        // A mark that is already raised is left alone. For example, flooding reported on two polls
        // in a row alerts only once.
        if (!sobytie || metki[nomer] == 1) return;
        metki[nomer] = 1;
        // The mark is set even when the alert is suppressed. The lost-link alert also needs
        // ras_mus_nonet set to 1.
        if (flag_zvuk == 1 && (nomer != NONET || ras_mus_nonet == 1))
        {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is 2 plus the mark index, so mark 3 uses id 5. Raising the same mark again
            // after it is cleared replaces its earlier alert.
            nm.notify(NOTIF_SERVICE + 1 + nomer, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_alert_error2)
                    .setContentTitle("ВНИМАНИЕ!!!")
                    .setContentText(TEKST_METOK[nomer])
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true).build());
        }
    }

    @Override
    public void onDestroy()
    {
        // Cleared first, so any answers still queued are ignored by otvet.
        zhiva = false;
        upravlenie = false;
        handler.removeCallbacks(opros);
        // true also removes the service's own notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not offered. Every command comes in through start intents.
        return null;
    }
}
