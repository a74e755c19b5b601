/*
 * Shows the occurrences kept in the local ocorrencias table and lets the user pick one to edit,
 * cancel on the server, delete or open on a map. On start it reads stored user data and fills in
 * missing street names through the platform Geocoder or an OpenStreetMap reverse lookup. It then
 * sends rows still awaiting dispatch and polls the server for the position of rows already sent.
 * The network steps run as AsyncTasks that share fields for URLs, indexes and responses, and each
 * onPostExecute starts the next step, so each chain advances one request at a time. Every chain
 * ends by running CarregaDados, which rebuilds the list.
 */
package br.com.fenledex.ouvirvoce;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Most state lives in fields so that the anonymous listeners, the inner AsyncTask classes and the
 * chained helper methods can all read and write it; several helpers hand back their result only
 * through such fields.
 */
public class Relatorios extends AppCompatActivity {

    /**
     * Coordinates of the tapped row, copied from its TxtLat and TxtLon views. Both are emptied
     * when a selection is toggled off, and AbrirMapa treats an empty strLat as no selection.
     */
    String strLat = "", strLon = "";

    ListView ListDados;
    LinearLayout LayEditar;
    ProgressBar PBar5, PbarEnviaEdicao;
    EditText TxtBairroEdit,TxtRuaEdit, TxtNumeroEdit, TxtMotivoEdit, TxtReferenciaEdit;
    TextView LblIDEdit;

    //DEFINIÇÕES LIST VIEW
    private AdapterListView adapterListView;//objeto do tipo AdapterListView
    private ArrayList<ItemListView> itens;//lista que armazenara os itens do listView
    //----------------------

    private View selectedView;
    /**
     * Position last passed to setSelectedView, or -1 when nothing is selected; together with limpa
     * it decides whether a tap highlights or clears.
     */
    private int lastPosition = -1;
    /**
     * limpa is true while the row at lastPosition is highlighted. DeuCerto is set by CarregaDados
     * once its query returns at least one row, and it decides whether the adapter is replaced.
     */
    Boolean limpa = false, Sair = false, DeuCerto = false;


    /**
     * strURLs and strURLs2 collect request URLs joined by the <#> separator, while strURL and
     * strURL2 hold the single URL each running task sends. res and res2 receive response bodies:
     * the position, cancel, edit and notification requests write res, and only the sending task
     * writes res2, which keeps the replies of the send chain and the position chain apart while
     * both run.
     */
    String strURLs = "", strURLs2 = "", strURL = "", strURL2 = "", res = "", res2 = "";
    /**
     * Split forms of strURLs and strURLs2; idx and idx2 index into them as the chains advance.
     */
    String[] SplitUrl, SplitUrl2;
    /**
     * resErro keeps the exception message of a failed send for the error report. TermoSAcento is
     * the output of RetiraAcento, which returns nothing, so each caller copies it right after the
     * call, before the next call overwrites it.
     */
    String resErro = "", TermoSAcento = "";
    /**
     * Department server name, protocol and position of the row chosen in the edit panel, set by
     * Editar or CancelarProtocolo and read by SalvarEdicao and by the cancel and edit requests.
     */
    String strServidor = "", StrProtocolo = "", StrPosicao = "";
    /**
     * strID holds the ID of the last pending row read in AtualizaProtocolos; strProtocolo and
     * strPosicao hold the values from the last row of its position query.
     */
    String strID = "", strProtocolo = "", strPosicao = "";
    /**
     * Text of the error report and the name of the file it is written to on external storage,
     * shared between EnviaErro and MinhaTaskEnviaArqErro.
     */
    String StrErro = "", StrArqErro = "";
    File ArqErro;
    /**
     * Set by the FTP upload in MinhaTaskEnviaArqErro and read in its onPostExecute to decide
     * whether the local report file is deleted.
     */
    boolean retornoEnvio = false;
    /**
     * StrMeuID comes from the MeuID file and names the user in error reports; strNome and strCel
     * come from field 0 and field 6 of the Dados file.
     */
    String StrMeuID = "", strCel = "", strNome = "";
    /**
     * Next positions in SplitUrl and SplitUrl2; each is advanced by one in the onPostExecute of
     * its chain's task.
     */
    Integer idx = 0, idx2 = 0;

    /**
     * Kept in a field so the delete dialog's item listener can dismiss the dialog it belongs to;
     * it is assigned before show, so it is set by the time a choice is clicked.
     */
    private AlertDialog alerta;//alerta de confirmação de operação na lista

    /**
     * Street and district from the last geocoder lookup. A non-empty strRua makes
     * VerificaEndProtocolos skip geocoding, and LocalizaEnd clears it after storing a street it
     * found.
     */
    String strRua = "";
    String strBairro = "";
    /**
     * Handoff from LocalizaEnd to MinhaTaskOpenStreet: the coordinates to look up and the row ID
     * to update.
     */
    String strLatProv, strLonProv, strIDProv;
    Geocoder geocoder;

    /**
     * Raw XML body of the reverse lookup, reset at the start of each request.
     */
    String EndOpenStreet = "";
    Boolean Achou = false;

    private BancoDados banco;
    private CursorAdapter dataSource;
    private SQLiteDatabase db;

    /**
     * Binds the views and installs the row tap handler. It then opens the database and runs
     * VerificaMeusDados, which starts the street lookup and the server chains before the MeuID
     * file is read below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relatorios);

        geocoder = new Geocoder(this, Locale.getDefault());

        ListDados = (ListView) findViewById(R.id.ListDados);
        PBar5 = (ProgressBar) findViewById(R.id.PBar5);
        PbarEnviaEdicao = (ProgressBar) findViewById(R.id.pBarEnviaEdicao);
        TxtBairroEdit = (EditText) findViewById(R.id.editTxtBairro);
        TxtRuaEdit = (EditText) findViewById(R.id.editTxtRua);
        TxtNumeroEdit = (EditText) findViewById(R.id.editTxtNumero);
        TxtMotivoEdit = (EditText) findViewById(R.id.editTxtMotivo);
        TxtReferenciaEdit = (EditText) findViewById(R.id.editTxtReferencia);
        LblIDEdit = (TextView) findViewById(R.id.LblIDEdit);
        LayEditar = (LinearLayout) findViewById(R.id.LayEditar);

        PBar5.setVisibility(View.VISIBLE);

        // A tap copies the tapped row's visible fields into the edit panel and its coordinates
        // into strLat and strLon, then toggles the highlight. The values come from the row's
        // TextViews, not from the database.
        ListDados.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,View view,int position, long id) {

                TextView TxtLat = (TextView) view.findViewById(R.id.TxtLat);
                TextView TxtLon = (TextView) view.findViewById(R.id.TxtLon);
                TextView TxtID = (TextView) view.findViewById(R.id.TxtID);
                TextView TxtBairro = (TextView) view.findViewById(R.id.TxtBairroReg);
                TextView TxtRua = (TextView) view.findViewById(R.id.TxtRuaReg);
                TextView TxtNumero = (TextView) view.findViewById(R.id.TxtNumeroReg);
                TextView TxtMotivo = (TextView) view.findViewById(R.id.TxtMotivo);
                TextView TxtReferencia = (TextView) view.findViewById(R.id.TxtReferenciaReg);

                LblIDEdit.setText(TxtID.getText().toString());
                TxtBairroEdit.setText(TxtBairro.getText().toString());
                TxtRuaEdit.setText(TxtRua.getText().toString());
                TxtNumeroEdit.setText(TxtNumero.getText().toString());
                TxtMotivoEdit.setText(TxtMotivo.getText().toString());

                // An empty reference is shown as the text Sem referências in the edit field, and
                // that text is what SalvarEdicao would later store and send.
                if (TxtReferencia.getText().toString().equalsIgnoreCase("")) {
                    TxtReferenciaEdit.setText("Sem referências");
                } else {
                    TxtReferenciaEdit.setText(TxtReferencia.getText().toString());
                }

                strLat = TxtLat.getText().toString();
                strLon = TxtLon.getText().toString();

                setSelectedView(view, position);

            }
        });

        // CarregaDados reopens the database and replaces db on each run; until then this handle
        // serves the queries below.
        banco = new BancoDados(this);
        db = banco.getWritableDatabase();//abrir banco

        // Runs before MeuID is read below. The network results it starts are delivered on the main
        // thread only after onCreate returns, by which time StrMeuID is set.
        VerificaMeusDados();

        //Dados: MeuID
        File ArquivoDados = getFileStreamPath("MeuID");
        if (ArquivoDados.exists()) {
            //Existe arquivo
            try {
                openFileInput("MeuID");

                String ConteudoRegID = "";
                try {
                    // This counter is a local that shadows the field idx, so reading the file
                    // leaves the send chain's index alone. The buffer is sized by available() and
                    // the loop reads until end of stream, capped at 1000 passes; the text is then
                    // built from the buffer as it stands after the loop.
                    int idx=0;
                    FileInputStream fis = openFileInput("MeuID");
                    byte[] input = new byte[fis.available()];
                    while (fis.read(input) != -1) {
                        if (idx == 1000) {
                            ConteudoRegID = "";
                            break;
                        }
                        idx = idx + 1;
                    }
                    ConteudoRegID += new String(input);
                    fis.close();

                    StrMeuID = ConteudoRegID;

                } catch (FileNotFoundException e) {
                    Mensagem("Alerta", "Erro ao ler informações");
                } catch (IOException e) {
                    Mensagem("Alerta", "Erro ao ler informações");
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles the highlight of a row. A tap on a new row clears the old one and highlights the
     * new; a second tap on the same row clears it and empties strLat and strLon; a third
     * highlights it again. A position below zero, as sent by onBackPressed, clears everything and
     * leaves selectedView null. Only the coordinates are emptied, and the edit panel keeps the
     * last row's values.
     */
    public void setSelectedView(View selectedView, int position) {
        //Outra ocorrência tocada (ou nenhuma, ao voltar): a anterior perde o destaque
        if (position != lastPosition && this.selectedView != null) {
            this.selectedView.setBackgroundColor(Color.TRANSPARENT);
            // For a real tap the position is at least 0, so limpa becomes false and the branch
            // below highlights the new row; for -1 it becomes true, so the branch below clears
            // instead.
            limpa = position < 0;
        }
        // Same row again: limpa flips, so repeated taps alternate between highlight and clear.
        if(position == lastPosition){
            if(limpa == false){
                // An alpha of 100 out of 255 makes the highlight colour translucent.
                selectedView.setBackgroundResource(R.color.VerdeClaro);
                selectedView.getBackground().setAlpha(100);
                limpa = true;
            } else {
                selectedView.setBackgroundColor(Color.TRANSPARENT);
                limpa = false;

                strLat = "";
                strLon = "";
            }

        } else {
            if(limpa == false){
                limpa = true;
                selectedView.setBackgroundResource(R.color.VerdeClaro);
                selectedView.getBackground().setAlpha(100);

            } else {
                selectedView.setBackgroundColor(Color.TRANSPARENT);
                limpa = false;

                strLat = "";
                strLon = "";
            }

        }

        // After the same row is tapped off, selectedView still refers to it, so the next Back
        // press runs the clearing path again rather than leaving.
        this.selectedView = position < 0 ? null : selectedView;
        lastPosition = position;
    }

    public View getSelectedView() {
        return selectedView;
    }

    /**
     * Needs a row chosen by a tap, so that LblIDEdit is not empty. It loads that row's department,
     * protocol and position into the shared fields that SalvarEdicao reads, so Editar must run
     * before saving.
     */
    public void Editar (View view) {
        //Verifica se Possivel Editar

        if (LblIDEdit.getText().toString().equalsIgnoreCase("")) {
            Mensagem("Selecione a ocorrência que deseja Editar com um toque sobre a mesma", "");
        } else {
            // If no row matches the ID, the shared fields keep the values from the earlier
            // selection.
            Cursor CurDados = db.rawQuery("SELECT Departamento, Protocolo, Posicao FROM `ocorrencias` where ID = '"+LblIDEdit.getText().toString()+"'", null);
            if (CurDados.getCount() > 0) {
                if (CurDados.moveToFirst()) {
                    String StrDepartamento = CurDados.getString(0);
                    StrProtocolo = CurDados.getString(1);
                    StrPosicao = CurDados.getString(2);

                    // The lighting department is sent to the server as iluminacao; any other
                    // department name is sent as stored.
                    if (StrDepartamento.equalsIgnoreCase("Iluminação Pública")) {
                        strServidor = "iluminacao";
                    } else {
                        strServidor = StrDepartamento;
                    }
                }
            }

            // Only rows not yet sent, rows already sent to the contractor, or rows with an empty
            // position can still be edited.
            if (!StrPosicao.equalsIgnoreCase("Enviado para empreiteira") && !StrPosicao.equalsIgnoreCase("Aguardando envio") && !StrPosicao.equalsIgnoreCase("")) {
                Mensagem("EDIÇÃO NÃO É POSSÍVEL", "Na posição atual do protocolo a edição não é mais possível");

                PBar5.setVisibility(View.GONE);
            } else {

                LayEditar = (LinearLayout) findViewById(R.id.LayEditar);
                LayEditar.setVisibility(View.VISIBLE);
                TxtBairroEdit.requestFocus();
            }
        }

    }

    /**
     * Hides the panel without touching the stored row or the selection.
     */
    public void CancelarEdicao (View view) {
        LayEditar.setVisibility(View.GONE);
    }

    /**
     * Fills strServidor, StrProtocolo and StrPosicao the same way Editar does, but with a bound
     * parameter for the ID, and then asks for confirmation.
     */
    public void CancelarProtocolo (View view) {
        if (LblIDEdit.getText().toString().equalsIgnoreCase("")) {
            Mensagem("Selecione a ocorrência que deseja CANCELAR com um toque sobre a mesma", "");
        } else {
            //Protocolo, posição e servidor da ocorrência tocada, como em Editar
            Cursor CurDados = db.rawQuery("SELECT Departamento, Protocolo, Posicao FROM `ocorrencias` where ID = ?", new String[]{LblIDEdit.getText().toString()});
            if (CurDados.moveToFirst()) {
                strServidor = CurDados.getString(0).equalsIgnoreCase("Iluminação Pública") ? "iluminacao" : CurDados.getString(0);
                StrProtocolo = CurDados.getString(1);
                StrPosicao = CurDados.getString(2);
            }
            CurDados.close();

            MensagemInterativaCancelaProtoc();
        }
    }

    /**
     * The branch depends on StrPosicao as last loaded by Editar or CancelarProtocolo. A row still
     * awaiting dispatch is changed only locally, because the pending send in AtualizaProtocolos
     * reads its fields from the table. A row already sent is changed locally and then pushed to
     * the server with EnviaEdicao.
     */
    public void SalvarEdicao (View view) {
        if (LblIDEdit.getText().toString().equalsIgnoreCase("")) {
            Mensagem("Selecione a ocorrência que deseja Editar com um toque sobre a mesma", "");
        } else {
            if (StrPosicao.equalsIgnoreCase("Aguardando envio")) {
                PBar5.setVisibility(View.VISIBLE);

                db.execSQL("UPDATE ocorrencias set Bairro = ?, Rua = ?, Numero = ?, Referencia = ?, Motivo = ? where ID = ?",
                        new Object[]{TxtBairroEdit.getText().toString(), TxtRuaEdit.getText().toString(), TxtNumeroEdit.getText().toString(), TxtReferenciaEdit.getText().toString(), TxtMotivoEdit.getText().toString(), LblIDEdit.getText().toString()});

                // Reloads the list in the background, so the toast below shows before that load
                // finishes.
                CarregaDados MinhaTask = new CarregaDados(null, null);
                MinhaTask.execute();

                LayEditar.setVisibility(View.GONE);

                PBar5.setVisibility(View.GONE);
                Toast.makeText(this, "Ocorrência editada com sucesso", Toast.LENGTH_LONG).show();
            }
            else if(StrPosicao.equalsIgnoreCase("Enviado para empreiteira")){
                PBar5.setVisibility(View.VISIBLE);

                db.execSQL("UPDATE ocorrencias set Bairro = ?, Rua = ?, Numero = ?, Referencia = ?, Motivo = ? where ID = ?",
                        new Object[]{TxtBairroEdit.getText().toString(), TxtRuaEdit.getText().toString(), TxtNumeroEdit.getText().toString(), TxtReferenciaEdit.getText().toString(), TxtMotivoEdit.getText().toString(), LblIDEdit.getText().toString()});

                CarregaDados MinhaTask = new CarregaDados(null, null);
                MinhaTask.execute();

                // The panel stays open here; MinhaTaskEnviaServidor hides it once the server
                // answers.
                EnviaEdicao();
            } else {
                Mensagem("EDIÇÃO NÃO É POSSÍVEL", "Na posição atual do protocolo a edição não é mais possível");

                LayEditar.setVisibility(View.GONE);

                PBar5.setVisibility(View.GONE);
            }
        }

    }

    /**
     * With a highlighted row, Back clears the selection instead of leaving; with none, it goes to
     * the inicio screen.
     */
    @Override
    public void onBackPressed() {
        View viewCur = getSelectedView();
        if(viewCur == null){
                Volta();
        } else {
            limpa = true;

            ListDados.setItemChecked(lastPosition,true);
            // Passing -1 makes setSelectedView clear the old highlight, empty the coordinates and
            // set selectedView to null, so the next Back leaves.
            setSelectedView(ListDados,-1);
        }
    }

    /**
     * Starts inicio as a new activity; this one is not finished here.
     */
    private void Volta() {
        Intent intent = new Intent (this, inicio.class);
        startActivity(intent);
    }

    public void Deletar(View view) {
        String LblID = LblIDEdit.getText().toString();

        if (LblID.length() == 0) {
            Toast.makeText(this, "Toque sobre a ocorrência que deseja DELETAR", Toast.LENGTH_SHORT).show();
        } else {
            MensagemInterativaDelete();
        }
    }

    /**
     * A row awaiting dispatch has no server protocol yet, so cancelling it is refused. Otherwise a
     * yes/no dialog is shown. Yes sends the cancel request only when the position is Enviado para
     * empreiteira; for any other position it closes the dialog without a request.
     */
    public void MensagemInterativaCancelaProtoc() {
        if (StrPosicao.equalsIgnoreCase("Aguardando envio")) {
            Mensagem("CANCELAMENTO IMPOSSÍVEL", "A ocorrência selecionada ainda não foi enviada para o servidor.");

            LayEditar.setVisibility(View.GONE);

            PBar5.setVisibility(View.GONE);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("CANCELAR PROTOCOLO");
            builder.setMessage("Deseja realmente CANCELAR o protocolo selecionado?");
            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    if (StrPosicao.equalsIgnoreCase("Enviado para empreiteira")) {
                        PBar5.setVisibility(View.VISIBLE);
                        EnviaCancelaProtoc();
                    }
                }
            });
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            });

            LayEditar.setVisibility(View.GONE);
            PBar5.setVisibility(View.GONE);

            //cria o AlertDialog
            alerta = builder.create();
            //Exibe
            alerta.show();

        }
    }

    /**
     * Lists four choices, and the clicked index picks the delete: 0 removes the selected row by
     * ID, 1 removes every row whose position is Atendido, 2 empties the whole table, and 3 closes
     * without change. After a delete the list is reloaded.
     */
    public void MensagemInterativaDelete() {
        //Cria um ArrayAdapter que irá customizar sua lista.
        ArrayList<String> itens = new ArrayList<String>();
        itens.add("A ocorrência SELECIONADA ID = " + LblIDEdit.getText().toString());
        itens.add("Todas as ocorrências ATENDIDAS");
        itens.add("TODAS as ocorrências");
        itens.add("Cancelar a operação");

        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.itens_delete, itens);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("O que deseja DELETAR?");
        // Item 0 is pre-checked, but nothing happens until an item is clicked. Each click acts at
        // once, without a confirm button.
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                PBar5.setVisibility(View.VISIBLE);

                switch (arg1) {
                    case 0:
                        db.execSQL("DELETE from ocorrencias where ID = '"+ LblIDEdit.getText().toString() +"'");
                        break;
                    case 1:
                        db.execSQL("DELETE from ocorrencias where Posicao = 'Atendido'");
                        break;
                    case 2:
                        db.execSQL("DELETE from ocorrencias");
                        break;
                    case 3:
                        PBar5.setVisibility(View.GONE);

                        alerta.dismiss();
                        return;
                    default:
                        break;
                }

                PBar5.setVisibility(View.VISIBLE);

                CarregaDados MinhaTask = new CarregaDados(null, null);
                MinhaTask.execute();

                Toast.makeText(Relatorios.this, "Operação efetuada com sucesso", Toast.LENGTH_LONG).show();

                alerta.dismiss();
            }
        });
        //constrói o alerta
        alerta = builder.create();

        //exibe
        alerta.show();
    }

    /**
     * Builds a geo URI that both centres and marks the point at zoom 18; for strLat -23.5 and
     * strLon -46.6 it reads geo:-23.5, -46.6?q=-23.5, -46.6&z=18. setClassName sends it to one
     * named maps app rather than letting the system choose.
     */
    public void AbrirMapa(View view) {

        if (strLat.equalsIgnoreCase("")) {
            Toast.makeText(this, "Selecione com um toque a ocorrência que deseja", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + strLat + ", " + strLon + "?q=" + strLat + ", " + strLon + "&z=18"));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(intent);
        }
    }

    /**
     * Reads the Dados file, takes the name from field 0 and the phone from field 6 of its
     * #-separated text, and strips accents from the name. It then starts the street lookup, which
     * leads on to the server updates. Nothing runs when the file does not exist.
     */
    public void VerificaMeusDados() {
        //Dados: Aqruivo Dados
        File ArquivoDados = getFileStreamPath("Dados");
        if (ArquivoDados.exists()) {
            //Existe arquivo
            try {
                openFileInput("Dados");

                String ConteudoDados = "";
                try {
                    // Same read pattern as for MeuID in onCreate, again with a local counter that
                    // shadows the field idx.
                    int idx=0;
                    FileInputStream fis = openFileInput("Dados");
                    byte[] input = new byte[fis.available()];
                    while (fis.read(input) != -1) {
                        if (idx == 1000) {
                            ConteudoDados = "";
                            break;
                        }
                        idx = idx + 1;
                    }
                    ConteudoDados += new String(input);
                    fis.close();

                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }

                // For text such as a#b#c#d#e#f#g, field 0 is a and field 6 is g; the file must
                // hold at least seven fields.
                String[] SplitDados = ConteudoDados.split("#");

                strCel = SplitDados[6];

                strNome = SplitDados[0];
                RetiraAcento(strNome);
                strNome = TermoSAcento;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            //Verifica endereço de protocolos
            VerificaEndProtocolos();
        }
    }

    /**
     * Finds the first row awaiting dispatch that has coordinates but no street and hands it to
     * LocalizaEnd, which comes back here after each street it stores. When no such row is left,
     * when the device is offline, or when strRua is already set, it moves on to
     * AtualizaProtocolos.
     */
    public void VerificaEndProtocolos() {
        ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isAvailable() && conectivtyManager.getActiveNetworkInfo().isConnected()) {

            //Localiza o endereço dos protocolos ainda sem rua
            Cursor c = db.rawQuery("SELECT ID, Lat, Lon FROM `ocorrencias` where Posicao = 'Aguardando envio' and Rua = '' and Lat <> ''", null);
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {

                        // strRua stays non-empty after the unnamed-road branch of LocalizaEnd; the
                        // loop then runs past every row and falls through to AtualizaProtocolos.
                        if (strRua.equalsIgnoreCase("")) {
                            // Lat and Lon are stored as text and parsed here. The method returns
                            // after the first row because the next step continues from
                            // LocalizaEnd, either recursively or through a task.
                            LocalizaEnd(c.getString(0), Double.valueOf(c.getString(1)), Double.valueOf(c.getString(2)));
                            c.close();
                            return;
                        }

                    } while(c.moveToNext());
                    c.close();
                }
            }
        }

        //Atualiza Protocolos

        AtualizaProtocolos();
    }

    /**
     * Asks the Geocoder for at most one address. A named street is stored with the district,
     * strRua is cleared and VerificaEndProtocolos looks for the next row. A generic unnamed-road
     * answer hands the point to MinhaTaskOpenStreet. No address, no street, or an IOException
     * skips to AtualizaProtocolos and leaves the row without a street.
     */
    private void LocalizaEnd(String IDLoc, Double LatLoc, Double LonLoc) {
        try {
            List<Address> addresses = geocoder.getFromLocation(LatLoc,LonLoc, 1);
            //Sem endereço ou sem rua: a ocorrência segue sem a rua
            if (addresses.isEmpty() || addresses.get(0).getThoroughfare() == null) {
                AtualizaProtocolos();
                return;
            }
            // getSubLocality may be null; String.valueOf below then stores the text null as the
            // district.
            strBairro = addresses.get(0).getSubLocality();
            strRua = addresses.get(0).getThoroughfare();

            // For roads the geocoder reports without a name, the street is requested from
            // OpenStreetMap instead.
            if (strRua.equalsIgnoreCase("Unnamed Road") || strRua.equalsIgnoreCase("Unnamed Rd")) {
                strLatProv = String.valueOf(LatLoc);
                strLonProv = String.valueOf(LonLoc);
                strIDProv = IDLoc;
                MinhaTaskOpenStreet MinhaTaskOpen = new MinhaTaskOpenStreet(null, null);
                MinhaTaskOpen.execute();

            } else {
                db.execSQL("UPDATE ocorrencias set Bairro = ?, Rua = ? where ID = ?",
                        new Object[]{String.valueOf(strBairro), strRua, String.valueOf(IDLoc)});
                // Clearing strRua reopens the gate in VerificaEndProtocolos for the next row.
                strRua = "";

                VerificaEndProtocolos();
            }


        } catch (IOException e) {
            e.printStackTrace();
            AtualizaProtocolos();
        }

    }

    /**
     * Decomposes letters to NFD and drops the combining marks, so ação becomes acao. Characters
     * without a decomposition, and percent escapes already in the text, are left as they are.
     */
    public static String RetiraAcento2(String str){
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

    /**
     * Prepares one field for a query string and leaves the result in TermoSAcento. Apostrophes are
     * removed, accented letters become plain ones, and everything outside the unreserved set is
     * percent-encoded except spaces and newlines. For São José & Filhos the result is
     * Sao+Jose+%26+Filhos. Because < and # are encoded, a field cannot contain the <#> separator
     * used in AtualizaProtocolos.
     */
    private void RetiraAcento(String Termo){

        TermoSAcento = Termo;
        TermoSAcento = TermoSAcento.replace("'", "");

        TermoSAcento = TermoSAcento.replaceAll("[ÂÀÁÄÃ]", "A");
        TermoSAcento = TermoSAcento.replaceAll("[âãàáä]", "a");

        TermoSAcento = TermoSAcento.replaceAll("[ÊÈÉË]", "E");
        TermoSAcento = TermoSAcento.replaceAll("[êèéë]","e");

        TermoSAcento = TermoSAcento.replaceAll("[ÎÍÌÏ]", "I");
        TermoSAcento = TermoSAcento.replaceAll("[îíìï]","i");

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
        //Codifica o termo para o URL (&, #, = ...); espaços viram "+" e as quebras de linha seguem para o replace do URL
        TermoSAcento = Uri.encode(TermoSAcento, " \n").replace(" ", "+");
    }

    /**
     * Builds the cancel URL from strServidor and StrProtocolo as loaded for the selected row and
     * sends it in the background; offline, only a message is shown.
     */
    private void EnviaCancelaProtoc() {
        ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isAvailable() && conectivtyManager.getActiveNetworkInfo().isConnected()) {

            strURL = "http://www.app-server.example/AppCode/CancelaProtoc.php?servidor="+strServidor+"&protocolo="+ StrProtocolo;

            MinhaTaskCancelaProtoc MinhaTaskCancela = new MinhaTaskCancelaProtoc(null, null);
            MinhaTaskCancela.execute();

        } else {
            Mensagem("SEM CONEXÃO COM A INTERNET", "Por favor tente novamente após se conectar á internet");
        }
    }

    /**
     * Each edited field is run through RetiraAcento and copied out of TermoSAcento before the next
     * call. RetiraAcento2 over the whole URL then strips any accents still in the server name.
     */
    private void EnviaEdicao() {
        ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isAvailable() && conectivtyManager.getActiveNetworkInfo().isConnected()) {

            RetiraAcento(TxtMotivoEdit.getText().toString());
            String strMotivo = TermoSAcento;

            RetiraAcento(TxtReferenciaEdit.getText().toString());
            String strReferencia = TermoSAcento;

            RetiraAcento(TxtBairroEdit.getText().toString());
            // These locals shadow the strBairro and strRua fields, so the geocoder gate is not
            // touched.
            String strBairro = TermoSAcento;

            RetiraAcento(TxtRuaEdit.getText().toString());
            String strRua = TermoSAcento;

            RetiraAcento(TxtNumeroEdit.getText().toString());
            String strNumero = TermoSAcento;

            PbarEnviaEdicao.setVisibility(View.VISIBLE);

            strURL = "http://www.app-server.example/AppCode/EditaForm.php?servidor="+strServidor+"&motivo="+strMotivo+"&bairro="+strBairro+"&rua="+strRua+"&referencia="+strReferencia+"&numero="+strNumero+"&protocolo="+StrProtocolo;
            strURL = RetiraAcento2(strURL);

            MinhaTaskEnviaServidor MinhaTaskEnvia = new MinhaTaskEnviaServidor(null, null);
            MinhaTaskEnvia.execute();

        } else {
            Mensagem("SEM CONEXÃO COM A INTERNET", "Por favor tente novamente após se conectar á internet");
        }
    }

    /**
     * Sends SplitUrl[idx] through MinhaTaskEnviaAguardando, whose onPostExecute advances idx and
     * calls back here; once idx reaches the array length the list is reloaded.
     */
    private void DisparaAtualização() {
        if (idx < SplitUrl.length) {
            strURL = SplitUrl[idx];

            MinhaTaskEnviaAguardando MinhaTaskEnvia = new MinhaTaskEnviaAguardando(null, null);
            MinhaTaskEnvia.execute();
        }

        else {

            CarregaDados MinhaTask = new CarregaDados(null, null);
            MinhaTask.execute();
        }
    }

    /**
     * Same stepping as DisparaAtualização, over SplitUrl2 with idx2 and MinhaTaskAtualizaPosicao.
     */
    private void DisparaAtualização2() {
        if (idx2 < SplitUrl2.length) {
            strURL2 = SplitUrl2[idx2];

            MinhaTaskAtualizaPosicao AtualizaPosicao = new MinhaTaskAtualizaPosicao(null, null, null);
            AtualizaPosicao.execute();
        }

        else {

            CarregaDados MinhaTask = new CarregaDados(null, null);
            MinhaTask.execute();
        }
    }

    /**
     * Runs two passes when online. The first turns every row awaiting dispatch into a GravaForm2
     * URL, joins them with <#> and starts the send chain. The second turns every row whose
     * position is neither final nor pending into an AtualizaPosicao URL and starts the position
     * chain. Offline, or when the second query finds no rows, the list is reloaded.
     */
    private void AtualizaProtocolos() {
        strURLs = "";
        strURL = "";

        ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isAvailable() && conectivtyManager.getActiveNetworkInfo().isConnected()) {

            //Envia os Protocolos
            Cursor c = db.rawQuery("SELECT ID, Reclamante, Cidade, Bairro, Rua, Numero, Referencia, Lat, Lon, Data, Hora_Inicial, Data_Posicao, Motivo, Departamento FROM `ocorrencias` where Posicao = 'Aguardando envio'", null);
            String Servidor;
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {

                        // If the row's ID equals strID, the ID taken last by an earlier pass, the
                        // method reloads the list and stops, without sending and without the
                        // position pass.
                        if (strID.equalsIgnoreCase(c.getString(0))) {
                            CarregaDados MinhaTask = new CarregaDados(null, null);
                            MinhaTask.execute();

                            c.close();
                            return;
                        }

                        Achou = true;

                        strID = c.getString(0);

                        RetiraAcento(c.getString(1));
                        String strNome = TermoSAcento;

                        RetiraAcento(strCel);
                        strCel = TermoSAcento;

                        RetiraAcento(c.getString(2));
                        String strCidade = TermoSAcento;

                        RetiraAcento(c.getString(3));
                        String strBairro = TermoSAcento;

                        RetiraAcento(c.getString(4));
                        String strRua = TermoSAcento;

                        RetiraAcento(c.getString(6));
                        String strReferencia = TermoSAcento;

                        RetiraAcento(c.getString(12));
                        String strMotivo = TermoSAcento;

                        RetiraAcento(c.getString(5));
                        String strNumero = TermoSAcento;

                        // A row still without a street is sent to LocalizaEnd, which can itself
                        // call AtualizaProtocolos or VerificaEndProtocolos before this loop goes
                        // on; the street in the URL below is the one read from the cursor before
                        // that lookup.
                        if (strRua.equalsIgnoreCase("")) {
                            LocalizaEnd(c.getString(0), Double.valueOf(c.getString(7)), Double.valueOf(c.getString(8)));
                        }

                        if (c.getString(13).equalsIgnoreCase("Iluminação Pública")) {
                            Servidor = "iluminacao";
                        } else {
                            Servidor = c.getString(13);
                        }

                        RetiraAcento(Servidor);
                        Servidor = TermoSAcento;

                        // Lat, lon and ID go in as read, while the text fields were encoded by
                        // RetiraAcento. Each URL ends with <#>.
                        strURLs += "http://www.app-server.example/AppCode/GravaForm2.php?servidor="+Servidor+"&latitude="+c.getString(7)+"&longitude="+c.getString(8)+"&motivo="+strMotivo+"&telefone="+strCel+"&nome="+strNome+"&cidade="+strCidade+"&bairro="+strBairro+"&rua="+strRua+"&numero="+strNumero+"&referencia="+strReferencia+"&idresposta="+strID+"<#>";
                        strURLs = RetiraAcento2(strURLs);

                    } while(c.moveToNext());
                    c.close();

                    // split drops trailing empty strings, so a<#>b<#> gives two URLs, not three.
                    SplitUrl = strURLs.split("<#>");

                    // Starts the send chain and returns at once, so the position pass below runs
                    // while the first request is in flight.
                    DisparaAtualização();
                }
            }

            //Atualiza Protocolos
            c.close();
            // Selects rows already sent whose position can still change; pending, cancelled and
            // attended rows are left out.
            c = db.rawQuery("SELECT Protocolo, Posicao, Departamento FROM `ocorrencias` where Posicao not in('Aguardando envio', 'Cancelado', 'Atendido', 'Atendido em duplicidade')", null);
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {

                        Achou = true;

                        strProtocolo = c.getString(0);
                        strPosicao = c.getString(1);

                        if (c.getString(2).equalsIgnoreCase("Iluminação Pública")) {
                            Servidor = "iluminacao";
                        } else {
                            Servidor = c.getString(2);
                        }

                        RetiraAcento(Servidor);
                        Servidor = TermoSAcento;

                        // Only the server name and the protocol are needed to ask for a position.
                        strURLs2 +="http://www.app-server.example/AppCode/AtualizaPosicao.php?servidor="+Servidor+"&protocolo="+strProtocolo+"<#>";

                    } while(c.moveToNext());
                    c.close();

                    SplitUrl2 = strURLs2.split("<#>");

                    DisparaAtualização2();
                }
            } else {
                CarregaDados MinhaTask = new CarregaDados(null, null);
                MinhaTask.execute();
            }

        } else {
            CarregaDados MinhaTask = new CarregaDados(null, null);
            MinhaTask.execute();
        }
    }

    /**
     * Sends strURL2 and keeps the reply in res; the constructor arguments are not stored.
     */
    class MinhaTaskAtualizaPosicao extends AsyncTask<Integer, Integer, String> {

        public MinhaTaskAtualizaPosicao(Context context, String Protocolo, String Posicao) {
        }

        @Override
        protected String doInBackground(Integer... params) {

            try {

                URL Notif = new URL(strURL2);
                URLConnection conn = Notif.openConnection();
                // setDoOutput(true) followed by writing to the output stream makes the HTTP
                // connection send a POST instead of a GET.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(android.R.attr.data);
                wr.flush();

                // Get the server response
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Read Server Response
                while((line = reader.readLine()) != null)
                {
                    sb.append(line);
                    // Append server response in string
                }

                res = sb.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // A reply holds position#protocol, and Em andamento is stored as Enviado para
            // empreiteira. For Atendido#4521, the row with protocol 4521 gets position Atendido. A
            // reply without # ends the chain after a toast and a reload, leaving the remaining
            // URLs unsent.
            if (res.contains("#")) {
                String[] SplitRes = res.split("#");

                if (SplitRes[0].equalsIgnoreCase("Em andamento")) {
                    res = "Enviado para empreiteira";
                } else {
                    res = SplitRes[0];
                }

                if (!res.equalsIgnoreCase(strPosicao)) {
                    db.execSQL("UPDATE ocorrencias set Posicao = ? where Protocolo = ?", new Object[]{res, SplitRes[1]});
                }

                idx2 = idx2 + 1;

                DisparaAtualização2();

            } else {
                Toast.makeText(Relatorios.this, "Erro ao atualizar Protocolos", Toast.LENGTH_SHORT).show();

                CarregaDados MinhaTask = new CarregaDados(null, null);
                MinhaTask.execute();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clearing res makes a failed request reach onPostExecute with an empty reply, which
            // takes the error branch.
            res = "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }
    }

    /**
     * Reverse-geocodes strLatProv and strLonProv through the OpenStreetMap Nominatim service, as
     * XML with address details.
     */
    class MinhaTaskOpenStreet extends AsyncTask<Integer, Integer, String> {

        public MinhaTaskOpenStreet(Context context, ProgressBar progressBar) {
        }

        @Override
        protected String doInBackground(Integer... params) {
            EndOpenStreet = "";
            try {

                URL Notif = new URL("http://nominatim.openstreetmap.org/reverse?email=contato@company.example&format=xml" +
                        "&lat=" + strLatProv + "&lon=" + strLonProv + "&zoom=27&addressdetails=1");

                URLConnection conn = Notif.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(android.R.attr.data);
                wr.flush();

                // Get the server response
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Read Server Response
                while((line = reader.readLine()) != null)
                {
                    // Append server response in string
                    sb.append(line);
                }

                // Append Server Response To Content String
                EndOpenStreet =sb.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // Takes the text between the first <road> and </road>; the 6 added to the start skips
            // the opening tag, so <road>Rua A</road> yields Rua A. The district stored with it is
            // the one the platform geocoder gave. After storing the street, VerificaEndProtocolos
            // runs again; without a road tag the chain moves on to AtualizaProtocolos.
            if (EndOpenStreet.contains("<road>")) {
                int Inicio = EndOpenStreet.indexOf("<road>");
                int Fim = EndOpenStreet.indexOf("</road>");

                String strRua = EndOpenStreet.substring(Inicio + 6, Fim);

                db.execSQL("UPDATE ocorrencias set Bairro = ?, Rua = ? where ID = ?",
                        new Object[]{String.valueOf(strBairro), strRua, String.valueOf(strIDProv)});

                VerificaEndProtocolos();
            } else {
                AtualizaProtocolos();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }
    }

    /**
     * Sends strURL as built by EnviaCancelaProtoc. An empty reply or the text Erro counts as
     * failure; anything else marks the selected row Cancelado locally and reloads the list.
     */
    class MinhaTaskCancelaProtoc extends AsyncTask<Integer, Integer, String> {

        public MinhaTaskCancelaProtoc(Context context, ProgressBar progressBar) {
        }

        @Override
        protected String doInBackground(Integer... params) {

            try {

                URL Notif = new URL(strURL);
                URLConnection conn = Notif.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(android.R.attr.data);
                wr.flush();

                // Get the server response
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Read Server Response
                while((line = reader.readLine()) != null)
                {
                    // Append server response in string
                    sb.append(line);
                }

                // Append Server Response To Content String
                res = sb.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            PBar5.setVisibility(View.GONE);
            PbarEnviaEdicao.setVisibility(View.GONE);

            if (res.equalsIgnoreCase("Erro") || res.equalsIgnoreCase("")) {
                Mensagem("FALHA NA OPERAÇÃO", "Falha ao tentar cancelar Protocolo. Por favor, tente novamente");
            }
            else {
                // The row is found by the ID label, so the selection must not change while the
                // request runs.
                db.execSQL("UPDATE ocorrencias set Posicao = 'Cancelado' where ID = '" + LblIDEdit.getText().toString() +"'");

                CarregaDados MinhaTask = new CarregaDados(null, null);
                MinhaTask.execute();

                Mensagem("SUCESSO NA OPERAÇÃO", "Protocolo cancelado no servidor.");
            }

            LayEditar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PBar5.setVisibility(View.VISIBLE);

            res = "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }
    }

    /**
     * Sends one pending row. A reply of protocol#ID stores the protocol and sets position Enviado
     * para empreiteira for that ID; for 4521#17, row 17 gets protocol 4521. On any other reply the
     * failure is reported through EnviaErro and the chain still moves to the next URL, so one
     * failure does not hold back the rest.
     */
    class MinhaTaskEnviaAguardando extends AsyncTask<Integer, Integer, String> {

        public MinhaTaskEnviaAguardando(Context context, String ID_res) {
        }

        @Override
        protected String doInBackground(Integer... params) {

            try {
                // RetiraAcento keeps newlines, and here they become + just like the spaces did.
                strURL = strURL.replace("\n", "+");

                URL Notif = new URL(strURL);
                URLConnection conn = Notif.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(android.R.attr.data);
                wr.flush();

                // Get the server response
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Read Server Response
                while((line = reader.readLine()) != null)
                {
                    // Append server response in string
                    sb.append(line);
                }

                // Append Server Response To Content String
                res2 = sb.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();

                resErro = e.getMessage().toString();

            } catch (IOException e) {
                e.printStackTrace();

                resErro = e.getMessage().toString();

            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            if (res2.contains("#")) {
                String[] SplitRes = res2.split("#");

                db.execSQL("UPDATE ocorrencias set Protocolo = ?, Posicao = 'Enviado para empreiteira' where ID = ?", new Object[]{SplitRes[0], SplitRes[1]});

                idx = idx + 1;

                DisparaAtualização();

            } else {
                Toast.makeText(Relatorios.this, "Erro ao enviar dados para o servidor. Esse erro está sendo comunicado aos responsáveis", Toast.LENGTH_LONG).show();

                // Passes the exception text, the reply, the user ID and the failed URL into the
                // report file.
                EnviaErro("MinhaTaskEnviaAguardando", resErro, res2, StrMeuID, strURL);

                // The list is reloaded here as well as when the chain ends.
                CarregaDados MinhaTask = new CarregaDados(null, null);
                MinhaTask.execute();

                idx = idx + 1;

                DisparaAtualização();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PBar5.setVisibility(View.VISIBLE);

            res2 = "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }
    }
    /**
     * Uploads the error report named by StrArqErro over FTP and then calls the notification URL.
     * The result is passed back through retornoEnvio; onPostExecute does not use the returned
     * string.
     */
    class MinhaTaskEnviaArqErro extends AsyncTask<String, Integer, String> {

        public MinhaTaskEnviaArqErro(Context context, String ArqErro) {
        }

        @Override
        protected String doInBackground(String... strings) {

            // The path is rebuilt from StrArqErro, the name EnviaErro set just before starting the
            // task.
            File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + StrArqErro);
            if(file.exists()) {
            }

            String usuario = "FTP_USER_PLACEHOLDER";
            String senha = "FTP_PASSWORD_PLACEHOLDER";
            String Retorno = "";
            FTPClient ftp = new FTPClient();

            // A new FTPClient is not connected, so isAvailable() is false and the connect branch
            // runs.
            if (ftp.isAvailable()) {
                return null;
            } else {
                try {
                    ftp.connect("ftp.reports.example", 21);

                    //Login
                    final boolean retornoLogin = ftp.login(usuario, senha);

                    // A rejected login ends the task and leaves retornoEnvio unchanged.
                    if (retornoLogin == false) {
                        return null;
                    }

                    //Envia arquivo
                    FileInputStream fis = new FileInputStream(file);
                    // Binary type keeps the file bytes unchanged, and passive mode lets the client
                    // open the data connection.
                    ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);
                    ftp.enterLocalPassiveMode();
                    // storeFile returns true only when the server confirms the transfer.
                    retornoEnvio = ftp.storeFile("web/Erros/" + file.getName(), fis);
                    fis.close();

                    //Envia notificação
                    String strURLEnviaErro = "http://www.app-server.example/AppCode/Notificacao.php?msg=Erro_Ouvir_Voce";

                    try {

                        URL Notif = new URL(strURLEnviaErro);
                        URLConnection conn = Notif.openConnection();
                        conn.setDoOutput(true);
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(android.R.attr.data);
                        wr.flush();

                        // Get the server response
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        // Read Server Response
                        while((line = reader.readLine()) != null)
                        {
                            // Append server response in string
                            sb.append(line);
                        }

                        // Append Server Response To Content String
                        res = sb.toString();

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return Retorno;
        }

        @Override
        protected void onPostExecute(String Retorno) {
            // The local file is deleted, and the user told, only after a confirmed upload.
            if (retornoEnvio == true) {
                File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + StrArqErro);
                if(file.exists()) {
                    file.delete();

                    //Envia mensagem de erro
                    Mensagem("ERRO AO ENVIAR DADOS DO ID PARA O SERVIDOR", "O erro foi comunicado aos responsáveis. Por favor, aguarde contato de nossos técnicos.");
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }
    }

    /**
     * Sends the edit URL built by EnviaEdicao. On a reply other than empty or Erro it writes the
     * edited district, street, number and reason to the row again and confirms; the panel is
     * hidden in both cases.
     */
    class MinhaTaskEnviaServidor extends AsyncTask<Integer, Integer, String> {

        public MinhaTaskEnviaServidor(Context context, ProgressBar progressBar) {
        }

        @Override
        protected String doInBackground(Integer... params) {

            try {

                URL Notif = new URL(strURL);
                URLConnection conn = Notif.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(android.R.attr.data);
                wr.flush();

                // Get the server response
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Read Server Response
                while((line = reader.readLine()) != null)
                {
                    // Append server response in string
                    sb.append(line);
                }

                // Append Server Response To Content String
                res = sb.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            PBar5.setVisibility(View.GONE);
            PbarEnviaEdicao.setVisibility(View.GONE);

            if (res.equalsIgnoreCase("Erro") || res.equalsIgnoreCase("")) {
                Mensagem("FALHA NA OPERAÇÃO", "Falha ao enviar alterações para o servidor. Por favor, tente novamente");
            }
            else {
                db.execSQL("UPDATE ocorrencias set Bairro = ?, Rua = ?, Numero = ?, Motivo = ? where ID = ?",
                        new Object[]{TxtBairroEdit.getText().toString(), TxtRuaEdit.getText().toString(), TxtNumeroEdit.getText().toString(), TxtMotivoEdit.getText().toString(), LblIDEdit.getText().toString()});

                Mensagem("SUCESSO NA OPERAÇÃO", "Altarações feitas com sucesso.");
            }

            LayEditar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PBar5.setVisibility(View.VISIBLE);

            res = "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }
    }

    /**
     * Rebuilds the list from every row, newest ID first. Rows with an empty position are set to
     * Aguardando envio in the table and shown with that text. The database is reopened and a new
     * item list built in the background, and the adapter is set on the UI thread.
     */
    class CarregaDados extends AsyncTask<Integer, Integer, String> {

        public CarregaDados(Context context, ProgressBar progressBar) {

        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                banco = new BancoDados(Relatorios.this);
                db = banco.getWritableDatabase();//abrir banco

                itens = new ArrayList<ItemListView>();//lista de itens(linhas)
            } catch (SQLException e) {
                return null;
            }

            try {
                Cursor CurDados = db.rawQuery("SELECT ID, Protocolo, Data, Hora_Inicial, Cidade, Bairro, Rua, Numero, Referencia, Motivo, Lat, Lon, Posicao FROM `ocorrencias` order by ID Desc", null);

                if (CurDados.getCount() > 0) {
                    if (CurDados.moveToFirst()) {
                        do {

                            if (CurDados.getString(12).equalsIgnoreCase("")) {
                                db.execSQL("UPDATE ocorrencias set Posicao = 'Aguardando envio' where ID = '" + CurDados.getString(0) +"'");

                                ItemListView item = new ItemListView(CurDados.getString(0), CurDados.getString(1), CurDados.getString(2), CurDados.getString(3), CurDados.getString(4), CurDados.getString(5), CurDados.getString(6), CurDados.getString(7), CurDados.getString(8), CurDados.getString(9), CurDados.getString(10), CurDados.getString(11), "Aguardando envio");
                                itens.add(item);

                            } else {
                                ItemListView item = new ItemListView(CurDados.getString(0), CurDados.getString(1), CurDados.getString(2), CurDados.getString(3), CurDados.getString(4), CurDados.getString(5), CurDados.getString(6), CurDados.getString(7), CurDados.getString(8), CurDados.getString(9), CurDados.getString(10), CurDados.getString(11), CurDados.getString(12));
                                itens.add(item);

                            }

                        } while (CurDados.moveToNext());
                        CurDados.close();
                    }

                    // DeuCerto is set only when the query returned rows; onPostExecute then
                    // replaces the adapter, and otherwise it shows a no-records toast and leaves
                    // the old adapter in place.
                    DeuCerto = true;
                }

            } catch (SQLException ex) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (DeuCerto == true) {
                //cria o adapter
                adapterListView = new AdapterListView(Relatorios.this, itens);
                ListDados.setAdapter(adapterListView);//seta o adapter
                ListDados.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            } else {
                Toast.makeText(Relatorios.this, "Nenhum registro encontrado", Toast.LENGTH_SHORT).show();
            }

            PBar5.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PBar5.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

    }

    /**
     * Writes a text report with the place, user, exception text, server reply and URL to a file in
     * the external storage root, and starts its upload if the file exists. The file name joins the
     * user ID, the day as dd-MM-yyyy and the time as HH-mm-s, so seconds below ten appear as one
     * digit.
     */
    public void EnviaErro(String Local, String ErroTry, String RespostaURL, String Usuario, String URLErro){

        StrErro = "Form Relatório - Local: "+Local+"  _____________  Usuário: "+Usuario+"  ______________ ErroTry: "+ErroTry+" ________________ Resposta da URL: "+RespostaURL+" ____________  URL: "+URLErro;

        SimpleDateFormat dia = new SimpleDateFormat("dd-MM-yyyy");
        Date data = new Date();
        String strDia = dia.format(data);

        SimpleDateFormat hora = new SimpleDateFormat("HH-mm-s");
        String strHora = hora.format(data);

        StrArqErro = "Erro_" + Usuario + "_" + strDia + "_" + strHora + ".txt";

        ArqErro = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + StrArqErro);
        // Creates the directory if it is missing. A failed write only prints the stack trace, and
        // the exists() check below then decides whether an upload starts.
        ArqErro.getParentFile().mkdirs();
        try {   FileOutputStream fosExt = new FileOutputStream(ArqErro);
            fosExt.write(StrErro.getBytes());
            fosExt.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        if(ArqErro.exists()) {
            //Envia o arquivo de erro ao servidor
            MinhaTaskEnviaArqErro MinhaTask = new MinhaTaskEnviaArqErro(null, null);
            MinhaTask.execute();

        }
    }

    /**
     * Shows a dialog whose single Ok button only closes it; the screen's dialog notices all go
     * through here.
     */
    public void Mensagem(String Título, String Texto) {
        AlertDialog.Builder Exibir = new AlertDialog.Builder(Relatorios.this);
        Exibir.setTitle(Título);
        Exibir.setMessage(Texto);
        Exibir.setPositiveButton("Ok", null);
        Exibir.show();
    }
}
