/*
 * Each test opens Form with a Departamento extra, location and camera permissions granted, a saved
 * Dados registration and the CidadesCallVox city list. Tests either fill manual mode, call Enviar
 * and check the protocol label, the ocorrencias table and what servidor received, or feed GPS
 * fixes and geocoder results through Robolectric shadows and check the screen. Sending completes
 * asynchronously, so checks after Enviar go through espera, while GPS and dialog steps only need
 * the main looper to run.
 */
package br.com.fenledex.ouvirvoce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FormTest extends Apoio {
    private Form tela;
    private ActivityController<Form> controle;

    @Before
    public void abre() throws Exception {
        // Permissions are granted before the activity is built, so Form already holds them during
        // setup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Dados supplies the phone number that sent occurrences carry, which the first test checks
        // as 31955554444.
        grava("Dados", "Ana Dias#Contagem##Centro#Rua B#20#31955554444#");
        grava("CidadesCallVox", "Belo Horizonte#Contagem#Betim#");
        controle = Robolectric.buildActivity(Form.class, new Intent(app, Form.class).putExtra("Departamento", "Iluminação Pública"))
                .setup();
        tela = controle.get();
        // Runs whatever setup posted to the main looper, so the screen has settled before a test
        // touches it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void escreve(int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    private String texto(int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /**
     * Position 1 of spnModo is manual mode. The looper must run after selecting it so the mode
     * change takes effect before the address fields are filled.
     */
    private void modoManual(String rua) {
        ((Spinner) tela.findViewById(R.id.spnModo)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) tela.findViewById(R.id.spnCidades)).setSelection(2);
        escreve(R.id.TxtBairroReg, "Centro");
        escreve(R.id.TxtRuaReg, rua);
        escreve(R.id.TxtNumeroReg, "15");
    }

    private Cursor linha() {
        // Reads only the first row, which is enough for tests that store a single occurrence. The
        // test that stores two uses its own query filtered by Rua.
        Cursor c = new BancoDados(app).getReadableDatabase().rawQuery("SELECT Protocolo, Posicao, Rua, Cidade FROM ocorrencias", null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void modoManualEnviaEGuardaOProtocoloSemFotosParaEnviar() throws Exception {
        modoManual("Rua das Flores");
        tela.Enviar(null);
        // The label can hold other text first; only a 'Protocolo:' prefix means the server's reply
        // has arrived.
        espera(() -> texto(R.id.LblProtocolo).startsWith("Protocolo:"));
        assertEquals("Protocolo: 1001", texto(R.id.LblProtocolo));
        Map<String, String> enviada = servidor.ocorrencias.get("1001");
        assertEquals("Rua das Flores", enviada.get("rua"));
        assertEquals("Contagem", enviada.get("cidade"));
        assertEquals("31955554444", enviada.get("telefone"));
        Cursor c = linha();
        assertEquals("1001", c.getString(0));
        // After a successful send the row's Posicao is 'Enviado para empreiteira'. An offline send
        // leaves 'Aguardando envio' instead.
        assertEquals("Enviado para empreiteira", c.getString(1));
        // No photo was taken, so the fotos folder must exist and be empty. list() returns null for
        // a missing folder, and that would fail this assert.
        assertArrayEquals(new String[0], new File(servidor.ftpFotos, "fotos").list());
    }

    @Test
    public void modoManualRecusaRuaVaziaEOfflineGuardaParaDepois() throws Exception {
        modoManual("");
        // An empty street is refused before anything is stored, so the ocorrencias table still has
        // 0 rows.
        tela.Enviar(null);
        assertEquals("CAMPO VAZIO", titulo(dialogo()));
        assertEquals(0, new BancoDados(app).getReadableDatabase().rawQuery("SELECT ID FROM ocorrencias", null).getCount());

        // With no active network the occurrence is stored at once as 'Aguardando envio', with no
        // wait, and nothing reaches servidor.
        rede(false);
        escreve(R.id.TxtRuaReg, "Rua das Flores");
        tela.Enviar(null);
        assertEquals("Ocorrência Registrada", texto(R.id.LblProtocolo));
        assertEquals("Aguardando envio", linha().getString(1));
        assertTrue(servidor.ocorrencias.isEmpty());
    }

    @Test
    public void simbolosChegamInteirosESemRespostaNaoRepeteOProtocoloAnterior() throws Exception {
        // Characters such as '&', '#' and '=' must reach the server unchanged, in both the street
        // and the description.
        modoManual("Rua A & B #2");
        escreve(R.id.TxtDescr, "poste 3=quebrado");
        tela.Enviar(null);
        espera(() -> texto(R.id.LblProtocolo).startsWith("Protocolo:"));
        assertEquals("Rua A & B #2", servidor.ocorrencias.get("1001").get("rua"));
        assertEquals("Lampada queimada - poste 3=quebrado", servidor.ocorrencias.get("1001").get("motivo"));

        // Making this host unreachable makes the second send fail. Its row must keep a null
        // Protocolo rather than reuse 1001 from the first send.
        servidor.foraDoAr.add("www.app-server.example");
        modoManual("Rua C");
        tela.Enviar(null);
        // Waits on visibility rather than text, because no 'Protocolo:' prefix ever appears for a
        // failed send.
        espera(() -> tela.findViewById(R.id.LblProtocolo).getVisibility() == View.VISIBLE);
        assertEquals("Ocorrência Registrada", texto(R.id.LblProtocolo));
        Cursor c = new BancoDados(app).getReadableDatabase().rawQuery("SELECT Protocolo, Posicao FROM ocorrencias WHERE Rua = 'Rua C'", null);
        assertTrue(c.moveToFirst());
        assertNull(c.getString(0));
        assertEquals("Aguardando envio", c.getString(1));
    }

    /**
     * Simulates one GPS fix with 5 m accuracy, stamped with the current time. It then advances the
     * looper 2 s so the screen's location handling runs.
     */
    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void modoPadraoGravaAPosicaoEBuscaRuaSemNomeNoNominatim() throws Exception {
        Address a = new Address(Locale.getDefault());
        a.setSubAdminArea("Belo Horizonte");
        a.setSubLocality("Funcionários");
        a.setThoroughfare("Unnamed Road");
        shadowOf(tela.geocoder).setFromLocation(Collections.singletonList(a));
        // The record-position button starts disabled and must be enabled after the two fixes
        // below.
        assertFalse(tela.findViewById(R.id.btnGravaPos).isEnabled());
        fix(-19.9246, -43.9351);
        fix(-19.9247, -43.9350);
        assertTrue(tela.findViewById(R.id.btnGravaPos).isEnabled());
        // The city spinner follows the geocoder's SubAdminArea.
        assertEquals("Belo Horizonte", ((Spinner) tela.findViewById(R.id.spnCidades)).getSelectedItem());

        // GravaPos fills the neighbourhood from SubLocality at once. 'Unnamed Road' is replaced by
        // a street looked up in Nominatim, which arrives later, hence the wait.
        tela.GravaPos(null);
        assertEquals("Funcionários", texto(R.id.TxtBairroReg));
        espera(() -> texto(R.id.TxtRuaReg).equals("Rua da Bahia"));

        tela.Enviar(null);
        espera(() -> texto(R.id.LblProtocolo).startsWith("Protocolo:"));
        Map<String, String> enviada = servidor.ocorrencias.get("1001");
        assertEquals("-19.9247", enviada.get("latitude"));
        // The numero field carries the last fix as text. Its longitude, -43.9350, shows as -43.935
        // without the trailing zero.
        assertEquals("Lat: -19.9247 - Lon: -43.935", enviada.get("numero"));
        assertEquals("Rua da Bahia", enviada.get("rua"));
    }

    @Test
    public void geocoderSemEnderecoOuSemCidadeEServicoFalhoNaoDerrubamATela() throws Exception {
        // An empty geocoder result must not keep the button from being enabled. An Address with no
        // fields set must still let LblLatRandom update, to -19.9248 here.
        shadowOf(tela.geocoder).setFromLocation(Collections.<Address>emptyList());
        fix(-19.9246, -43.9351);
        fix(-19.9247, -43.9350);
        assertTrue(tela.findViewById(R.id.btnGravaPos).isEnabled());
        shadowOf(tela.geocoder).setFromLocation(Collections.singletonList(new Address(Locale.getDefault())));
        fix(-19.9248, -43.9349);
        assertEquals("-19.9248", texto(R.id.LblLatRandom));

        // A connection failure shows only the error code as a toast: 7 here.
        tela.onConnectionFailed(new ConnectionResult(7));
        assertEquals("7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausadaNaoContaSatelitesNemSegueOGpsEAoVoltarSegue() throws Exception {
        String antes = texto(R.id.LblLatRandom);
        // While paused, 31 s pass without the no-satellite dialog, and a new fix leaves
        // LblLatRandom unchanged. After resume, the next fix is shown again.
        controle.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(dialogo());
        fix(-19.9246, -43.9351);
        assertEquals(antes, texto(R.id.LblLatRandom));

        controle.resume();
        fix(-19.9247, -43.9350);
        assertEquals("-19.9247", texto(R.id.LblLatRandom));
    }

    @Test
    public void semSateliteEm30sOferecePassarAoModoManual() throws Exception {
        // 31 s is just past the 30 s after which the no-satellite dialog opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("SEM SINAL DE SATÉLITE", titulo(dialogo()));
        aperta(DialogInterface.BUTTON_POSITIVE);
        assertEquals("O que deseja fazer?", titulo(dialogo()));
        ((AlertDialog) dialogo()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing item 2 of the list put spnModo at position 1, manual mode, and enabled sending.
        assertEquals(1, ((Spinner) tela.findViewById(R.id.spnModo)).getSelectedItemPosition());
        assertTrue(tela.findViewById(R.id.btnEnviar).isEnabled());
    }

    @Test
    public void gpsDesligadoLevaAsConfiguracoesDeLocalizacao() throws Exception {
        // The provider must be off before the activity is built, because the check runs while it
        // starts. That is why this test builds a second Form instead of using tela.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Form outra = Robolectric.buildActivity(Form.class, new Intent(app, Form.class).putExtra("Departamento", "Iluminação Pública"))
                .setup().get();
        assertEquals("O GPS DO SEU CELULAR ESTÁ DESATIVADO", titulo(dialogo()));
        aperta(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the location settings and then inicio. proxima consumes one
        // intent per call, so the two asserts read them in start order.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, proxima(outra).getAction());
        assertEquals(inicio.class.getName(), proxima(outra).getComponent().getClassName());
    }

    @Test
    public void vozPreencheOBairro() throws Exception {
        // A RESULT_OK answer of 'bairro santa efigênia' must yield 'Santa Efigênia': the leading
        // 'bairro' is dropped and each remaining word is capitalised.
        tela.btnMicBairro(null);
        Intent voz = shadowOf(tela).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voz.getAction());
        shadowOf(tela).receiveResult(voz, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Collections.singletonList("bairro santa efigênia"))));
        assertEquals("Santa Efigênia", texto(R.id.TxtBairroReg));
    }

    @Test
    public void fotoTiradaVaiPorFtpDepoisDoProtocoloEAApagadaNaoVai() throws Exception {
        modoManual("Rua das Flores");
        // Each pass starts the camera and answers with an 8×8 bitmap. The two photos are saved as
        // 1-1.jpg and 1-2.jpg in the OuvirVoce folder of external storage.
        for (int foto = 1; foto <= 2; foto++) {
            tela.chamaCamera(null);
            Intent camera = shadowOf(tela).getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            shadowOf(tela).receiveResult(camera, Activity.RESULT_OK,
                    new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        }
        File pasta = new File(Environment.getExternalStorageDirectory(), "OuvirVoce");
        assertTrue(new File(pasta, "1-2.jpg").exists());
        // Deleting photo 2 must keep it from being uploaded.
        tela.DeletaFoto2(null);

        tela.Enviar(null);
        // The wait needs both conditions: 1-1.jpg has reached the FTP fotos folder and the local
        // OuvirVoce folder is empty.
        espera(() -> new File(servidor.ftpFotos, "fotos/1-1.jpg").exists() && pasta.list().length == 0);
        assertArrayEquals(new String[]{"1-1.jpg"}, new File(servidor.ftpFotos, "fotos").list());
    }
}
