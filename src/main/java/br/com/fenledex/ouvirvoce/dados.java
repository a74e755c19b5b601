/*
 * Collects a user's name, city, neighbourhood, street, number, mobile phone and e-mail, with
 * speech input for three of the fields, and saves them to the private file Dados before
 * registering them with a remote server. On start it reloads the saved client code, version,
 * record and city list from private files. The search button validates the form and starts
 * MinhaTaskPDados, which looks the phone up on the server and checks the stored password. On
 * success GravaDados writes Dados and starts RegistraToken, which rereads that file, sends it with
 * the Firebase token and saves the returned client code. The tasks pass data through activity
 * fields such as strCel, MeuID and strCidadeSel and through the Dados file, so each step must set
 * them before the next reads them, and the flow ends on inicio or Preferencias.
 */
package br.com.fenledex.ouvirvoce;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class dados extends AppCompatActivity {

    /**
     * Fields of the saved Dados record split on '#'; index 1 is the saved city, which
     * CarregaCidadesOuvirVoce uses to preselect the spinner.
     */
    String[] SplitDados;
    EditText TxtNome, TxtBairro, TxtRua, TxtNumero, TxtCel, TxtEmail;
    TextView LblSenha, TxtMeuID;
    EditText TxtSnh;
    ProgressBar PBar4;
    String strNome = "";
    String strBairro, strRua, strCel = "", strSnhDigitada = "", strSnhReal = "";
    /**
     * strMeusDados holds the joined reply of MinhaTaskPDados; it is not cleared before a request,
     * so when a request fails it keeps its previous value, initially empty.
     */
    String res= "", strURL="", strURLToken="", strVrs, strMeusDados="", strNumero, strEmail;
    /**
     * MeuID is the client code: loaded from the MeuID file, replaced by field 0 of a
     * MinhaTaskPDados reply, sent as the id parameter and then replaced by the RegistraToken
     * reply. TermoSAcento is where RetiraAcento leaves its result.
     */
    String MeuID= "", TokenID = "", strCidadeSel, TermoSAcento, strCidades;
    String[] SplitCidades;
    Spinner SpnCidades;
    /**
     * Names the field that the pending speech result goes to: "Nome", "Bairro" or "Rua", set by
     * the button handlers and read in exibirResultado.
     */
    String IdxCampo;
    Button BtnMudarSnha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dados);

        TxtNome = (EditText) findViewById(R.id.LblNome);
        TxtBairro = (EditText) findViewById(R.id.TxtBairroReg);
        TxtRua = (EditText) findViewById(R.id.TxtRuaReg);
        TxtNumero = (EditText) findViewById(R.id.TxtNumeroReg);
        TxtCel = (EditText) findViewById(R.id.TxtCel);
        LblSenha = (TextView) findViewById(R.id.LblSnh1);
        TxtSnh = (EditText) findViewById(R.id.TxtSnh);
        TxtMeuID = (TextView) findViewById(R.id.TxtMeuID);
        TxtEmail = (EditText) findViewById(R.id.TxtEmail);
        PBar4 = (ProgressBar) findViewById(R.id.progressBar4);
        SpnCidades = (Spinner) findViewById(R.id.spnCidades);

        File ArquivoDados = getFileStreamPath("MeuID");
        String Conteudo;

        if (ArquivoDados.exists()) {

            try {
                openFileInput("MeuID");

                String ConteudoRegID = "";

                try {
                    int idx=0;
                    FileInputStream fis = openFileInput("MeuID");
                    byte[] input = new byte[fis.available()];
                    // Reads into a buffer sized by available(), and the loop ends when read
                    // reports end of stream. An empty file gives a zero-length buffer, for which
                    // read returns 0 rather than -1, so after 1000 passes the content is cleared
                    // and the loop breaks, leaving "". A non-empty file normally ends after two
                    // passes.
                    while (fis.read(input) != -1) {
                        if(idx == 1000){ConteudoRegID = ""; break;}else{idx++;}
                    }
                    ConteudoRegID += new String(input);
                    fis.close();
                    // Shown on screen and kept in MeuID so that RegistraToken can send it as the
                    // id parameter.
                    TxtMeuID.setText(ConteudoRegID);
                    MeuID = ConteudoRegID;

                } catch (FileNotFoundException e) {
                    Mensagem("Alerta", "Erro ao ler informações");
                } catch (IOException e) {
                    Mensagem("Alerta", "Erro ao ler informações");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();}
        }

        // The version text goes through the same bounded read and ends up in strVrs.
        File Arquivo = getFileStreamPath("Vrs");

        if (Arquivo.exists()) {

            try {
                openFileInput("Vrs");
            } catch (FileNotFoundException e) {
                e.printStackTrace();}

            Conteudo = "";

            try {
                int idx=0;
                FileInputStream fis = openFileInput("Vrs");
                byte[] input = new byte[fis.available()];
                while (fis.read(input) != -1) {
                    if(idx == 1000){Conteudo = ""; break;}else{idx++;}
                }
                Conteudo += new String(input);
                fis.close();
            } catch (FileNotFoundException e) {
                Mensagem("Alerta", "Erro ao ler informações");
            } catch (IOException e) {
                Mensagem("Alerta", "Erro ao ler informações");
            }
            // An empty or unreadable Vrs file falls back to version "1.0".
            if (Conteudo.equalsIgnoreCase("")){Conteudo= "1.0";}

            strVrs = Conteudo;

        } try {

            // Runs whether or not Vrs exists. CarregaDados must come first because
            // CarregaCidadesOuvirVoce reads SplitDados[1], which only CarregaDados fills.
            CarregaDados();
            CarregaCidadesOuvirVoce();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the city spinner from the '#'-separated file CidadesOuvirVoce and, when Dados exists,
     * selects the entry equal to the saved city, ignoring case. If the cities file is missing,
     * neither the spinner nor SplitCidades is touched.
     */
    private void CarregaCidadesOuvirVoce() throws FileNotFoundException {

        File ArquivoDados = getFileStreamPath("CidadesOuvirVoce");

        if (!ArquivoDados.exists()) {

        } else {

            openFileInput("CidadesOuvirVoce");
            String ConteudoDados = "";

            try {
                int idx=0;
                FileInputStream fis = openFileInput("CidadesOuvirVoce");
                byte[] input = new byte[fis.available()];
                while (fis.read(input) != -1) {
                    if(idx == 1000){ConteudoDados = ""; break;}else{idx++;}
                }
                ConteudoDados += new String(input);
                fis.close();
            } catch (FileNotFoundException e) {} catch (IOException e) {} if (TxtNome.getText().toString().contains("Quasar")){ConteudoDados = ConteudoDados.trim() + "Santa Cruz do Espinhal#";}

            // Read errors are swallowed, leaving the content empty, and names containing "Quasar"
            // get one extra city appended before splitting. Without the -1 limit trailing empty
            // pieces are dropped: "A#B#" gives ["A","B"], and an empty file gives a single empty
            // entry.
            SplitCidades = ConteudoDados.split("#");


            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.estilo_spinner, SplitCidades);
            dataAdapter.setDropDownViewResource(R.layout.estilo_spinner);
            SpnCidades.setAdapter(dataAdapter);

            int ContLength = SplitCidades.length;
            int idx2 = 0;

            File Arquivo = getFileStreamPath("Dados");

            if (Arquivo.exists()) {

                // Linear search that stops at the first match; with no match the spinner keeps its
                // default first item.
                while(idx2 < ContLength){
                    if(SplitCidades[idx2].equalsIgnoreCase(SplitDados[1])){
                        SpnCidades.setSelection(idx2);
                        break;
                    } else { idx2 ++; }
                }

            }

        }

    }

    /**
     * Reloads the saved record into the form. The layout written by GravaDados puts the name at 0,
     * the city at 1, an always-empty field at 2 and neighbourhood, street, number, phone and
     * e-mail at 3 to 7; the city is left for the spinner.
     */
    private void CarregaDados() throws FileNotFoundException {
        File ArquivoDados = getFileStreamPath("Dados");

        if (!ArquivoDados.exists()) {

        } else {

            openFileInput("Dados");
            String ConteudoDados = "";

            try {
                int idx=0;
                FileInputStream fis = openFileInput("Dados");
                byte[] input = new byte[fis.available()];
                while (fis.read(input) != -1) {
                    if(idx == 1000){ConteudoDados = ""; break;}else{idx++;}
                }
                ConteudoDados += new String(input);
                fis.close();
            } catch (FileNotFoundException e) {
                Mensagem("Alerta", "Erro ao ler informações");
            } catch (IOException e) {
                Mensagem("Alerta", "Erro ao ler informações");
            }

            // The -1 limit keeps trailing empty fields, so a record with an empty e-mail still
            // splits into eight entries and index 7 exists.
            SplitDados = ConteudoDados.split("#", -1);

            // An empty file skips the form fill, but SplitDados is still set, to a single empty
            // entry.
            if (ConteudoDados.length() > 0){

                TxtNome.setText(SplitDados[0]);
                TxtBairro.setText(SplitDados[3]);
                TxtRua.setText(SplitDados[4]);
                TxtNumero.setText(SplitDados[5]);
                TxtCel.setText(SplitDados[6]);
                TxtEmail.setText(SplitDados[7]);
            }
        }
    }

    public void onBackPressed()
    {
        //Ignora o botão voltar
    }

    public void btnNomeClick(View v) {

        reconhecerVoz(" seu nome completo");
        // Set after starting recognition; this works because the result arrives later in
        // onActivityResult, which is what reads IdxCampo.
        IdxCampo = "Nome";
    }

    public void btnBairroClick(View v) {

        reconhecerVoz(" o bairro onde mora");
        IdxCampo = "Bairro";
    }

    public void btnRuaClick(View v) {

        reconhecerVoz(" a rua onde mora");
        IdxCampo = "Rua";
    }

    /**
     * Launches the system speech recognizer for Brazilian Portuguese with one free-form result,
     * prompting "Por favor, diga" plus the field description. Request code 1 is the one
     * onActivityResult checks.
     */
    private void reconhecerVoz(String Campo) {
        Intent call = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        call.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        call.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR");
        call.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        call.putExtra(RecognizerIntent.EXTRA_PROMPT, "Por favor, diga " + Campo);
        startActivityForResult(call, 1);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled. A cancelled recognition matches none of the branches and
        // shows nothing.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> resultados = data.
                        getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                exibirResultado(resultados);
            }
            else if (resultCode==RecognizerIntent.RESULT_AUDIO_ERROR){
                exibirMsg("Audio error");
            }
            else if (resultCode==RecognizerIntent.RESULT_CLIENT_ERROR){
                exibirMsg("Client error");
            }
            else if (resultCode==RecognizerIntent.RESULT_NETWORK_ERROR){
                exibirMsg("Network Error");
            }
            else if (resultCode==RecognizerIntent.RESULT_NO_MATCH){
                exibirMsg("No Match");
            }

            else if (resultCode==RecognizerIntent.RESULT_SERVER_ERROR){
                exibirMsg("Server Error");

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Capitalizes the first letter of each space-separated word of the best match and puts it in
     * the field named by IdxCampo. Example for Rua: "avenida brasil" becomes "Avenida Brasil ",
     * then "Brasil " after the prefix is removed; the street keeps that trailing space, while Nome
     * and Bairro are trimmed.
     */
    private void exibirResultado(ArrayList<String> resultados) {

        String Res = "";
        String[] SplitRes = resultados.get(0).split(" ");
        for (String s :SplitRes){
            Res += s.substring(0, 1).toUpperCase()
                    .concat(s.substring(1) + " ");
        }

        TxtNome = (EditText) findViewById(R.id.LblNome);
        TxtBairro = (EditText) findViewById(R.id.TxtBairroReg);
        TxtRua = (EditText) findViewById(R.id.TxtRuaReg);

        if (IdxCampo == "Nome"){TxtNome.setText(Res.trim());}

        // Each occurrence of "Bairro " is removed, so a spoken "bairro centro" is stored as
        // "Centro".
        if (IdxCampo == "Bairro"){Res = Res.replace("Bairro ", ""); TxtBairro.setText(Res.trim());}

        if (IdxCampo == "Rua"){Res = Res.replace("Rua ", "").replace("Avenida ", "");
            TxtRua.setText(Res);}
    }

    private void exibirMsg(String texto) {
        Toast toast = Toast.makeText(this, texto, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Replaces the spinner list with a fresh '#'-separated city string and selects the first entry
     * equal, ignoring case, to the entry at index 1, so the list needs at least two cities.
     * Example: "A#B#C" selects index 1.
     */
    public void CarregaCidadesAtualizadas(String Cidades){

        SplitCidades = Cidades.trim().split("#");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.estilo_spinner2, SplitCidades);
        dataAdapter.setDropDownViewResource(R.layout.estilo_spinner2);
        SpnCidades.setAdapter(dataAdapter);

        int ContLength = SplitCidades.length;
        for (int idx = 0; idx < ContLength; idx++){

            if(SplitCidades[idx].equalsIgnoreCase(SplitCidades[1])){
                SpnCidades.setSelection(idx);
                break;
            }
        }
    }

    /**
     * Validates name, neighbourhood, street and then phone, in that order. Each failure hides both
     * progress bars and shows a dialog, and the empty-field checks also focus that field. Only a
     * phone of exactly 11 characters after cleaning starts MinhaTaskPDados.
     */
    public void PesquisaDados(View view){

        ProgressBar PBar10 = (ProgressBar) findViewById(R.id.PBarDados);
        PBar10.setVisibility(View.VISIBLE);
        PBar4.setVisibility(View.VISIBLE);

        if (TxtNome.getText().toString().trim().equals("")) {
            ProgressBar PBar101 = (ProgressBar) findViewById(R.id.PBarDados);
            PBar101.setVisibility(View.GONE);
            PBar4.setVisibility(View.GONE);

            Mensagem("Campo vazio", "Por favor, digite seu NOME");
            TxtNome.requestFocus();

        } else if (TxtBairro.getText().toString().trim().equals("")) {
            ProgressBar PBar101 = (ProgressBar) findViewById(R.id.PBarDados);
            PBar101.setVisibility(View.GONE);
            PBar4.setVisibility(View.GONE);

            Mensagem("Campo vazio", "Por favor, digite seu BAIRRO");
            TxtBairro.requestFocus();

        } else if (TxtRua.getText().toString().trim().equals("")) {
            ProgressBar PBar101 = (ProgressBar) findViewById(R.id.PBarDados);
            PBar101.setVisibility(View.GONE);
            PBar4.setVisibility(View.GONE);

            Mensagem("Campo vazio", "Por favor, digite sua RUA");
            TxtRua.requestFocus();

        } else {

            // Spaces and parentheses are stripped from the field itself, so the cleaned text is
            // what gets saved and sent. Example: "(31) 9 0000 0000" becomes "31900000000", 11
            // characters, and is accepted; "31 9 0000-0000" becomes "3190000-0000", 12 characters,
            // and gets the too-long message.
            TxtCel.setText(TxtCel.getText().toString().replace(" ", ""));
            TxtCel.setText(TxtCel.getText().toString().replace("(", ""));
            TxtCel.setText(TxtCel.getText().toString().replace(")", ""));


            if (TxtCel.getText().toString().trim().equals("")) {
                ProgressBar PBar101 = (ProgressBar) findViewById(R.id.PBarDados);
                PBar101.setVisibility(View.GONE);
                PBar4.setVisibility(View.GONE);

                Mensagem("Campo vazio", "Por favor, digite o número do seu CELULAR");
                TxtCel.requestFocus();

            } else if (TxtCel.length() < 11) {
                ProgressBar PBar101 = (ProgressBar) findViewById(R.id.PBarDados);
                PBar101.setVisibility(View.GONE);
                PBar4.setVisibility(View.GONE);

                String Título = "FORMATO INVÁLIDO";
                String Aviso = "Por favor, confira o celular digitado. Não se esqueça de inserir o código de área e acrescentar o '9'.";
                String Ex = "Ex: 31 9 0000 0000";
                Mensagem(Título, Aviso + "\n" + Ex);

            } else if (TxtCel.length() > 11) {
                ProgressBar PBar101 = (ProgressBar) findViewById(R.id.PBarDados);
                PBar101.setVisibility(View.GONE);
                PBar4.setVisibility(View.GONE);

                String Título = "FORMATO INVÁLIDO";
                String Aviso = "Por favor, confira o celular digitado. Formato correto:";
                String Ex = "Ex: 31 9 0000 0000";
                Mensagem(Título, Aviso + "\n" + Ex);

            }else {

                // The constructor arguments are ignored; the task reads the form itself in
                // onPreExecute.
                MinhaTaskPDados MinhaTaskPDados = new MinhaTaskPDados(null, null);
                MinhaTaskPDados.execute();
            }
        }
    }

    /**
     * Saves the form to Dados and then starts RegistraToken, which reads that file back, so the
     * write must finish first. If the write throws, a dialog is shown and RegistraToken is not
     * started.
     */
    public void GravaDados(){

        TxtNome = (EditText) findViewById(R.id.LblNome);
        TxtBairro = (EditText) findViewById(R.id.TxtBairroReg);
        TxtRua = (EditText) findViewById(R.id.TxtRuaReg);
        TxtNumero = (EditText) findViewById(R.id.TxtNumeroReg);
        TxtCel = (EditText) findViewById(R.id.TxtCel);
        TxtEmail = (EditText) findViewById(R.id.TxtEmail);


        ProgressBar PBar10 = (ProgressBar) findViewById(R.id.PBarDados);
        PBar10.setVisibility(View.VISIBLE);
        PBar4.setVisibility(View.VISIBLE);

        // The city is taken from SplitCidades at the spinner's position, so SplitCidades must
        // match the adapter currently set on SpnCidades.
        String CidadeSel = SplitCidades[SpnCidades.getSelectedItemPosition()];

        // Example: name "Ana", city "X", neighbourhood "Centro", street "Rua A", number "10",
        // phone "31900000000" and an empty e-mail give "Ana#X##Centro#Rua A#10#31900000000#".
        String Dados = TxtNome.getText() + "#" + CidadeSel + "##" + TxtBairro.getText() + "#" +
                TxtRua.getText() + "#" + TxtNumero.getText() + "#" + TxtCel.getText()+ "#" + TxtEmail.getText();

        try {
            FileOutputStream GravandoDados = openFileOutput("Dados", MODE_PRIVATE);
            GravandoDados.write(Dados.getBytes());
            GravandoDados.close();

            // Names containing "Quasar" also create the empty private file vrsTeste.
            if (TxtNome.getText().toString().contains("Quasar")){

                FileOutputStream vrsTeste = openFileOutput("vrsTeste", MODE_PRIVATE);
                vrsTeste.close();

            }

            // RetiraAcento returns its result through the shared TermoSAcento field, so each
            // result is copied into a local before the next call.
            TermoSAcento = "";
            String Nome = TxtNome.getText().toString();
            RetiraAcento(Nome);
            Nome = TermoSAcento;

            RetiraAcento(CidadeSel);
            CidadeSel = TermoSAcento;


            String Bairro = TxtBairro.getText().toString();
            RetiraAcento(Bairro);
            Bairro = TermoSAcento;


            String Rua = TxtRua.getText().toString();
            RetiraAcento(Rua);
            Rua = TermoSAcento;


            String Numero = TxtNumero.getText().toString();
            RetiraAcento(Numero);
            Numero = TermoSAcento;

            RegistraToken MinhaTaskToken = new RegistraToken(null, null);
            MinhaTaskToken.execute();
        } catch (FileNotFoundException e) {
            Mensagem("Alerta", "Erro ao gravar informações. Talvez não haja espaço");
        } catch (IOException e) {
            Mensagem("Alerta", "Erro ao gravar informações. Talvez não haja espaço");
        }

    }

    /**
     * Drops apostrophes, replaces common accented Latin letters with plain ones and
     * percent-encodes the rest for a URL query, leaving the result in TermoSAcento. Example: "São
     * João d'Ajuda" becomes "Sao Joao dAjuda", then "Sao+Joao+dAjuda"; "A&B" becomes "A%26B".
     */
    private void RetiraAcento(String Termo) {

        TermoSAcento = Termo;

        TermoSAcento = TermoSAcento.replace("'", "");
        TermoSAcento = TermoSAcento.replaceAll("[ÂÀÁÄÃ]", "A");
        TermoSAcento = TermoSAcento.replaceAll("[âãàáä]", "a");
        TermoSAcento = TermoSAcento.replaceAll("[ÊÈÉË]", "E");
        TermoSAcento = TermoSAcento.replaceAll("[êèéë]", "e");
        TermoSAcento = TermoSAcento.replaceAll("[ÎÍÌÏ]", "I");
        TermoSAcento = TermoSAcento.replaceAll("[îíìï]", "i");
        TermoSAcento = TermoSAcento.replaceAll("[ÔÕÒÓÖ]", "O");
        TermoSAcento = TermoSAcento.replaceAll("[ôõòóö]", "o");
        TermoSAcento = TermoSAcento.replaceAll("[ÛÙÚÜ]", "U");
        TermoSAcento = TermoSAcento.replaceAll("[ûúùü]", "u");
        TermoSAcento = TermoSAcento.replaceAll("Ç", "C");
        TermoSAcento = TermoSAcento.replaceAll("ç", "c");
        TermoSAcento = TermoSAcento.replaceAll("[ýÿ]", "y");
        TermoSAcento = TermoSAcento.replaceAll("Ý", "Y");
        TermoSAcento = TermoSAcento.replaceAll("ñ", "n");
        TermoSAcento = TermoSAcento.replaceAll("Ñ", "N");
        //Codifica o termo para o URL (&, #, = ...); espaços viram "+"
        TermoSAcento = Uri.encode(TermoSAcento, " ").replace(" ", "+");
    }

    /**
     * Shows a dialog whose single Ok button just closes it.
     */
    public void Mensagem(String Título, String Texto){

        AlertDialog.Builder Exibir = new AlertDialog.Builder(this);
        Exibir.setTitle(Título);
        Exibir.setMessage(Texto);
        Exibir.setPositiveButton("Ok", null);
        Exibir.show();
    }

    /**
     * Looks the phone number up on the server and decides whether the local data may be saved.
     * onPreExecute takes the phone and the typed password on the UI thread, doInBackground stores
     * the reply in strMeusDados, and onPostExecute parses it.
     */
    class MinhaTaskPDados extends AsyncTask<Integer, Integer, String> {


        public MinhaTaskPDados(Context context, ProgressBar progressBar) {

        }

        @Override
        protected String doInBackground(Integer... params) {

            // strCel is already set here because onPreExecute runs before doInBackground.
            String URL_registroDados = "http://www.servidor-app.example/AppCode/PesquisaCodCliente.php?cel=" + strCel;

            try {

                URL Notif = new URL(URL_registroDados);

                URLConnection conn = Notif.openConnection();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();

                String line = null;

                // Lines are joined with no separator.
                while ((line = reader.readLine()) != null){

                    sb.append(line);

                }

                strMeusDados = sb.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // strCel is refreshed only when it differs from the field, which also covers the first
            // run, when it starts empty.
            if (!strCel.equalsIgnoreCase(TxtCel.getText().toString())) {
                TxtCel = (EditText) findViewById(R.id.TxtCel);
                strCel = TxtCel.getText().toString();
            }
            strSnhDigitada = TxtSnh.getText().toString();

            ProgressBar PBar10 = (ProgressBar) findViewById(R.id.PBarDados);
            PBar10.setVisibility(View.VISIBLE);
            PBar4.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {

            // A reply containing '#' gives the client code at index 0, which goes into MeuID, and
            // the stored password at index 3. Example: "12#a#b#abc" sets MeuID to "12" and
            // requires "abc". An empty stored password or a match, ignoring case, lets GravaDados
            // run; a reply without '#', including an empty one, goes straight to GravaDados.
            if (strMeusDados.contains("#")) {

                // This local SplitDados hides the activity field, so the record loaded from Dados
                // is left unchanged.
                String[] SplitDados = strMeusDados.trim().split("#", -1);
                MeuID = SplitDados[0];
                strSnhReal = SplitDados[3];

                if (strSnhReal.equalsIgnoreCase("")) {

                    GravaDados();

                } else {

                    if (strSnhReal.equalsIgnoreCase(strSnhDigitada)) {

                        GravaDados();

                    }else{
                        ProgressBar PBar10 = (ProgressBar) findViewById(R.id.PBarDados);
                        PBar10.setVisibility(View.GONE);
                        PBar4.setVisibility(View.GONE);


                        // On a mismatch the hidden password field is shown so the user can type it
                        // and search again.
                        LblSenha.setVisibility(View.VISIBLE);
                        TxtSnh.setVisibility(View.VISIBLE);


                        Mensagem("DADOS INCOMPATÍVEIS", "Seus dados foram apagados ou a senha cadastrada não é compatível com o número de celular digitado. Por favor, digite novamente a senha");
                        TxtSnh.requestFocus();

                    }
                }
            }else {

                GravaDados();
            }

        }

    }

    /**
     * Sends a request to strURL and stores the reply in res, with a newline added after each line.
     * If res equals "Inserido", ignoring case, it writes res to RegistroCadastro and starts
     * RegistraToken; any other reply saves strCidadeSel to CidadeSel and opens inicio.
     */
    class RegistraUsuario extends AsyncTask<Integer, Integer, String> {


        public RegistraUsuario(Context context, ProgressBar progressBar) {

        }

        @Override
        protected String doInBackground(Integer... params) {


            try {

                URL url = new URL(strURL);

                URLConnection conn = url.openConnection();

                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(android.R.attr.data);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();

                String line = null;

                while ((line = reader.readLine()) != null){

                    sb.append(line + "\n");

                }
                wr.close();
                reader.close();

                res = sb.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            ProgressBar PBar10 = (ProgressBar) findViewById(R.id.PBarDados);
            PBar10.setVisibility(View.VISIBLE);
            PBar4.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (res.equalsIgnoreCase("Inserido")) {

                FileOutputStream RegistroCadastro = null;
                try {
                    RegistroCadastro = openFileOutput("RegistroCadastro", MODE_PRIVATE);
                    RegistroCadastro.write(res.getBytes());
                    RegistroCadastro.close();

                    RegistraToken MinhaTaskToken = new RegistraToken(null, null);
                    MinhaTaskToken.execute();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{

                FileOutputStream GravandoCidade = null;
                try {
                    GravandoCidade = openFileOutput("CidadeSel", MODE_PRIVATE);
                    GravandoCidade.write(strCidadeSel.getBytes());
                    GravandoCidade.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    GravandoCidade = openFileOutput("CidadeSel", MODE_PRIVATE);
                    GravandoCidade.write(strCidadeSel.getBytes());
                    GravandoCidade.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                Intent intent = new Intent(dados.this, inicio.class);
                startActivity(intent);

            }
        }
    }


    /**
     * Sends the saved record and the Firebase token to the server and keeps the reply as the
     * client code. doInBackground rereads Dados rather than the form, so GravaDados' write must be
     * done first; onPostExecute saves the code and the city and opens the next screen.
     */
    class RegistraToken extends AsyncTask<Integer, Integer, String> {


        public RegistraToken(Context context, ProgressBar progressBar) {

        }

        @Override
        protected String doInBackground(Integer... params) {

            File ArquivoDados = getFileStreamPath("Dados");

            if (ArquivoDados.exists()) {

                try {
                    openFileInput("Dados");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();}

                String ConteudoDados = "";

                try {
                    int idx=0;
                    FileInputStream fis = openFileInput("Dados");
                    byte[] input = new byte[fis.available()];
                    while (fis.read(input) != -1) {
                        if(idx == 1000){ConteudoDados = ""; break;}else{idx++;}
                    }
                    ConteudoDados += new String(input);
                    fis.close();
                } catch (FileNotFoundException e) {
                    Mensagem("Alerta", "Erro ao ler informações");
                } catch (IOException e) {
                    Mensagem("Alerta", "Erro ao ler informações");
                }

                // Same layout as in CarregaDados: 0 name, 1 city, 3 neighbourhood, 4 street, 5
                // number, 6 phone, 7 e-mail.
                String[] SplitDados = ConteudoDados.split("#", -1);

                if (ConteudoDados.length() > 0) {
                    // The name is cleaned here rather than by RetiraAcento: spaces become '+'
                    // first and Uri.encode is told to keep '+', so "José Luís" becomes
                    // "Jose+Luis".
                    strNome = SplitDados[0];
                    strNome = strNome.replace("'", "");
                    strNome = strNome.replace(" ", "+");
                    strNome = strNome.replaceAll("[ÂÀÁÄÃ]", "A");
                    strNome = strNome.replaceAll("[âãàáä]", "a");
                    strNome = strNome.replaceAll("[ÊÈÉË]", "E");
                    strNome = strNome.replaceAll("[êèéë]", "e");
                    strNome = strNome.replace("í", "i");
                    strNome = strNome.replace("Í", "I");
                    strNome = strNome.replaceAll("[ÎÍÌÏ]", "I");
                    strNome = strNome.replaceAll("[îíìï]", "i");
                    strNome = strNome.replaceAll("[ÔÕÒÓÖ]", "O");
                    strNome = strNome.replaceAll("[ôõòóö]", "o");
                    strNome = strNome.replaceAll("[ÛÙÚÜ]", "U");
                    strNome = strNome.replaceAll("[ûúùü]", "u");
                    strNome = strNome.replaceAll("Ç", "C");
                    strNome = strNome.replaceAll("ç", "c");
                    strNome = strNome.replaceAll("[ýÿ]", "y");
                    strNome = strNome.replaceAll("Ý", "Y");
                    strNome = strNome.replaceAll("ñ", "n");
                    strNome = strNome.replaceAll("Ñ", "N");
                    strNome = Uri.encode(strNome, "+");
                    RetiraAcento(SplitDados[1]);
                    strCidadeSel = TermoSAcento;
                    RetiraAcento(SplitDados[3]);
                    strBairro = TermoSAcento;
                    RetiraAcento(SplitDados[4]);
                    strRua = TermoSAcento;
                    strNumero = Uri.encode(SplitDados[5]);
                    strEmail = Uri.encode(SplitDados[7]);
                    strCel = SplitDados[6];
                }
            }

            try {

                TokenID = FirebaseInstanceId.getInstance().getToken();
                //Sem token ainda: o cadastro segue e o token chega depois por MyFirebaseInstanceIDService
                if (TokenID == null) {
                    TokenID = "";
                }
                // The token, possibly empty, is saved in the private file Token.
                FileOutputStream GravaToken = openFileOutput("Token", MODE_PRIVATE);

                GravaToken.write(TokenID.getBytes());
                GravaToken.close();

                // Besides the encoded fields, the query carries the current MeuID, which is empty
                // when no client code has been loaded or received yet.
                strURLToken = "http://www.servidor-app.example/AppCode/GCM_Tokens_2.php?token=" + TokenID + "&nome=" + strNome + "&cidade=" + strCidadeSel + "&bairro=" + strBairro + "&rua=" + strRua + "&numero="
                        + strNumero + "&email=" + strEmail + "&cel=" + strCel + "&id=" + MeuID;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {

                // If writing the Token file throws, strURLToken is not rebuilt and keeps its
                // previous value, initially empty.
                URL url = new URL(strURLToken);

                URLConnection conn = url.openConnection();

                // Enabling output makes the HTTP request a POST, while the fields still travel in
                // the query string.
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(android.R.attr.data);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();

                String line = null;

                while ((line = reader.readLine()) != null){

                    sb.append(line);

                }
                wr.close();
                reader.close();

                // O servidor responde com o código do cliente
                MeuID = sb.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            ProgressBar PBar10 = (ProgressBar) findViewById(R.id.PBarDados);
            PBar10.setVisibility(View.VISIBLE);
            PBar4.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // MeuID is saved only when non-empty, and the MeuID file is what onCreate reads on the
            // next start. After a failed request MeuID still holds the code from before, which is
            // shown and saved again.
            if (!MeuID.equalsIgnoreCase("")) {


                TxtMeuID.setText(MeuID);

                try {

                    FileOutputStream GravaMeuID = openFileOutput("MeuID", MODE_PRIVATE);

                    GravaMeuID.write(MeuID.getBytes());
                    GravaMeuID.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            ProgressBar PBar10 = (ProgressBar) findViewById(R.id.PBarDados);
            PBar10.setVisibility(View.GONE);
            PBar4.setVisibility(View.GONE);

            // strCidadeSel was set in doInBackground from the saved record and is written to the
            // private file CidadeSel.
            FileOutputStream GravandoCidade = null;
            try {
                GravandoCidade = openFileOutput("CidadeSel", MODE_PRIVATE);
                GravandoCidade.write(strCidadeSel.getBytes());
                GravandoCidade.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                GravandoCidade = openFileOutput("CidadeSel", MODE_PRIVATE);
                GravandoCidade.write(strCidadeSel.getBytes());
                GravandoCidade.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // The Preferencias file decides the next screen: inicio when it exists, the
            // Preferencias activity when it does not.
            File Arquivo = getFileStreamPath("Preferencias");

            if (Arquivo.exists()) {

                Intent intent = new Intent(dados.this, inicio.class);
                startActivity(intent);

            } else {

                Intent intent = new Intent(dados.this, Preferencias.class);
                startActivity(intent);

            }
        }
    }

}
