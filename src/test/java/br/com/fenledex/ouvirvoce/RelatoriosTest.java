/*
 * Robolectric tests of the Relatorios screen against servidor, which is inherited from Apoio along
 * with the waiting and dialog helpers. Each test seeds the app's ocorrencias table with rows
 * waiting to be sent, opens the screen, and checks both the local row and what servidor recorded.
 * cadastro stores the user's data and ID before the database is opened. aguardando inserts a row,
 * linha reads one back and abre opens the screen, while enviada chains them into an occurrence the
 * server accepted as protocol 1001. GeocoderDoAparelho replaces the device's Geocoder with an
 * answer chosen by a static field that each test sets first.
 */
package br.com.fenledex.ouvirvoce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RelatoriosTest extends Apoio {
    private SQLiteDatabase db;

    @Before
    public void cadastro() throws Exception {
        // The client ID 501 stored next is the one that reappears in the FTP error file name
        // checked in envioRecusadoDeixaArquivoDeErroNoFtpENotifica (Erro_501_...).
        grava("Dados", "Ana Dias#Contagem##Centro#Rua B#20#31955554444#");
        grava("MeuID", "501");
        db = new BancoDados(app).getWritableDatabase();
    }

    /**
     * Inserts one waiting row with empty Lat and Lon and the city and street bound as parameters;
     * the tests read the first insert back as ID "1" and the next as "2", so they rely on IDs
     * starting fresh in each test.
     */
    private void aguardando(String cidade, String rua) {
        db.execSQL("INSERT into ocorrencias (Reclamante, Cidade, Bairro, Rua, Numero, Referencia, Lat, Lon, Data, Hora_Inicial, Posicao, "
                + "Data_Posicao, Motivo, Departamento) values ('Ana Dias', ?, 'Centro', ?, '15', '', '', '', '01/12/2026', '10:00:00', "
                + "'Aguardando envio', '01/12/2026', 'Lâmpada queimada - ', 'Iluminação Pública')", new Object[]{cidade, rua});
    }

    /**
     * Gives Protocolo, Posicao and Rua in that order, or null when no row has the ID;
     * deletarRemoveASelecionada relies on the null.
     */
    private String[] linha(String id) {
        Cursor c = db.rawQuery("SELECT Protocolo, Posicao, Rua FROM ocorrencias where ID = ?", new String[]{id});
        return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
    }

    /**
     * setup() runs the activity through to resume; the tests take PBar5 turning GONE as the end of
     * the screen's load, so later checks don't race it.
     */
    private Relatorios abre() {
        Relatorios tela = Robolectric.buildActivity(Relatorios.class).setup().get();
        espera(() -> tela.findViewById(R.id.PBar5).getVisibility() == View.GONE);
        return tela;
    }

    /** An occurrence sent on both sides: waiting, then sent by opening the reports. */
    private Relatorios enviada() {
        aguardando("Contagem", "Rua A");
        Relatorios tela = abre();
        // The row and the list adapter are waited on separately because each is updated on its
        // own; 1001 is the first protocol servidor hands out after its reset.
        espera(() -> "1001".equals(linha("1")[0]));
        espera(() -> ((ListView) tela.findViewById(R.id.ListDados)).getAdapter().getCount() == 1
                && "1001".equals(((ItemListView) ((ListView) tela.findViewById(R.id.ListDados)).getAdapter().getItem(0)).getProtocolo()));
        return tela;
    }

    private static void seleciona(Relatorios tela) {
        ListView lista = tela.findViewById(R.id.ListDados);
        // populateItems lays the adapter's rows out as children, so getChildAt(0) gives a view to
        // click rather than null.
        shadowOf(lista).populateItems();
        lista.performItemClick(lista.getChildAt(0), 0, 0);
    }

    @Test
    public void abrirEnviaAsAguardandoEMostraOStatusQueOServidorMudou() throws Exception {
        enviada();
        assertEquals("Enviado para empreiteira", linha("1")[1]);
        assertEquals("1", servidor.ocorrencias.get("1001").get("idresposta"));

        // The status changes only on the server, so the reopened screen must pull it back into
        // both the row and the list item, whose TxtColor background then comes from R.color.blue.
        servidor.defineStatus("1001", "OS Emitida");
        Relatorios reaberta = abre();
        espera(() -> "OS Emitida".equals(linha("1")[1]));
        ListView lista = reaberta.findViewById(R.id.ListDados);
        espera(() -> "OS Emitida".equals(((ItemListView) lista.getAdapter().getItem(0)).getPosicao()));
        shadowOf(lista).populateItems();
        assertEquals(R.color.blue, shadowOf(lista.getChildAt(0).findViewById(R.id.TxtColor).getBackground()).getCreatedFromResId());
    }

    /** The device's Geocoder (the host's part), by "resposta": an unnamed road in Funcionários, or as it answers in the country side or offline. */
    @Implements(Geocoder.class)
    public static class GeocoderDoAparelho {
        static String resposta;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maximo) throws IOException {
            Address a = new Address(Locale.getDefault());
            a.setSubLocality("Funcionários");
            a.setThoroughfare("Unnamed Road");
            // resposta is read on every call, so it must be set before abre; left null, the String
            // switch throws NullPointerException. The Address a is returned only for values other
            // than the three named ones.
            switch (resposta) {
                case "nenhum": return Collections.emptyList();
                case "sem rua": return Collections.singletonList(new Address(Locale.getDefault()));
                case "sem rede": throw new IOException("sem rede");
                default: return Collections.singletonList(a);
            }
        }
    }

    @Test
    @Config(shadows = GeocoderDoAparelho.class)
    public void ruaQueFaltaVemDoNominatimAntesDoEnvio() throws Exception {
        // The Geocoder gives only "Unnamed Road", so the street has to come from the reverse
        // lookup. The bairro "Funcionarios" has no accent because GravaForm2.php stores the
        // decoded parameters exactly as the app sent them.
        GeocoderDoAparelho.resposta = "rua sem nome";
        aguardando("Contagem", "");
        db.execSQL("UPDATE ocorrencias set Lat = '-19.9321', Lon = '-43.9379'");
        abre();
        espera(() -> "1001".equals(linha("1")[0]));
        assertEquals("Avenida Afonso Pena", linha("1")[2]);
        assertEquals("Avenida Afonso Pena", servidor.ocorrencias.get("1001").get("rua"));
        assertEquals("Funcionarios", servidor.ocorrencias.get("1001").get("bairro"));
    }

    @Test
    @Config(shadows = GeocoderDoAparelho.class)
    public void semRuaDoGeocoderNemDoNominatimAOcorrenciaSegueSemRua() throws Exception {
        // With Nominatim's host in foraDoAr there is no fallback for each Geocoder answer. Each
        // pass gives coordinates only to its new row, so pass i sends row i+1 alone; for example,
        // i = 2 gives ID "3" and protocol "1003".
        servidor.foraDoAr.add("nominatim.openstreetmap.org");
        String[] respostas = {"nenhum", "sem rua", "sem rede", "rua sem nome"};
        for (int i = 0; i < respostas.length; i++) {
            GeocoderDoAparelho.resposta = respostas[i];
            aguardando("Contagem", "");
            db.execSQL("UPDATE ocorrencias set Lat = '-19.9321', Lon = '-43.9379' where Lat = ''");
            abre();
            String id = String.valueOf(i + 1), protocolo = String.valueOf(1001 + i);
            espera(() -> protocolo.equals(linha(id)[0]));
            assertEquals("", servidor.ocorrencias.get(protocolo).get("rua"));
        }
    }

    @Test
    public void envioRecusadoDeixaArquivoDeErroNoFtpENotifica() throws Exception {
        // This city has to be absent from the server's callvox list so that GravaForm2.php answers
        // "Erro"; the row must then stay waiting.
        aguardando("Santa Cruz do Espinhal", "Rua A");
        abre();
        espera(() -> !servidor.notificacoes.isEmpty());
        assertEquals("Erro_Ouvir_Voce", servidor.notificacoes.get(0));
        String[] erros = new File(servidor.ftpErros, "web/Erros").list();
        assertEquals(1, erros.length);
        assertTrue(erros[0].startsWith("Erro_501_"));
        assertEquals("Aguardando envio", linha("1")[1]);
    }

    @Test
    public void editarSalvarECancelarUmaEnviadaChegamAoServidor() throws Exception {
        Relatorios tela = enviada();
        seleciona(tela);
        tela.Editar(null);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.LayEditar).getVisibility());
        ((EditText) tela.findViewById(R.id.editTxtRua)).setText("Rua Nova & Cia #2");
        tela.SalvarEdicao(null);
        espera(() -> "Rua Nova & Cia #2".equals(servidor.ocorrencias.get("1001").get("rua")));
        espera(() -> dialogo() != null && "SUCESSO NA OPERAÇÃO".equals(titulo(dialogo())));
        assertEquals("Rua Nova & Cia #2", linha("1")[2]);

        Relatorios outra = abre();
        seleciona(outra);
        outra.CancelarProtocolo(null);
        assertEquals("CANCELAR PROTOCOLO", titulo(dialogo()));
        aperta(DialogInterface.BUTTON_POSITIVE);
        espera(() -> "Cancelado".equals(linha("1")[1]));
        assertEquals("Cancelado", servidor.ocorrencias.get("1001").get("status"));

        // Once the occurrence is "Cancelado" on both sides, Editar must refuse with a dialog
        // instead of showing LayEditar.
        outra.Editar(null);
        assertEquals("EDIÇÃO NÃO É POSSÍVEL", titulo(dialogo()));
    }

    @Test
    public void tocarOutraOcorrenciaAbreOMapaDela() throws Exception {
        rede(false);
        aguardando("Contagem", "Rua A");
        aguardando("Contagem", "Rua C");
        // Concatenating the ID makes each row's coordinates distinct: row 1 gets -19.931, -43.931
        // and row 2 gets -19.932, -43.932.
        db.execSQL("UPDATE ocorrencias set Lat = '-19.93' || ID, Lon = '-43.93' || ID");
        Relatorios tela = abre();
        ListView lista = tela.findViewById(R.id.ListDados);
        shadowOf(lista).populateItems();
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        lista.performItemClick(lista.getChildAt(1), 1, 1);
        tela.AbrirMapa(null);
        // The expected URI, at zoom 18, carries row 1's coordinates.
        assertEquals("geo:-19.931, -43.931?q=-19.931, -43.931&z=18", proxima(tela).getData().toString());
    }

    @Test
    public void deletarRemoveASelecionada() throws Exception {
        aguardando("Contagem", "Rua A");
        rede(false);
        Relatorios tela = abre();
        seleciona(tela);
        tela.Deletar(null);
        ((AlertDialog) dialogo()).getListView().performItemClick(null, 0, 0);
        assertNull(linha("1"));
    }
}
