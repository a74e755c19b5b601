/*
 * Handles incoming Firebase Cloud Messaging messages. A message with a data payload has its
 * "Chave1" and "message" values joined into the alert text, which is saved to the private file
 * "Notificacao". EmiteAlerta then posts a notification and raises the launcher badge count in
 * inicio.ContaIcone. It plays a sound only if the comma-separated record in "Preferencias",
 * written by the Preferencias screen, allows it for the current day and the time in Brazil/East.
 * In that record, fields 2 to 4 are the Saturday, Sunday and disable flags, and fields 5 and 6 are
 * the start and end times as HHMMSS numbers with an unpadded hour.
 */
package br.com.fenledex.ouvirvoce;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Static, so a record read earlier is still used if a later read of "Preferencias" fails.
     */
    static String StrPreferencias;
    /**
     * Default alert text. It is replaced only when a message carries "Chave1" or "message".
     */
    String strMsg = "Novas mensagens. Click e confira";

    /**
     * Chamado quando a mensagem é recebida.
     *
     * @param remoteMessage objeto representando a mensagem recebida do FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Imprime a mensagem recebida.
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Missing keys come back as null and print as "null". With no "Chave1" and message
            // "Oi", this gives "nullOi", stored as "Oi"; with neither key nothing is stored.
            String Conteudo = remoteMessage.getData().get("Chave1") + remoteMessage.getData().get("message");
            if(!Conteudo.equalsIgnoreCase("nullnull")) {
                // Every "null" substring is removed, including any inside real text, so "nullable"
                // becomes "able".
                strMsg = Conteudo.replace("null", "");
                GravaMensagem(strMsg);
            }
            // Runs for each data message, even when nothing was stored. In that case strMsg still
            // holds its previous text.
            EmiteAlerta();
        }

        // Havendo dados, agenda uma tarefa com o Firebase Job Dispatcher.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Taxa de dados: " + remoteMessage.getData());
            scheduleJob();
        }

        // Verifica a presença de notificação no payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Mensagem: " + remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
    }

    private void handleNow() {
        Log.d(TAG, "Operação concluída");
    }

    /**
     * Criar e mostrar uma notificação simples contendo a mensagem recebida.
     */
    private void sendNotification(String messageBody) {
        // CLEAR_TOP brings an existing MainActivity forward and closes the activities above it.
        // FLAG_ONE_SHOT lets the PendingIntent be used once.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses ID 0, separate from the ID 1 that EmiteAlerta uses, so the two do not replace each
        // other.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }


    /**
     * Decides whether the alert makes sound. The disable flag turns sound off first, then the
     * weekend flags for Saturday or Sunday, then the time window. The method then posts the
     * matching notification.
     */
    public void EmiteAlerta(){
        try {
            // If "Preferencias" is missing, the exception is caught and StrPreferencias keeps its
            // old value. It is null on first use, which leaves sound on.
            FileInputStream fis = getApplicationContext().openFileInput("Preferencias");
            if (fis != null) {
                InputStreamReader tmp = new InputStreamReader(fis);
                BufferedReader reader = new BufferedReader(tmp);
                StringBuilder buf = new StringBuilder();
                String str;
                while ((str = reader.readLine()) != null) {
                    buf.append(str);
                }
                fis.close();
                StrPreferencias = buf.toString();
            }
        } catch (Exception e) {
            System.out.println("Erro ao carregar preferências " + e);
        }


        Boolean AlarmeSonoro = true;
        // With no record, sound is allowed at any day and time.
        if (StrPreferencias == null || StrPreferencias.equalsIgnoreCase("")) {
            AlarmeSonoro = true;

        } else {
            // Indexes 2 to 6 are read below, so the record must have at least seven fields.
            String[] Preferencias = StrPreferencias.split(",");
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // DAY_OF_WEEK uses the device time zone, while the time of day below uses Brazil/East.
            int HojeInt = cal.get(Calendar.DAY_OF_WEEK);
            Boolean StrSabado, StrDomingo, StrDesativaAlarme;

            // Only "1" sets a flag; any other value leaves it off.
            if (Preferencias[2].equalsIgnoreCase("1")) {
                StrSabado = true;
            } else {
                StrSabado = false;
            }
            if (Preferencias[3].equalsIgnoreCase("1")) {
                StrDomingo = true;
            } else {
                StrDomingo = false;
            }

            if (Preferencias[4].equalsIgnoreCase("1")) {
                StrDesativaAlarme = true;
            } else {
                StrDesativaAlarme = false;
            }

            // The disable flag overrides the day checks. A weekday is never silenced here.
            if (StrDesativaAlarme) {
                AlarmeSonoro = false;
            } else {
                if (HojeInt == Calendar.SATURDAY) {
                    if (StrSabado) {
                        AlarmeSonoro = false;
                    }
                } else { if (HojeInt == Calendar.SUNDAY) {
                    if (StrDomingo) {
                        AlarmeSonoro = false;
                    }
                }
                }
            }


            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Brazil/East"));
            // The hour is not zero-padded, but minutes and seconds are. At 9:05:07 this gives
            // "9"+"05"+"07" = 90507, and at 14:30:00 it gives 143000. This matches how
            // Preferencias stores "8:00" as 80000.
            String Hr = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            String Min = String.valueOf(calendar.get(Calendar.MINUTE));
            String Seg = String.valueOf(calendar.get(Calendar.SECOND));
            if (Min.length() == 1) {
                Min = "0" + Min;
            }
            if (Seg.length() == 1) {
                Seg = "0" + Seg;
            }

            if (AlarmeSonoro) {
                long Hora = Long.valueOf(Hr + Min + Seg);
                long HoraInicial = Long.valueOf(Preferencias[5]);
                long HoraFinal = Long.valueOf(Preferencias[6]);

                // Sound stays on only when HoraInicial ≤ Hora ≤ HoraFinal, both ends inclusive.
                // With 80000 to 200000, 143000 passes, while 210000 gives diff2 = -10000 and
                // silences. If the start is after the end, no time passes.
                long diff = Hora - HoraInicial;
                long diff2 = HoraFinal - Hora;
                if ((diff < 0) || (diff2 < 0)) {
                    AlarmeSonoro = false;
                }// caso não esteja no intervalo do alarme
            }
        }

        // Android vibration pattern: wait 1000 ms, then vibrate 1000 ms.
        long[] vibracao = {1000, 1000};

        // Both branches raise the badge by one and post with notification ID 1, replacing the
        // previous alert. Only the sound branch shows strMsg, uses the default sound and
        // vibration, and plays the bell clip.
        if(AlarmeSonoro){
            inicio.ContaIcone++;
            ShortcutBadger.applyCount(this, inicio.ContaIcone);
            Intent intent = new Intent(this, inicio.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /*Request code*/, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Ouvir Você informa:")
                    .setTicker("Ticker Alerta")
                    .setContentText(strMsg)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setVibrate(vibracao)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify( 1 /* ID of notification */, notificationBuilder.build());

                //Inicializa o toque do sino
                MediaPlayer mp = MediaPlayer.create(this,R.raw.caixa);
                // Releasing the player once playback ends frees its resources; each alert creates
                // a new player.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mp.start();


        }else {
            // The silent branch always shows the fixed text, not strMsg.
            inicio.ContaIcone++;
            ShortcutBadger.applyCount(this, inicio.ContaIcone);
            Intent intent = new Intent(this, inicio.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /*Request code*/, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Ouvir Você informa:")
                    .setTicker("Ticker Alerta")
                    .setContentText("Novas mensagens. Click e confira")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify( 1 /* ID of notification */, notificationBuilder.build());
        }
    }


    /**
     * MODE_PRIVATE overwrites "Notificacao", so it holds only the latest message. A write error is
     * only printed.
     */
    public void GravaMensagem(String Texto){
        try {
            FileOutputStream GravandoDados = openFileOutput("Notificacao", Context.MODE_PRIVATE);
            GravandoDados.write(Texto.getBytes());
            GravandoDados.close();
        }catch (IOException e) {
            e.printStackTrace();
        }

    }

}
