/*
 * Tests the inicio screen: a city's logo is downloaded, cached under external storage and shown,
 * and a city without one gets logo1. It also checks the toast for a service that isn't offered,
 * and the prompt raised at start when an occurrence is still waiting to be sent. Each screen reads
 * its city from CidadeSel, so that file is written before the activity is built.
 */
package br.com.fenledex.ouvirvoce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InicioTest extends Apoio {

    /**
     * Returns the drawable resource the logo ImageView was created from, so a test can tell the
     * built-in logo1 from anything else.
     */
    private static int logo(inicio tela) {
        return shadowOf(((ImageView) tela.findViewById(R.id.imageLogo2)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mostraEGuardaOLogoDaCidade() throws Exception {
        grava("Vrs", "1.0");
        grava("CidadeSel", "Belo+Horizonte");
        File cache = new File(Environment.getExternalStorageDirectory(), "OuvirVoce/LogoPref.png");
        inicio tela = Robolectric.buildActivity(inicio.class).setup().get();
        // Waits for both the cached file and the drawable, since each appears asynchronously.
        espera(cache::exists);
        assertEquals("1.0", ((TextView) tela.findViewById(R.id.LblVrs)).getText().toString());
        espera(() -> ((ImageView) tela.findViewById(R.id.imageLogo2)).getDrawable() != null);
        assertNotEquals(R.drawable.logo1, logo(tela));
    }

    @Test
    public void cidadeSemLogoMostraLogo1EServicosIndisponiveisAvisam() throws Exception {
        grava("CidadeSel", "Betim");
        inicio tela = Robolectric.buildActivity(inicio.class).setup().get();
        // Waits until the drawable is logo1, not merely set.
        espera(() -> ((ImageView) tela.findViewById(R.id.imageLogo2)).getDrawable() != null && logo(tela) == R.drawable.logo1);
        // For this city, ChamaAgua answers with a toast instead of opening a screen.
        tela.ChamaAgua(null);
        assertEquals("Serviço indisponível no momento", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ocorrenciaAguardandoEnvioPerguntaESimAbreRelatorios() throws Exception {
        // The row's Posicao, 'Aguardando envio', is what brings up the ATENÇÃO! prompt at start.
        // Pressing yes opens Relatorios.
        new BancoDados(app).getWritableDatabase().execSQL(
                "INSERT into ocorrencias (Cidade, Rua, Posicao) values ('Contagem', 'Rua A', 'Aguardando envio')");
        grava("CidadeSel", "Contagem");
        inicio tela = Robolectric.buildActivity(inicio.class).setup().get();
        espera(() -> dialogo() != null);
        assertEquals("ATENÇÃO!", titulo(dialogo()));
        aperta(DialogInterface.BUTTON_POSITIVE);
        espera(() -> shadowOf(tela).peekNextStartedActivity() != null);
        assertEquals(Relatorios.class.getName(), proxima(tela).getComponent().getClassName());
    }
}
