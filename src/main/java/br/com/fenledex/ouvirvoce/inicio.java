/*
 * Home screen activity that shows the city logo, a toggleable submenu and buttons that open other
 * screens. On creation it shows a cached logo from external storage and reads a version label and
 * a selected city name from private files. It then normalizes the city name and starts a
 * background task that asks a server for a short name for that city. When the task finishes, the
 * UI thread builds a logo URL from that name, loads the image into the view and into a Target that
 * rewrites the cached file, hides the progress bar, and checks the local database for occurrences
 * still waiting to be sent.
 */
package br.com.fenledex.ouvirvoce;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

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

public class inicio extends AppCompatActivity {

    ProgressBar PBar3;
    LinearLayout LaySubMenu;
    /**
     * Database helper and the writable database opened once in onCreate, later queried by
     * VerificaAguardandoEnvio.
     */
    private BancoDados banco;
    private SQLiteDatabase db;
    private Context Ccontext;
    /**
     * Set in onPostExecute just before CarregaLogo reads it.
     */
    String UrlImagem = "";
    /**
     * Holds the raw city name from the CidadeSel file, then is replaced by its normalized form,
     * which goes into the request query string.
     */
    String strCidade = "";
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute; stays "" if the
     * request fails, which gives an empty Apelido.
     */
    String res = "";
    /**
     * Output slot of RetiraAcento, which returns nothing; callers read this field right after
     * calling it.
     */
    String TermoSAcento;
    String strVrs = "";
    static int ContaIcone=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);
        PBar3 = (ProgressBar) findViewById(R.id.progressBar3);
        LaySubMenu = (LinearLayout) findViewById(R.id.LaySubMenu);
        ImageView img = (ImageView) findViewById(R.id.imageLogo2);
        TextView LblVrs = (TextView) findViewById(R.id.LblVrs);
        banco = new BancoDados(this);
        db = banco.getWritableDatabase();
        // The cached logo is shown at once, so the screen has an image before the network load; if
        // the file is absent, the layout's own image stays.
        File Arquivo = new File(Environment.getExternalStorageDirectory().getPath() + "/OuvirVoce/LogoPref.png");
        if (Arquivo.exists()) {
            Picasso.with(this).load(Arquivo).into(img);
        }
        File Vrs = this.getFileStreamPath("Vrs");
        if (Vrs.exists()){
            // Only read the file if it can be opened
            try {
                // This first open only checks that the file can be opened; a FileNotFoundException
                // here jumps to the outer catch and skips the read.
                openFileInput("Vrs");
                try {
                    FileInputStream fis = openFileInput("Vrs");
                    // The buffer is sized by available(), so a small private file fills it in one
                    // read and the next read returns -1. For an empty file the buffer has length
                    // 0, read returns 0 rather than -1, and only the cap ends the loop, when idx
                    // reaches 1000.
                    byte[] input = new byte[fis.available()];
                    int idx = 0;
                    while (fis.read(input) != -1) {
                        if (idx == 1000) {break;}
                        idx++;
                    }
                    // Bytes are decoded with the platform default charset.
                    strVrs = strVrs + new String(input);
                    fis.close();
                } catch (FileNotFoundException e) {} catch (IOException e) {}
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The label is set only when the Vrs file exists; otherwise it keeps its layout text.
            LblVrs.setText(strVrs);
        }
        File ArquivoDados = this.getFileStreamPath("CidadeSel");
        // Same probe-then-read pattern as for Vrs; a missing file leaves strCidade as "".
        if (ArquivoDados.exists()) {
            // Only read the file if it can be opened
            try {
                openFileInput("CidadeSel");
                try {
                    FileInputStream fis = openFileInput("CidadeSel");
                    byte[] input = new byte[fis.available()];
                    int idx = 0;
                    while (fis.read(input) != -1) {
                        if (idx == 1000) {break;}
                        idx++;
                    }
                    strCidade = strCidade + new String(input);
                    fis.close();
                } catch (FileNotFoundException e) {} catch (IOException e) {}
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // RetiraAcento stores its result in TermoSAcento, hence the copy on the next line. An
        // empty city yields an empty cidade parameter.
        RetiraAcento(strCidade);
        strCidade = TermoSAcento;
        // The constructor ignores both arguments, so null is passed.
        MinhaTaskAtualizaLogo MinhaTaskAtualizaLogo = new MinhaTaskAtualizaLogo(null, null);
        MinhaTaskAtualizaLogo.execute();
    }


    /**
     * Background task whose worker step performs the HTTP request and leaves the body in res. The
     * String results are always null and unused, and the pre and post steps run on the UI thread.
     */
    class MinhaTaskAtualizaLogo extends AsyncTask<Integer, Integer, String> {
        public MinhaTaskAtualizaLogo(Context context, ProgressBar progressBar) {
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // Spaces were already turned into + by RetiraAcento, so "São Paulo" is sent as
                // Sao+Paulo.
                URL url = new URL("http://www.portal-cidade.example/AppCode/Apelido.php?cidade=" + strCidade);
                URLConnection conn = url.openConnection();
                // With output enabled, the connection sends a request body, which
                // HttpURLConnection sends as a POST.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                // OutputStreamWriter.write(int) sends one character whose code is this constant's
                // value as the body.
                wr.write(android.R.attr.data);
                wr.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Each line gets a trailing newline, so a one-line reply "abc" becomes "abc\n".
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                wr.close();
                reader.close();
                res = sb.toString();
                return null;
            } catch (MalformedURLException e) {
                e.toString();
            } catch (IOException e) {
                e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // trim strips surrounding whitespace, including the newline added per line, so "abc\n"
            // becomes "abc"; replaceAll then removes any literal "/n" sequence.
            final String Apelido = res.trim().replaceAll("/n", "");
            UrlImagem = "http://www.portal-cidade.example/logos/" + Apelido + ".png";
            CarregaLogo();
            PBar3.setVisibility(View.GONE);
            // The pending-submission check runs after every task completion, whether or not the
            // request succeeded.
            VerificaAguardandoEnvio();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Made visible before the worker starts and hidden again in onPostExecute.
            PBar3.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }


    /**
     * Only when a network is connected, counts rows in ocorrencias whose Posicao is 'Aguardando
     * envio' and prompts if there is at least one. The cursor is closed in both cases, and offline
     * nothing happens.
     */
    private void VerificaAguardandoEnvio(){
        ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conectivtyManager.getActiveNetworkInfo() != null
                && conectivtyManager.getActiveNetworkInfo().isAvailable()
                && conectivtyManager.getActiveNetworkInfo().isConnected()) {
            Cursor c = db.rawQuery("SELECT ID, Lat, Lon FROM `ocorrencias` where Posicao = 'Aguardando envio'", null);
            if (c.getCount() > 0){
                MensagemInterativa();
            }
            c.close();
        }
    }

    /**
     * Removes apostrophes, turns spaces into +, and maps accented Latin letters to their base
     * letters, leaving the result in TermoSAcento. Example: "D'Ávila Ção" becomes "DÁvila Ção",
     * then "DÁvila+Ção", then "DAvila+Cao".
     */
    private void RetiraAcento(String Termo) {
        TermoSAcento = Termo;
        TermoSAcento = TermoSAcento.replace("'", "");
        TermoSAcento = TermoSAcento.replace(" ", "+");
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
    }

    /**
     * Loads only when online; offline, the cached or default image stays. The same URL is loaded
     * twice, once into target to save it to disk and once into the view for display.
     */
    private void CarregaLogo(){
        ImageView img = (ImageView) findViewById(R.id.imageLogo2);
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/OuvirVoce/LogoPref.png");
        ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conectivtyManager.getActiveNetworkInfo() != null
                && conectivtyManager.getActiveNetworkInfo().isAvailable()
                && conectivtyManager.getActiveNetworkInfo().isConnected()) {
            // Keeping the Target in a field holds a strong reference, since Picasso holds targets
            // weakly during a load.
            Picasso.with(this).load(UrlImagem).into(target);
            Picasso.with(this).load(UrlImagem).into(img);
        }
    }
    /**
     * On success, writes the bitmap as PNG to the cache path, so the next onCreate can show it
     * before any network call. On failure, shows the bundled logo1 drawable.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // File writing and compression run on a new thread because Picasso calls this method
            // on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File diretorio = new File(Environment.getExternalStorageDirectory().getPath() + "/OuvirVoce/");
                    try {
                        if (!diretorio.exists()) {
                            // mkdirs also creates any missing parent directories of the cache
                            // folder.
                            diretorio.mkdirs();
                        }
                    } catch (Exception ex) {
                        Log.i("Erro: ", ex.getMessage());
                    }
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/OuvirVoce/LogoPref.png");
                    try {
                        // The old file is deleted and recreated so the new PNG replaces it
                        // completely; quality 100 has no effect because PNG is lossless.
                        file.delete();
                        file.createNewFile();
                        FileOutputStream ostream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                        ostream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            ImageView img = (ImageView) findViewById(R.id.imageLogo2);
            img.setImageResource(R.drawable.logo1);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Left empty so the back button does not close this home screen.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBackPressed(){

    }

    /**
     * Toggles the submenu; any state other than GONE, including INVISIBLE, is switched to GONE.
     */
    public void Menu(View view) {
        if (LaySubMenu.getVisibility() == View.GONE) {
            LaySubMenu.setVisibility(View.VISIBLE);
        } else {
            LaySubMenu.setVisibility(View.GONE);
        }
    }

    public void ChamaDados(View view) {
        LaySubMenu.setVisibility(View.GONE);
        Intent intent = new Intent(this, dados.class);
        startActivity(intent);
    }

    public void ChamaRelatorios(View view) {
        PBar3.setVisibility(View.VISIBLE);
        LaySubMenu.setVisibility(View.GONE);
        Intent intent = new Intent(this, Relatorios.class);
        startActivity(intent);
    }

    /**
     * Called from the dialog's "Sim" button; opens reports without touching the progress bar or
     * the submenu.
     */
    private void ChamaRelatoriosFuncao() {
        Intent intent = new Intent(this, Relatorios.class);
        startActivity(intent);
    }

    public void ChamaIluminacao(View view) {
        Intent intent = new Intent(this, Form.class);
        // Form learns which department applies through the "Departamento" extra.
        intent.putExtra("Departamento", "Iluminação Pública");
        startActivity(intent);
    }

    public void ChamaAgua(View view) {
        // This handler and the three after it only show a toast and open nothing.
        Toast.makeText(this,"Serviço indisponível no momento", Toast.LENGTH_SHORT).show();
    }

    public void ChamaObras(View view) {
        Toast.makeText(this,"Serviço indisponível no momento", Toast.LENGTH_SHORT).show();
    }

    public void ChamaSenha(View view){
        Toast.makeText(this,"Serviço indisponível no momento", Toast.LENGTH_SHORT).show();
    }

    public void ChamaOuvidoria(View view){
        Toast.makeText(this,"Serviço indisponível no momento", Toast.LENGTH_SHORT).show();
    }

    /**
     * "Sim" opens the reports screen; "Não" and the negative button, which has an empty label,
     * only dismiss the dialog.
     */
    public void MensagemInterativa() {
        AlertDialog.Builder Exibir = new AlertDialog.Builder(inicio.this);
        Exibir.setTitle("ATENÇÃO!");
        Exibir.setMessage("Existem ocorrências aguardando envio. Deseja enviá-las agora?");

        Exibir.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        Exibir.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChamaRelatoriosFuncao();
            }
        });
        Exibir.setNeutralButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        Exibir.show();
    }

}
