package br.com.fenledex.ouvirvoce;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Apoio {

    @Test
    public void primeiroInicioSemRedeGravaVersaoEAbreCadastro() throws Exception {
        rede(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        espera(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("1.0", le("Vrs"));
        assertEquals(dados.class.getName(), proxima(main).getComponent().getClassName());
    }

    @Test
    public void permissaoRecusadaMostraAviso() throws Exception {
        rede(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        espera(() -> shadowOf(main).getLastRequestedPermission() != null);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Sobre a PERMISSÃO", titulo(dialogo()));
    }
}
