/*
 * Tests the Preferencias screen. GravaPreferencia writes the two hour spinners and the check boxes
 * as a seven-field comma-separated line and opens inicio. A reopened screen reads that line back
 * into the widgets, and an empty or short file falls back to defaults. Unchecking Desativar plays
 * the bell through a MediaPlayer.
 */
package br.com.fenledex.ouvirvoce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PreferenciasTest extends Apoio {

    @Test
    public void gravaOsSeteCamposEAbreOInicioEReabertaMostraOs() throws Exception {
        Preferencias tela = Robolectric.buildActivity(Preferencias.class).setup().get();
        ((Spinner) tela.findViewById(R.id.spHoraFinal)).setSelection(8);
        ((CheckBox) tela.findViewById(R.id.checkSabado)).setChecked(true);
        tela.GravaPreferencia(null);
        // The first field is the untouched start position, 2, then the chosen end position, 8, and
        // a 1 for the checked Saturday box. Reopening must restore each of them.
        assertEquals("2,8,1,0,0,80000,140000", le("Preferencias"));
        assertEquals(inicio.class.getName(), proxima(tela).getComponent().getClassName());

        Preferencias reaberta = Robolectric.buildActivity(Preferencias.class).setup().get();
        assertEquals(2, ((Spinner) reaberta.findViewById(R.id.spHoraInicial)).getSelectedItemPosition());
        assertEquals(8, ((Spinner) reaberta.findViewById(R.id.spHoraFinal)).getSelectedItemPosition());
        assertTrue(((CheckBox) reaberta.findViewById(R.id.checkSabado)).isChecked());
        assertFalse(((CheckBox) reaberta.findViewById(R.id.checkDomingo)).isChecked());
        assertFalse(((CheckBox) reaberta.findViewById(R.id.checkDesativar)).isChecked());
    }

    @Test
    public void arquivoVazioOuIncompletoAbreComOPadrao() throws Exception {
        // An empty file opens with end position 14.
        grava("Preferencias", "");
        Preferencias vazia = Robolectric.buildActivity(Preferencias.class).setup().get();
        assertEquals(14, ((Spinner) vazia.findViewById(R.id.spHoraFinal)).getSelectedItemPosition());

        // With only two fields, end position 10 is still applied and the missing boxes stay
        // unchecked.
        grava("Preferencias", "4,10");
        Preferencias incompleta = Robolectric.buildActivity(Preferencias.class).setup().get();
        assertEquals(10, ((Spinner) incompleta.findViewById(R.id.spHoraFinal)).getSelectedItemPosition());
        assertFalse(((CheckBox) incompleta.findViewById(R.id.checkSabado)).isChecked());
    }

    @Test
    public void desmarcarDesativarTocaOSino() throws Exception {
        campainha();
        MediaPlayer[] sino = {null};
        // Captures any MediaPlayer the screen creates. None must exist after the first click,
        // which checks the box.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sino[0] = player);
        CheckBox desativar = Robolectric.buildActivity(Preferencias.class).setup().get().findViewById(R.id.checkDesativar);
        desativar.performClick();
        assertNull(sino[0]);
        // The second click unchecks the box, and only then is a player created and started.
        desativar.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sino[0]).getState());
    }
}
