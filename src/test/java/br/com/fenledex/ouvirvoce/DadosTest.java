/*
 * Drives the dados screen through PesquisaDados(null) and checks the outcome in three places: the
 * dialog shown, the files Dados, MeuID and CidadeSel, and what servidor recorded under the phone
 * number. Saving completes asynchronously, so successful saves are awaited through the next
 * started activity. Each test starts with a three-city CidadesOuvirVoce list, so the city spinner
 * has a known order.
 */
package br.com.fenledex.ouvirvoce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DadosTest extends Apoio {

    @Before
    public void cidades() throws Exception {
        // Spinner positions follow this order: position 1 is Contagem, and position 0, Belo
        // Horizonte, is what a form saved without touching the spinner ends up with.
        grava("CidadesOuvirVoce", "Belo Horizonte#Contagem#São João del Rei#");
    }

    /**
     * Fills every field the saves need except the city, which keeps the spinner's current
     * selection.
     */
    private static void preenche(dados tela, String nome, String cel) {
        ((EditText) tela.findViewById(R.id.LblNome)).setText(nome);
        ((EditText) tela.findViewById(R.id.TxtBairroReg)).setText("Centro");
        ((EditText) tela.findViewById(R.id.TxtRuaReg)).setText("Rua B");
        ((EditText) tela.findViewById(R.id.TxtNumeroReg)).setText("20");
        ((EditText) tela.findViewById(R.id.TxtCel)).setText(cel);
    }

    private static String texto(dados tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    @Test
    public void camposVaziosECelularForaDoFormatoSaoRecusados() throws Exception {
        dados tela = Robolectric.buildActivity(dados.class).setup().get();
        // With nothing typed, the first check to fail is the name, so the dialog asks for NOME.
        tela.PesquisaDados(null);
        assertEquals("Campo vazio", titulo(dialogo()));
        assertEquals("Por favor, digite seu NOME", mensagem(dialogo()));

        // A phone number with spaces and parentheses fails the format check and no Dados file is
        // written. The accepted form in the other tests is eleven bare digits.
        preenche(tela, "Ana Dias", "(31) 9555 5444");
        tela.PesquisaDados(null);
        assertEquals("FORMATO INVÁLIDO", titulo(dialogo()));
        assertNull(le("Dados"));
    }

    @Test
    public void cadastroSemEmailGravaDadosEAbrePreferenciasEReabertoMostraOsEGravaDeNovo() throws Exception {
        dados tela = Robolectric.buildActivity(dados.class).setup().get();
        preenche(tela, "Ana Dias", "31955554444");
        ((Spinner) tela.findViewById(R.id.spnCidades)).setSelection(1);
        tela.PesquisaDados(null);
        // The save finishes asynchronously, so the test waits for the next screen instead of
        // checking right away.
        espera(() -> shadowOf(tela).peekNextStartedActivity() != null);
        assertEquals(Preferencias.class.getName(), proxima(tela).getComponent().getClassName());
        // Fields are joined with '#' and the line also ends with one. The field between Contagem
        // and Centro is empty here, as in every save in this class.
        assertEquals("Ana Dias#Contagem##Centro#Rua B#20#31955554444#", le("Dados"));
        // MeuID must hold the code servidor recorded for this client, looked up by phone number.
        assertEquals(servidor.clientes.get("31955554444").get("codigo"), le("MeuID"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), servidor.clientes.get("31955554444").get("token"));
        assertEquals("Contagem", le("CidadeSel"));

        dados reaberta = Robolectric.buildActivity(dados.class).setup().get();
        assertEquals("Ana Dias", texto(reaberta, R.id.LblNome));
        assertEquals("Rua B", texto(reaberta, R.id.TxtRuaReg));
        assertEquals("31955554444", texto(reaberta, R.id.TxtCel));
        assertEquals("Contagem", ((Spinner) reaberta.findViewById(R.id.spnCidades)).getSelectedItem());
        assertEquals(le("MeuID"), texto(reaberta, R.id.TxtMeuID));

        // Saving again from a reopened screen must keep the same code and update the server's
        // record for that phone (rua becomes Rua C) rather than change MeuID.
        String codigo = le("MeuID");
        ((EditText) reaberta.findViewById(R.id.TxtRuaReg)).setText("Rua C");
        reaberta.PesquisaDados(null);
        espera(() -> shadowOf(reaberta).peekNextStartedActivity() != null);
        assertEquals(codigo, le("MeuID"));
        assertEquals("Rua C", servidor.clientes.get("31955554444").get("rua"));
    }

    @Test
    public void clienteComSenhaSoPassaComASenhaCerta() throws Exception {
        dados tela = Robolectric.buildActivity(dados.class).setup().get();
        preenche(tela, "João Lima", "31977776666");
        tela.PesquisaDados(null);
        // For this number the first attempt is refused and the password fields appear. The test
        // waits for TxtSnh to become visible, because that happens only after the server answers.
        espera(() -> tela.findViewById(R.id.TxtSnh).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.LblSnh1).getVisibility());
        assertEquals("DADOS INCOMPATÍVEIS", titulo(dialogo()));
        assertNull(le("Dados"));

        ((EditText) tela.findViewById(R.id.TxtSnh)).setText("segredo");
        tela.PesquisaDados(null);
        espera(() -> shadowOf(tela).peekNextStartedActivity() != null);
        assertEquals("502", le("MeuID"));
        assertEquals("João Lima#Belo Horizonte##Centro#Rua B#20#31977776666#", le("Dados"));
    }
}
