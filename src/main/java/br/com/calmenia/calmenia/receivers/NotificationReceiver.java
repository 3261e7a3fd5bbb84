/*
 * Handles Parse push broadcasts: the Parse base receiver runs first, then the JSON in the
 * com.parse.Data extra is read and dispatched on extras.tipo. For reserva, comandaPayment and
 * comandaUpdate it posts a system notification when the app is in the background and always sends
 * an app-wide broadcast (RESERVARECEIVED or COMANDARECEIVED) so open screens can react. For pedido
 * it does one or the other: a notification that opens MainActivity with the order id when
 * backgrounded, otherwise a NOTIFICACAORECEIVED broadcast. JSON errors are printed and
 * NullPointerExceptions are logged, so a malformed push is dropped without crashing the receiver.
 */
package br.com.calmenia.calmenia.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import br.com.calmenia.calmenia.MainActivity;
import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.application.JustRestaurant;
import br.com.calmenia.calmenia.custom.AppLifeCycle;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends ParsePushBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // Lets Parse run its default push handling before the custom payload is read. Parse
            // 1.17.3 throws on a push without alert or title (it builds a null notification).
            try {
                super.onReceive(context, intent);
            } catch (NullPointerException e) {
            }

            // A broadcast without extras is ignored after the base handling.
            Bundle extras = intent.getExtras();

            if (extras != null) {
                String jsonData = extras.getString("com.parse.Data");
                try {
                    JSONObject dataJson = new JSONObject(jsonData);

                    // Missing extras or tipo throws JSONException, so nothing is shown; a tipo
                    // matching no branch is silently ignored.
                    if(dataJson.getJSONObject("extras").getString("tipo").equals("reserva")) {
                        // Only a backgrounded app gets a system notification; the broadcast below
                        // is sent either way.
                        if (AppLifeCycle.isBackGround()) {
                            Intent intent1 = new Intent(JustRestaurant.getAppContext(), MainActivity.class);
                            intent1.putExtra("mensagem", dataJson.getJSONObject("extras").getString("mensagem"));
                            intent1.setAction("RESERVARECEIVED");
                            // Request code 0 with the same target and action yields the same
                            // PendingIntent, so FLAG_UPDATE_CURRENT replaces its extras with this
                            // message; FLAG_ONE_SHOT lets it fire once.
                            PendingIntent pIntent = PendingIntent.getActivity(JustRestaurant.getAppContext(), 0, intent1, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification n = new NotificationCompat.Builder(JustRestaurant.getAppContext())
                                    .setContentTitle(dataJson.getJSONObject("extras").getString("mensagem"))
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentIntent(pIntent)
                                    .setAutoCancel(true).build();

                            // Adds FLAG_SHOW_LIGHTS; auto-cancel was already set through the
                            // builder.
                            n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

                            NotificationManager notificationManager =
                                    (NotificationManager) JustRestaurant.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

                            // Every branch posts with id 0, so a new push replaces whichever
                            // notification this receiver showed last.
                            notificationManager.notify(0, n);
                        }
                        // Implicit broadcast by action string, carrying the message for any
                        // registered listener in the app.
                        Intent i = new Intent("RESERVARECEIVED");
                        i.putExtra("mensagem", dataJson.getJSONObject("extras").getString("mensagem"));
                        JustRestaurant.getAppContext().sendBroadcast(i);
                    } else if(dataJson.getJSONObject("extras").getString("tipo").equals("comandaPayment")) {
                        //If the app is on Background the user will receive a Notification
                        if (AppLifeCycle.isBackGround()) {
                            Intent intent1 = new Intent(JustRestaurant.getAppContext(), MainActivity.class);
                            intent1.putExtra("mensagem", dataJson.getJSONObject("extras").getString("mensagem"));
                            intent1.setAction("COMANDARECEIVED");
                            PendingIntent pIntent = PendingIntent.getActivity(JustRestaurant.getAppContext(), 0, intent1, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification n = new NotificationCompat.Builder(JustRestaurant.getAppContext())
                                    .setContentTitle(dataJson.getJSONObject("extras").getString("mensagem"))
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentIntent(pIntent)
                                    .setAutoCancel(true).build();

                            n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

                            NotificationManager notificationManager =
                                    (NotificationManager) JustRestaurant.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

                            notificationManager.notify(0, n);
                        }
                        Intent i = new Intent("COMANDARECEIVED");
                        i.putExtra("mensagem", dataJson.getJSONObject("extras").getString("mensagem"));
                        JustRestaurant.getAppContext().sendBroadcast(i);
                    } else if(dataJson.getJSONObject("extras").getString("tipo").equals("comandaUpdate")){
                        //If the app is on Background the user will receive a Notification
                        if (AppLifeCycle.isBackGround()) {
                            Intent intent1 = new Intent(JustRestaurant.getAppContext(), MainActivity.class);
                            // This intent carries no mensagem extra, unlike the other branches.
                            intent1.setAction("COMANDARECEIVED");
                            PendingIntent pIntent = PendingIntent.getActivity(JustRestaurant.getAppContext(), 0, intent1, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification n = new NotificationCompat.Builder(JustRestaurant.getAppContext())
                                    .setContentTitle(dataJson.getJSONObject("extras").optString("mensagem"))
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentIntent(pIntent)
                                    .setAutoCancel(true).build();

                            n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

                            NotificationManager notificationManager =
                                    (NotificationManager) JustRestaurant.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

                            notificationManager.notify(0, n);
                        }
                        Intent i = new Intent("COMANDARECEIVED");
                        // Sent without a message, so listeners receive only the action.
                        JustRestaurant.getAppContext().sendBroadcast(i);
                    } else if(dataJson.getJSONObject("extras").getString("tipo").equals("pedido")){
                        // Unlike the other types, pedido either notifies or broadcasts, never
                        // both.
                        if (AppLifeCycle.isBackGround()) {
                            Intent intent1 = new Intent(JustRestaurant.getAppContext(), MainActivity.class);
                            intent1.setAction("NOTIFICACAORECEIVED");
                            intent1.putExtra("pedido", true);
                            // pedidoid is required; without it a JSONException drops the push
                            // before anything is shown.
                            intent1.putExtra("id", dataJson.getJSONObject("extras").getString("pedidoid"));
                            PendingIntent pIntent = PendingIntent.getActivity(JustRestaurant.getAppContext(), 0, intent1, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification n = new NotificationCompat.Builder(JustRestaurant.getAppContext())
                                    .setContentTitle(dataJson.getJSONObject("extras").getString("mensagem"))
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentIntent(pIntent)
                                    .setAutoCancel(true).build();

                            n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

                            NotificationManager notificationManager =
                                    (NotificationManager) JustRestaurant.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

                            notificationManager.notify(0, n);
                        } else {
                            // The foreground broadcast repeats tipo, mensagem, the pedido flag and
                            // the order id so the open screen can act directly.
                            Intent i = new Intent("NOTIFICACAORECEIVED");
                            i.putExtra("tipo", dataJson.getJSONObject("extras").getString("tipo"));
                            i.putExtra("mensagem", dataJson.getJSONObject("extras").getString("mensagem"));
                            i.putExtra("pedido", true);
                            i.putExtra("id", dataJson.getJSONObject("extras").getString("pedidoid"));
                            JustRestaurant.getAppContext().sendBroadcast(i);

                        }
                    }

                } catch (JSONException e) {
                    // The push is discarded after printing the error; no notification or broadcast
                    // is sent.
                    e.printStackTrace();
                }
            }
        }catch (NullPointerException e){
            // Any NullPointerException in the handling above lands here and is only logged, so the
            // push is lost quietly.
            Log.e("Erro Push", "Erro ao receber push notification");
        }
    }
}
