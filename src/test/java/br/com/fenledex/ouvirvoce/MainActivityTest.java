/*
 * Tests MainActivity's start-up routing. Without Dados it opens dados; with Dados and MeuID it
 * opens inicio and passes the city in an extra. Along the way it records the version in Vrs, saves
 * the two city lists when there is a network, and installs the home-screen shortcut only once.
 * WRITE_EXTERNAL_STORAGE is granted in every test except the one that checks the refusal dialog.
 */
package br.com.fenledex.ouvirvoce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;

import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Apoio {

    @Test
    public void primeiroInicioSemRedeGravaVersaoEAbreCadastro() throws Exception {
        // Even offline, start-up writes Vrs and moves on to dados.
        rede(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        espera(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("1.0", le("Vrs"));
        assertEquals(dados.class.getName(), proxima(main).getComponent().getClassName());
    }

    @Test
    public void primeiroInicioComRedeBaixaAsCidadesEInstalaOAtalhoUmaVez() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        espera(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Each downloaded list is saved to its own file, byte for byte as checked here.
        assertEquals("Belo Horizonte#Contagem#São João del Rei#", le("CidadesOuvirVoce"));
        assertEquals("Belo Horizonte#Contagem#Betim#", le("CidadesCallVox"));
        assertEquals(dados.class.getName(), proxima(main).getComponent().getClassName());
        List<Intent> atalhos = shadowOf(app).getBroadcastIntents();
        // Exactly one INSTALL_SHORTCUT broadcast is sent, named 'Ouvir Você'.
        assertEquals(1, atalhos.size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", atalhos.get(0).getAction());
        assertEquals("Ouvir Você", atalhos.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // A second start in the same app must not add another shortcut broadcast.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void segundaListaSemRespostaNaoGravaAPrimeiraNoLugarESegue() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the second host unreachable, CidadesCallVox must stay absent rather than receive
        // the first list's contents. Start-up still goes on to dados.
        servidor.foraDoAr.add("servidor-secundario.example");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        espera(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("Belo Horizonte#Contagem#São João del Rei#", le("CidadesOuvirVoce"));
        assertNull(le("CidadesCallVox"));
        assertEquals(dados.class.getName(), proxima(main).getComponent().getClassName());
    }

    @Test
    public void comCadastroAbreOInicio() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both Dados and MeuID present, inicio is opened and the second '#' field of Dados,
        // Belo Horizonte, goes in the Cidade extra.
        grava("Dados", "Maria Souza#Belo Horizonte##Centro#Rua A#10#31988887777#");
        grava("MeuID", "501");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        espera(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent inicio = proxima(main);
        assertEquals(inicio.class.getName(), inicio.getComponent().getClassName());
        assertEquals("Belo Horizonte", inicio.getStringExtra("Cidade"));
    }

    @Test
    public void permissaoRecusadaMostraAviso() throws Exception {
        rede(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the permission request is made, then answers it by calling
        // onRequestPermissionsResult directly with a denial.
        espera(() -> shadowOf(main).getLastRequestedPermission() != null);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Sobre a PERMISSÃO", titulo(dialogo()));
    }
}
