package br.com.fenledex.ouvirvoce;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import servidor.Servidor;

/**
 * The start (see README): the back-end stand-in comes up, Robolectric launches the app's launcher
 * activity as the launcher would, and each screen the app opens is opened in turn and named, until
 * one waits for the user. Run with: mvn -B test -Dtest=Partida
 */
@RunWith(RobolectricTestRunner.class)
public class Partida {

    @Test
    @SuppressWarnings("unchecked")
    public void inicia() throws Exception {
        Servidor.inicia();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Class<? extends Activity> tela = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(tela, intent).setup().get();
            System.out.println("Ouvir Você: tela " + tela.getSimpleName());
            intent = null;
            for (int i = 0; i < 500 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }
}
