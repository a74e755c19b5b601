/*
 * Tests the two Firebase services. A received message is saved to Notificacao and posted as
 * notification 1. Depending on the Preferencias line written first, it shows its own text with the
 * default sound or a generic text in silence. A refreshed token is sent to servidor together with
 * the stored Lojas text.
 */
package br.com.fenledex.ouvirvoce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MensagensTest extends Apoio {

    @Before
    public void preparaSino() {
        // The static field lives beyond a single test, so it is cleared before each one to keep a
        // value from an earlier test from carrying over.
        MyFirebaseMessagingService.StrPreferencias = null;
        // Gives the bell resource a known data source, so a player the service creates for it can
        // be prepared.
        campainha();
    }

    private Notification recebe(String preferencias) throws Exception {
        grava("Preferencias", preferencias);
        // Calls onMessageReceived directly with a 'message' data entry, which becomes both the
        // saved text and the notification text.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("servidor", Collections.singletonMap("message", "Oi"), null));
        assertEquals("Oi", le("Notificacao"));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void dentroDoHorarioNotificaOTextoComSom() throws Exception {
        Notification n = recebe("0,17,0,0,0,0,235959");
        assertEquals("Oi", shadowOf(n).getContentText());
        assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
        // Tapping the notification opens inicio.
        assertEquals(inicio.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void foraDoHorarioOuDesativadoNotificaEmSilencio() throws Exception {
        // The first line swaps the last two fields of the sounding case; the second sets the fifth
        // field to 1. Both must give the generic text with no sound.
        for (String preferencias : new String[]{"0,17,0,0,0,235959,0", "0,17,0,0,1,0,235959"}) {
            Notification n = recebe(preferencias);
            assertEquals("Novas mensagens. Click e confira", shadowOf(n).getContentText());
            assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
            // Silent here means no DEFAULT_SOUND flag and no vibration pattern.
            assertNull(n.vibrate);
        }
    }

    @Test
    public void tokenNovoVaiAoServidorComAsLojas() throws Exception {
        grava("Lojas", "Loja São João");
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        // Accents are stripped from the store names before sending: 'Loja São João' arrives as
        // 'Loja Sao Joao', keyed by the current token.
        assertEquals("Loja Sao Joao", servidor.tokens.get(FirebaseInstanceId.getInstance().getToken()));
    }
}
