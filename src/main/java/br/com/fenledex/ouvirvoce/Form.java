/*
 * Runs a single screen for filing a complaint about a location, from getting a position fix to
 * saving the record locally and sending it on. Fused location updates, and a broadcast carrying
 * coordinates, both feed latitude, longitude and precisao. Both reverse-geocode the point into
 * address labels and try to match the city against SplitCidades, which is loaded from an internal
 * file. Send is enabled by GravaPos, or at once in manual mode. Enviar then inserts a row into the
 * SQLite table ocorrencias and, when online, EnviaServidor sends it as a URL query, stores the
 * returned protocol and uploads up to three photos by FTP. The shared state includes the open db,
 * the strLatReg/strLonReg pair, CidadeLocal and the TravaEnvio flag, which allows only one send at
 * a time.
 */
package br.com.fenledex.ouvirvoce;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
 * Implements the Play services connection callbacks and the fused LocationListener itself, so
 * buildGoogleApiClient and startLocationUpdates pass this instance and every callback lands on the
 * main thread.
 */
public class Form extends AppCompatActivity implements

        // Google API Client
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,

        // Location update interval callback
        LocationListener {

    // Log tag
    private static final String TAG = MainActivity.class.getSimpleName();

    // Location update intervals
    private static int UPDATE_INTERVAL = 1 * 1000;
    /**
     * Both intervals are in milliseconds, so updates are asked for about once a second.
     * DISPLACEMENT is in metres and goes to setSmallestDisplacement in onConnected.
     */
    private static int FATEST_INTERVAL = 1 * 1000;
    private static int DISPLACEMENT = 1;

    /// Google API Client
    private GoogleApiClient mGoogleApiClient;

    // Location Request
    private LocationRequest mLocationRequest;

    // Google Play Services Request Code
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

    // Current Location
    private Location mLastLocation;

    // Location Status
    private boolean mRequestingLocationUpdates = false;

    private Uri uri;

    //Define o motivo do problema
    Spinner spnMotivo;
    /**
     * Positions come from the Modos array built in onCreate: 0 is standard, 1 is manual, 2 is
     * patrol. Many branches below test position 1 or 2 directly.
     */
    Spinner spnModo;

    // Armazena o nome da cidade onde o problema esta ocorrendo
    String CidadeLocal= "";
    String CidadeGeo = "";

    //Armazena o endereço completo do local
    String EndOpenStreet = "";


    // Traz as coordenadas de longitude e latitude
    Double longitude;
    /**
     * Written by both the broadcast receiver and onLocationChanged; the last callback to run wins.
     */
    Double latitude;

    //Traz a precisão do sinal enviado pelo aparelho
    Double precisao;

    // Responde sobre a carga do banco de dados responsável pelo recebimento e armazenamento dos
    // dados que serão enviados para o servidor
    private BancoDados banco;
    /**
     * Stays null if ConectarBanco catches an SQLException.
     */
    private SQLiteDatabase db;

    //Intializa o geocoder
    Geocoder geocoder;

    //Componentes visuais
    TextView LblLat, LblSpnMotivo, LblLon, LblLatRandon, LblLonRandon,LblTxtPos,LblCidade,LblRua,LblBairro,
            LblNumero,LblEnd,LblPrecisao,LblProtocolo,LblAviso,LblProtoc_Comentario,LblMotivo;
    Button btnEnviar,btnGravaPos,btnDel1,btnDel2,btnDel3;
    EditText TxtRua,TxtBairro,TxtNumero,TxtReferencia;
    TextView TxtDescr;
    ImageView img,Foto1,Foto2,Foto3;
    Spinner spnCidades;
    RelativeLayout LayRegistro,LayFoto;
    ScrollView scrollView2;
    ProgressBar pBarForm;

    String[] ProblemaIP2;

    //Variaveis para gravar ou buscar dados de um arquivo interno do app
    SharedPreferences mPref;
    SharedPreferences.Editor medit;

    /**
     * Entries of spnCidades in the same order, so a spinner position indexes this array directly.
     * Index 0 is always the placeholder "Aguardando Satélite". Stays null when the cities file for
     * the department is absent.
     */
    String[] SplitCidades;
    String[] FotosOrigem, FotosDestino;

    //Indica se a permissão de localização foi concedida
    boolean boolean_permission;

    /**
     * Holds the most recently created dialog. MensagemInterativaSATELITE2 relies on it still
     * pointing at its own dialog when an item is clicked.
     */
    private AlertDialog alerta;

    /**
     * Names the field that the next speech result fills: "Bairro", "Rua", "Ref" or "Desc".
     * ExibirResultado compares it by reference, so it must only ever be set to these literals.
     */
    String IdxCampo;

    Boolean Primeiro = false;

    //Recebe as coordenadas enviadas por broadcast
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            latitude = Double.valueOf(intent.getStringExtra("latutide"));
            longitude = Double.valueOf(intent.getStringExtra("longitude"));
            precisao = Double.valueOf(intent.getStringExtra("precisao"));

            try {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

                // The accuracy test reads LblPrecisao before it is updated below, so the previous
                // reading's accuracy decides whether this address is shown. For example, previous
                // 8.5 and current 40 still fills the address; previous 40 and current 8.5 does
                // not.
                if (!addresses.isEmpty() && Double.valueOf(LblPrecisao.getText().toString())<11) {

                    String End = addresses.get(0).getThoroughfare() + ", " + addresses.get(0).getSubThoroughfare() + " - " + addresses.get(0).getSubLocality();
                    LblEnd.setText(End);
                    LblCidade.setText(addresses.get(0).getSubAdminArea());
                    LblBairro.setText(addresses.get(0).getSubLocality());
                    LblRua.setText(addresses.get(0).getThoroughfare());
                    LblNumero.setText(addresses.get(0).getSubThoroughfare());

                    CidadeLocal = addresses.get(0).getSubAdminArea();
                }
                // Unlike onLocationChanged, this does not check SplitCidades for null before
                // indexing it. The call to LocalizaCidade is skipped in manual mode, where the
                // user chooses the city.
                if (!SplitCidades[spnCidades.getSelectedItemPosition()].equalsIgnoreCase(CidadeLocal) && spnModo.getSelectedItemPosition()!=1) {
                    LocalizaCidade();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            LblLatRandon.setText(latitude + "");
            LblLonRandon.setText(longitude + "");
            LblPrecisao.setText(precisao + "");

            // 11 is compared against the accuracy radius reported by the provider, which Location
            // gives in metres. Under it the fix counts as usable and GravaPos is unlocked.
            if (Double.valueOf(LblPrecisao.getText().toString())<11) {
                btnGravaPos.setEnabled(true);
                btnEnviar.setBackgroundResource(R.drawable.btn_enviar);
                btnGravaPos.setBackgroundResource(R.drawable.btn_pos);

                LblAviso.setVisibility(View.GONE);

                //Encerra a contagem de satélites
                if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    TimerSateliteObj.cancel();
                }

                pBarForm.setVisibility(View.GONE);
            }
        }
    };

    //Verfica se existem ou não a permissão do usuário para usar os sensores de GPS e Satelite
    //caso contrário, apresenta o pedido formal ao cliente
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean isLocalPermissionGranted() {
        // On API 23+ with permission granted, creates the geocoder, starts a new 30 s countdown
        // and checks GPS. Without permission it asks for it with request code 1, and
        // onRequestPermissionsResult calls back in here on a grant. Each successful call builds a
        // new countdown and, through chamaGPS, a new GoogleApiClient.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                boolean_permission = true;
                geocoder = new Geocoder(this, Locale.getDefault());

                TimerSatelite();

                chamaGPS();
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                }, 1);
                return false;
            }
        } else {
            // Below API 23 the permission comes with the install, so only the geocoder and the GPS
            // check run. On these versions TimerSateliteObj is never created or started.
            boolean_permission = true;
            geocoder = new Geocoder(this, Locale.getDefault());

            if (Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    TimerSateliteObj.start();
                }
            }
            chamaGPS();

            return true;
        }
    }

    /**
     * Set only in CapturaImagem. It is null until a photo is taken in this activity instance;
     * until then EnviaFotos builds paths under "null" and finds no files to upload.
     */
    File diretorio;
    File imagem;
    /**
     * Predicted row ID used to name photo files ID-n.jpg. Recomputed on each capture in
     * onActivityResult.
     */
    String ID = "";
    /**
     * Slot marker for the three photo views: empty means free, otherwise the slot number "1" to
     * "3". onActivityResult fills the first empty slot.
     */
    String posFoto1 = "";
    String posFoto2 = "";
    String posFoto3 = "";

    //Verifica se o GPS está ativo no momento - Só ativa o aplicativo depois que o GPS estiver em funcionamento
    public void chamaGPS()
    {
        //verifica o estado do GPS
        LocationManager statusCheck = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; a network-only location setting still counts as off
        // here.
        Boolean GPSisOn = statusCheck.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

        if (GPSisOn == true) //if GPS ON
        {
            //apresenta a barra de progresso (aguarde!!)
            pBarForm.setVisibility(View.VISIBLE);

            //verifica a versão do Google Play Services
            if (checkPlayServices()) {
                // Reached only when Play services report SUCCESS. Otherwise checkPlayServices has
                // already shown a resolution dialog or finished the activity.
                buildGoogleApiClient();
            }

        //se o GPS estiver desativado (if GPS OFF)
        } else {
            MensagemInterativaATIVAGPS("O GPS DO SEU CELULAR ESTÁ DESATIVADO",
                    "Você deve ativar o GPS também conhecido com 'Local' para a localização de sua solicitação",
                    "Ok", "", ""); // O GPS está desligado
        }
    }

    //Retorna para a tela inicial
    private void ChamaInicio() {
        Intent ChamaInicio = new Intent(this, inicio.class);
        ChamaInicio.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(ChamaInicio);
    }

    //Intenção de CONFIGURAÇÕES>LOCALIZAÇÃO
    public void MensagemInterativaATIVAGPS (String Título, String Texto, String Btn1, String Btn2, String Btn3)
    {
        // Btn3 is accepted but not used. The positive button opens the start screen first, then
        // launches location settings on top of it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(Título);
        builder.setMessage(Texto);

        builder.setPositiveButton(Btn1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChamaInicio();
                Intent callGPSSettingIntent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(callGPSSettingIntent);
            }
        });

        builder.setNegativeButton(Btn2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alerta = builder.create(); //cria o alerta
        alerta.show(); //exibe o alerta
    }

    private static final int CAMERA = 1;
    private static final int REQUEST_PERMISSIONS = 100;

    // Cria o formulário ao ser executado
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        //Define os componentes da interface - Barra e Componentes de Localização e Endereço
        btnGravaPos= (Button) findViewById(R.id.btnGravaPos);
        btnEnviar = (Button) findViewById(R.id.btnEnviar);
        LblLatRandon = (TextView) findViewById(R.id.LblLatRandom);
        LblLat = (TextView) findViewById(R.id.LblLat);
        LblLonRandon = (TextView) findViewById(R.id.LblLonRandom);
        LblLon = (TextView) findViewById(R.id.LblLon);
        LblPrecisao = (TextView) findViewById(R.id.LblPrecisao);
        LblTxtPos = (TextView) findViewById(R.id.Lbltxtpos);
        LblProtocolo = (TextView) findViewById(R.id.LblProtocolo);
        LblProtoc_Comentario = (TextView) findViewById(R.id.LblProt_Comentario);
        LblCidade = (TextView) findViewById(R.id.LblCidade);
        LblBairro = (TextView) findViewById(R.id.LblBairro);
        LblRua = (TextView) findViewById(R.id.LblRua);
        LblNumero = (TextView) findViewById(R.id.LblNumero);
        LblEnd = (TextView) findViewById(R.id.LblEnd);
        spnCidades = (Spinner) findViewById(R.id.spnCidades);
        spnMotivo = (Spinner) findViewById(R.id.spinner1);
        spnModo = (Spinner) findViewById(R.id.spnModo);
        LblSpnMotivo = (TextView) findViewById(R.id.LblSpnMotivo);
        LblMotivo = (TextView) findViewById(R.id.LblMotivo);
        pBarForm = (ProgressBar) findViewById(R.id.pBarForm);
        LblAviso = (TextView) findViewById(R.id.LblAviso);
        Foto1 = (ImageView) findViewById(R.id.Foto1);
        Foto2 = (ImageView) findViewById(R.id.Foto2);
        Foto3 = (ImageView) findViewById(R.id.Foto3);
        img = (ImageView) findViewById(R.id.imageLogo2);

        //Edit text que receberão dados informados pelo usuário (manual - voz ou seleção direta)
        TxtDescr = (EditText) findViewById(R.id.TxtDescr);

        TxtBairro = (EditText) findViewById(R.id.TxtBairroReg);
        TxtRua = (EditText) findViewById(R.id.TxtRuaReg);
        TxtNumero = (EditText) findViewById(R.id.TxtNumeroReg);
        TxtReferencia= (EditText) findViewById(R.id.TxtReferenciaReg);

        //normal
        btnGravaPos= (Button) findViewById(R.id.btnGravaPos);
        btnDel1= (Button) findViewById(R.id.Del1);
        btnDel2= (Button) findViewById(R.id.Del2);
        btnDel3= (Button) findViewById(R.id.Del3);

        LayRegistro = (RelativeLayout) findViewById(R.id.LayRegistro);
        LayFoto = (RelativeLayout) findViewById(R.id.LayFoto);

        scrollView2 = (ScrollView) findViewById(R.id.scrollView2);

        // Keeps the keyboard closed when the form opens; manual mode later opens it explicitly on
        // the district field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Inicia desativando o botão de enviar registro
        btnEnviar.setEnabled(false);
        // Both buttons start disabled. GravaPos is enabled only by a fix under 11 m. Send is
        // enabled by GravaPos, by manual mode, or by the OpenStreetMap lookup finishing.
        btnEnviar.setBackgroundResource(R.drawable.btn_enviar_off);
        btnGravaPos.setEnabled(false);
        btnGravaPos.setBackgroundResource(R.drawable.btn_pos_off);

        // Requires the launching intent to carry extras with "Departamento". This value chooses
        // Servidor, the motive list and which cities file is read.
        strDepartamento = getIntent().getExtras().getString("Departamento");
        TextView LblSetor = (TextView) findViewById(R.id.LblSetor);
        LblSetor.setText(strDepartamento);

        //Identifica o servidor que receberá os dados
        if (strDepartamento.equalsIgnoreCase("Iluminação Pública")) {
            Servidor="iluminacao";
        }

        spnModo = (Spinner) findViewById(R.id.spnModo);
        // The order of this array fixes the mode positions 0, 1 and 2 tested throughout the class.
        String[] Modos = new String[] { "Modo Padrão", "Modo Manual", "Modo Ronda Automotiva" };
        ArrayAdapter<String> adapter_modo = new ArrayAdapter<String>(this, R.layout.estilo_spinner2, Modos);
        adapter_modo.setDropDownViewResource(R.layout.estilo_spinner2);
        spnModo.setAdapter(adapter_modo);

        //Carrega dependendo do Departamento
        if (strDepartamento.equalsIgnoreCase("Iluminação Pública")) {
            //Carrega o campo do motivo de acordo com o setor
            LblSpnMotivo.setText("Problema do Poste");
            String[] ProblemaIP = new String[] { "Lâmpada queimada", "Lâmpada piscando", "Lâmpada acesa durante o dia","Poda de árvore", "Luminária aberta", "Outra" };
            this.ProblemaIP2 = ProblemaIP;
            spnMotivo = (Spinner) findViewById(R.id.spinner1);
            ArrayAdapter<String> adapter_state = new ArrayAdapter<String>(this, R.layout.estilo_spinner2, ProblemaIP);
            adapter_state.setDropDownViewResource(R.layout.estilo_spinner2);
            spnMotivo.setAdapter(adapter_state);
        } else {
            spnMotivo.setVisibility(View.GONE);
            LblSpnMotivo.setVisibility(View.GONE);
            LblMotivo.setText("Motivo de seu contato:");
        }

        CarregaLogo();

        // The database must be open before anything inserts rows. The permission check then starts
        // the whole location chain: countdown, GPS check, API client.
        ConectarBanco();
        isLocalPermissionGranted();

        try {
            //Carrega os dados do usuário e a lista de cidades
            CarregaDados();
            if (Servidor.equalsIgnoreCase("iluminacao")) {
                CarregaCidadesCallvox();
            } else {
                CarregaCidadesOuvirVoce();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        //Define o foco inicial no botão de gravar posição
        btnGravaPos.requestFocus();

        // Spinner listeners also fire for the initial selection after layout, so the standard-mode
        // branch runs once on startup even without a user choice.
        spnModo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> a, View v, int position, long id)
            {
                // Standard mode shows the registered coordinates, waits for satellites with send
                // disabled, and hides the manual address and photo panels. It also clears street
                // and district so a new GravaPos fills them.
                if (position == 0) { //Padrão
                    LblLat.setVisibility(View.VISIBLE);
                    LblLon.setVisibility(View.VISIBLE);

                    pBarForm.setVisibility(View.VISIBLE);

                    spnCidades.setEnabled(false);

                    btnGravaPos.setVisibility(View.VISIBLE);
                    btnEnviar.setEnabled(false);
                    btnEnviar.setBackgroundResource(R.drawable.btn_enviar_off);

                    LblAviso.setVisibility(View.VISIBLE);
                    LblAviso.setText("Triangulando satélites");

                    if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        TimerSateliteObj.start();
                    }

                    LayRegistro.setVisibility(View.GONE);
                    LayFoto.setVisibility(View.GONE);

                    LblTxtPos.setText("Posição Registrada");

                    TxtBairro.setText("");
                    TxtBairro.setTextColor(getResources().getColor(R.color.AbsolutoVerdeEscuro));

                    TxtRua.setText("");
                    TxtRua.setTextColor(getResources().getColor(R.color.AbsolutoVerdeEscuro));

                    TxtNumero.setTextColor(getResources().getColor(R.color.AbsolutoVerdeEscuro));
                }
                // Manual mode needs no fix: send is enabled at once, the city is picked by hand
                // and the address panels are shown. The countdown is still started, but its
                // onFinish does nothing while LblAviso is hidden, as it is here.
                if (position == 1) { //Manual
                    LblLat.setVisibility(View.GONE);
                    LblLon.setVisibility(View.GONE);

                    spnCidades.setEnabled(true);

                    btnGravaPos.setVisibility(View.GONE);
                    btnEnviar.setBackgroundResource(R.drawable.btn_enviar);
                    btnEnviar.setEnabled(true);

                    if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        TimerSateliteObj.start();
                    }

                    LblAviso.setVisibility((View.GONE));
                    pBarForm.setVisibility(View.GONE);

                    LayRegistro.setVisibility(View.VISIBLE);
                    LayFoto.setVisibility(View.VISIBLE);

                    LblTxtPos.setText("Digite o Endereço");

                    TxtBairro.requestFocus();
                    //Exibe o teclado no campo bairro

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(TxtBairro, 0);
                }
                // Patrol mode matches standard mode except that the city spinner ends up enabled,
                // since the later setEnabled(true) overrides the earlier false. GravaPos also
                // keeps the address and photo panels hidden in this mode.
                if (position == 2) {//RondaAutoMotiva
                    LblLat.setVisibility(View.VISIBLE);
                    LblLon.setVisibility(View.VISIBLE);

                    pBarForm.setVisibility(View.VISIBLE);

                    spnCidades.setEnabled(false);

                    btnGravaPos.setVisibility(View.VISIBLE);
                    btnEnviar.setEnabled(false);
                    btnEnviar.setBackgroundResource(R.drawable.btn_enviar_off);

                    spnCidades.setEnabled(true);

                    LblAviso.setVisibility(View.VISIBLE);
                    LblAviso.setText("Triangulando satélites");

                    if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        TimerSateliteObj.start();
                    }

                    LayRegistro.setVisibility(View.GONE);
                    LayFoto.setVisibility(View.GONE);

                    LblTxtPos.setText("Posição Registrada");

                    TxtBairro.setText("");
                    TxtBairro.setTextColor(getResources().getColor(R.color.AbsolutoVerdeEscuro));

                    TxtRua.setText("");
                    TxtRua.setTextColor(getResources().getColor(R.color.AbsolutoVerdeEscuro));

                    TxtNumero.setTextColor(getResources().getColor(R.color.AbsolutoVerdeEscuro));
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
    }

    // Cria o cliente da API do Google
    protected synchronized void buildGoogleApiClient() {
        // connect() is asynchronous. Its outcome arrives in onConnected, where the location
        // request is built, or in onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

    }

    // Método para verificar a correta implementação do serviço do Google
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A recoverable error shows the Play services dialog with
        // request code 1000; an unrecoverable one shows a toast and finishes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,  PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(getApplicationContext(), "Seu celular não suporta a função", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    private void displayLocation() {
    }

    // Metodo de atualização da LOcalização
    protected void startLocationUpdates() {
        // Returns silently when neither fine nor coarse location is granted. It must only run
        // after onConnected, because it uses the mLocationRequest built there.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    // Pausa a atualização da Localização
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Shows only the numeric ConnectionResult code; no retry is attempted.
        Toast.makeText(this, String.valueOf(result.getErrorCode()), Toast.LENGTH_SHORT).show();
    }

    //Método executado automaticamente quando o app é conectado com o serviço de localização do Google
    @Override
    public void onConnected(Bundle arg0) {
        // A fresh request is built on every connection: high accuracy, 1 s interval, 1 m minimum
        // displacement.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLastLocation = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient);

            //Alterna entre iniciar e parar as atualizações de localização
            if (!mRequestingLocationUpdates) {
                mRequestingLocationUpdates = true;
                startLocationUpdates();
            } else {
                mRequestingLocationUpdates = false;
                stopLocationUpdates();
            }
        }
    }



    //Recebe as atualizações de localização do aparelho
    @Override
    public void onLocationChanged(Location location) {
        // Each update recomputes the address, the city match, the coordinate labels and, when
        // accuracy is under 11 m, unlocks GravaPos.
        mLastLocation = location;


        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Rounds accuracy to two decimals. Locale.US forces a dot separator so Double.valueOf can
        // parse the string: 7.4567 becomes "7.46", then 7.46. The default pt-BR format would give
        // "7,46".
        precisao = Double.valueOf(String.format(Locale.US, "%.2f", mLastLocation.getAccuracy()));

        try {
            // Needs network or a geocoder backend. On IOException the coordinates below are still
            // displayed; only the address and city steps are skipped.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

            // As in the receiver, the gate reads the accuracy label before it is updated, so the
            // previous reading's accuracy decides.
            if (!addresses.isEmpty() && Double.valueOf(LblPrecisao.getText().toString())<11) {

                String End = addresses.get(0).getThoroughfare() + ", " + addresses.get(0).getSubThoroughfare() + " - " + addresses.get(0).getSubLocality();
                LblEnd.setText(End);
                LblCidade.setText(addresses.get(0).getSubAdminArea());
                LblBairro.setText(addresses.get(0).getSubLocality());
                LblRua.setText(addresses.get(0).getThoroughfare());
                LblNumero.setText(addresses.get(0).getSubThoroughfare());

                CidadeLocal = addresses.get(0).getSubAdminArea();
            }
            // SplitCidades is null when no cities file was found, and then the automatic city
            // match is skipped.
            if (SplitCidades!=null) {
                if (!SplitCidades[spnCidades.getSelectedItemPosition()].equalsIgnoreCase(CidadeLocal)) {
                    if (spnModo.getSelectedItemPosition()!=1){
                        LocalizaCidade();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

        }

        LblLatRandon.setText(latitude +"");
        LblLonRandon.setText(longitude + "");
        LblPrecisao.setText(precisao+"");

        // The countdown is not cancelled here. Hiding LblAviso is enough, because the countdown's
        // onFinish does nothing while LblAviso is gone.
        if (Double.valueOf(LblPrecisao.getText().toString())<11) {
            //Precisão suficiente - libera a gravação da posição
            btnGravaPos.setEnabled(true);
            btnEnviar.setBackgroundResource(R.drawable.btn_enviar);
            btnGravaPos.setBackgroundResource(R.drawable.btn_pos);

            LblAviso.setVisibility(View.GONE);

            pBarForm.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // Reconnecting triggers onConnected again, which flips mRequestingLocationUpdates once
        // more.
        mGoogleApiClient.connect();
    }


    //recebe a permissão autorizada do usuário
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 comes from isLocalPermissionGranted. Every other code, in practice 2 from
        // VerificaPermissao, is treated as the camera request.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                boolean_permission = true;

                //Inicializa o formulário a partir do pedido de permissão
                isLocalPermissionGranted();

            } else {
                // On denial, the dialog either asks again through isLocalPermissionGranted or
                // finishes the activity.
                MensagemInterativaGPS("Sobre a PERMISSÃO", "O Ouvir Você precisa de sua permissão para pegar as coordenadas locais e enviar sua solicitação. Se você não permitir, infelizmente o aplicativo não tem como funcionar corretamente", "Ok. Vou permitir", "Cancelar permissão", "");

            }
        } else {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                CapturaImagem();

            } else {

                MensagemInterativaCamera("Sobre a PERMISSÃO", "O Ouvir Você precisa de sua permissão para acessar sua câmera. Se você não permitir, infelizmente os registros fotográficos não serão possíveis", "Ok. Vou permitir", "Cancelar permissão", "");

            }
        }
    }

    //Recupera os dados gerados no proprio arquivo interno do aplicativo
    String strReclamante = "";
    String strCel = "";
    String strEmail = "";
    String strDepartamento = "";

    String strURL = "";

    /**
     * Reads the internal "Dados" file as one '#'-separated record. Field 0 becomes strReclamante,
     * field 6 strCel (sent as the telefone parameter) and field 7 strEmail.
     */
    private void CarregaDados() throws FileNotFoundException {

        if (getFileStreamPath("Dados").exists()) {
            openFileInput("Dados");

            String ConteudoDados = "";
            try {
                int idx = 0;
                //Le o arquivo do usuário
                FileInputStream fis = openFileInput("Dados");
                // The buffer is sized by available(). For a non-empty file the first read fills it
                // and the second returns -1. For an empty file every read returns 0 rather than
                // -1, so the 1000-pass cap is what ends the loop, leaving ConteudoDados empty.
                byte[] input = new byte[fis.available()];
                while (fis.read(input) != -1) {
                    if (idx==1000) {
                        ConteudoDados = "";
                        break;
                    } else {
                        idx=idx+1;
                    }
                }
                ConteudoDados = ConteudoDados + new String(input);
                fis.close();
            } catch (FileNotFoundException e) {

            } catch (IOException e) {

            }

            // A limit of -1 keeps trailing empty fields, so indexes 6 and 7 exist only if the file
            // holds at least seven '#'. An empty file gives [""], which the length test below
            // skips.
            String[] SplitDados = ConteudoDados.split("#", -1);

            if (ConteudoDados.length()>0)
            {
                strReclamante = SplitDados[0];
                strCel  =  SplitDados[6];
                strEmail  =  SplitDados[7];
            }
        }
    }


    public void BtnTeste (View view) {
        // Rewrites the city and clears district and street for the rows with IDs 19, 20 and 21.
        db.execSQL("UPDATE ocorrencias set Cidade = 'Santa Cruz do Espinhal', Bairro = '', Rua = '' where ID in ('19', '20', '21')");
    }

    //Limpa
    private void Limpar() {
        //Limpa todos os campos
        TxtBairro.setText("");
        TxtRua.setText("");
        TxtNumero.setText("");
        TxtReferencia.setText("");
        TxtDescr.setText("");

        LblLat.setText("");
        LblLon.setText("");

        //Faz o reset das fotos

        Foto1.setImageResource(R.drawable.foto);
        btnDel1.setBackgroundResource(R.drawable.btn_del_off);
        btnDel1.setEnabled(false);
        // Only the in-memory slot markers are reset. Saved ID-n.jpg files stay in diretorio, so
        // EnviaFotos can still find them after the server replies.
        posFoto1 = "";

        Foto2.setImageResource(R.drawable.foto);
        btnDel2.setBackgroundResource(R.drawable.btn_del_off);
        btnDel2.setEnabled(false);
        posFoto2 = "";

        Foto3.setImageResource(R.drawable.foto);
        btnDel3.setBackgroundResource(R.drawable.btn_del_off);
        btnDel3.setEnabled(false);
        posFoto3 = "";


        //Esconde os campos de registro fora do modo manual
        if (spnModo.getSelectedItemPosition()!=1) {
            LayRegistro.setVisibility(View.GONE);
            LayFoto.setVisibility(View.GONE);

            LblLatRandon.requestFocus();
        } else {
            TxtBairro.requestFocus();
        }

        if (spnModo.getSelectedItemPosition()!=1) {
            btnEnviar.setEnabled(false);
            btnEnviar.setBackgroundResource(R.drawable.btn_enviar_off);
        } else {
            btnEnviar.setEnabled(true);
            btnEnviar.setBackgroundResource(R.drawable.btn_enviar);
        }

        // Posting defers the scroll until after the pending layout pass, so fullScroll sees the
        // final content height.
        scrollView2.post(new Runnable() {
            @Override
            public void run() {
                scrollView2.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        //Esconde o teclado
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the window tokens of both text fields in which the user may
        // have been typing.
        imm.hideSoftInputFromWindow(TxtDescr.getWindowToken(), 0);
        InputMethodManager imm1 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm1.hideSoftInputFromWindow(TxtReferencia.getWindowToken(), 0);

        spnModo.requestFocus();
    }

    /**
     * Coordinates frozen by GravaPos. EnviaServidor sends them and MinhaTaskOpenStreet looks them
     * up; they are null until the first GravaPos.
     */
    String strLatReg, strLonReg;

    //Registra a posição atual do panel
    public void GravaPos (View view) {
        // Freezes the coordinates currently shown, so later location updates don't change what
        // gets sent.
        LblLat.setText(LblLatRandon.getText().toString());
        LblLon.setText(LblLonRandon.getText().toString());
        strLatReg = LblLatRandon.getText().toString();
        strLonReg = LblLonRandon.getText().toString();


        //Traz o bairro (caso exista)
        TxtBairro.setText(LblBairro.getText().toString());
        //Traz a Rua
        TxtRua.setText(LblRua.getText().toString());

        //Ativa o botão de enviar

        btnEnviar.setEnabled(true);
        btnEnviar.setBackgroundResource(R.drawable.btn_enviar);
        Toast.makeText(this, "Posição Registrada", Toast.LENGTH_SHORT).show();

        //Esconde as mensagens
        LblProtocolo.setVisibility(View.GONE);
        LblProtoc_Comentario.setVisibility(View.GONE);
        // Standard (0) and manual (1) show the address and photo panels; patrol (2) sends with
        // coordinates only.
        if (spnModo.getSelectedItemPosition()<2) {
            LayRegistro.setVisibility(View.VISIBLE);

            LayFoto.setVisibility(View.VISIBLE);
        }

        // When the geocoder has no street name, the street is fetched asynchronously from
        // OpenStreetMap. This branch skips the null cleanup, the scrolling and the city check
        // below.
        if ((TxtRua.getText().toString().equalsIgnoreCase("Unnamed Road")) || (TxtRua.getText().toString().equalsIgnoreCase("Unnamed Rd"))) {
            //Busca o nome da rua no OpenStreetMap
            MinhaTaskOpenStreet MinhaTaskOpen = new MinhaTaskOpenStreet(null, null);
            MinhaTaskOpen.execute();
        } else {
            // Removes the literal text "null" left in the address by missing geocoder fields.
            TxtRua.setText(TxtRua.getText().toString().replace("null", ""));

            TxtBairro.setText(TxtBairro.getText().toString().replace("null", ""));

            btnEnviar.setEnabled(true);
            btnEnviar.setBackgroundResource(R.drawable.btn_enviar);

                if (spnModo.getSelectedItemPosition() == 2) { //Ronda
                    scrollView2.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView2.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else { //Modo Padrão

                    TxtNumero.requestFocus();
                    scrollView2.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView2.scrollTo(0, btnEnviar.getBottom());
                        }
                    });
                }

            // The placeholder still selected means no city was matched. The message asks for a
            // manual choice, and the spinner and GravaPos are unlocked for it.
            if (spnCidades.getSelectedItem().toString().equalsIgnoreCase("Aguardando Satélite")) {
                spnCidades.setEnabled(true);
                btnGravaPos.setEnabled(true);
                Mensagem("FALHA NA CONEXÃO COM A INTERNET", "Por favor, selecione o nome da cidade que você está manualmente");
                spnCidades.requestFocus();
            }
        }
    }

    //Localiza automaticamente a cidade dependendo do retorno obtido pelo satélite e cruzando com as cidades recebidas pelo servidor
    private void LocalizaCidade() {
        // Case-insensitive linear match of CidadeLocal against SplitCidades, which must already be
        // loaded. On a hit, the city is selected and the spinner locked.
        int ContLength = SplitCidades.length;

        for (int idx2=0;idx2<ContLength;idx2++) {
            if (SplitCidades[idx2].equalsIgnoreCase(CidadeLocal)) {
                spnCidades.setSelection(idx2);
                spnCidades.setEnabled(false);
                return;
            }
        }

        // BlqMsg is never reset in this class, so the "city not registered" dialog appears at most
        // once per activity instance.
        if (!BlqMsg) {
            MensagemInterativaOk("ERRO NA IDENTIFICAÇÃO DA CIDADE", "A cidade identificada pelo GPS '" + CidadeLocal + "' não está registrada no sistema. Talvez, seja a forma da escrita. Por favor, selecione manualmente a cidade onde você está.", "Ok", "", "");
            // Sets the accuracy label to 100 so the label no longer reads as an under-11 fix; the
            // location callbacks overwrite it with the current value right after this returns.
            LblPrecisao.setText("100");
            LblEnd.setText("");
            spnCidades.setEnabled(true);

            spnCidades.requestFocus();

            BlqMsg = true;
        }
    }

    // Método é executado após o método onCreate()
    @Override
    protected void onStart() {
        super.onStart();
        // The client is null until chamaGPS has built it. A later onStart reconnects it, which
        // passes through the toggle in onConnected.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result of checkPlayServices is ignored here; its only effect is the dialog or finish
        // it may trigger.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkPlayServices();

            //Reinicia a contagem de satélites e as atualizações de localização
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
                startLocationUpdates();
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        TimerSateliteObj.start();
                    }
                }
            } else if (mGoogleApiClient!=null) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        TimerSateliteObj.start();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // The flag is left as it is, so onResume can tell whether updates were running and restart
        // them.
        super.onPause();
        //Pausa a contagem de satélites e as atualizações de localização: onResume as reinicia
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                TimerSateliteObj.cancel();
            }
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        } else {

            if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
                stopLocationUpdates();
            }
        }
    }

    //Contagem regressiva de 30 s aguardando o sinal dos satélites
    CountDownTimer TimerSateliteObj;
    private void TimerSatelite() {
        // Counts down 30 s in 1 s ticks. The label shows whole seconds by integer division, so
        // 29999 ms left shows as 29 s.
        TimerSateliteObj = new CountDownTimer(30000, 1000) {

            // onTick recebe um parâmetro long de milisegundos para atualizar a contagem regressiva do evento
            public void onTick(long millisUntilFinished) {
                LblAviso.setText("Triangulando satélites. Aguarde " + millisUntilFinished / 1000 + " s." );
            }

            public void onFinish() {
                // LblAviso still visible means no fix under 11 m hid it during the 30 s, so the
                // no-satellite dialog opens. Modes that hide LblAviso make this a no-op.
                if (LblAviso.getVisibility() == View.VISIBLE) {
                    LblAviso.setVisibility(View.GONE);
                    pBarForm.setVisibility(View.GONE);
                    MensagemInterativaSATELITE();
                }
            }
        }.start();
    }

    private void ConectarBanco () {
        try
        {
            // The db field stays null if opening throws SQLException; only a toast reports it.
            banco = new BancoDados(this);
            db = banco.getWritableDatabase();
        }
        catch(SQLException ex)
        {
            Toast.makeText(this,"Erro ao acessar banco de dados local", Toast.LENGTH_SHORT).show();
        }
    }

    private void CarregaLogo() {
        // Optional logo kept on external storage under OuvirVoce; when the file is absent the
        // layout's own image stays.
        File Arquivo = new File(Environment.getExternalStorageDirectory().getPath() + "/OuvirVoce/LogoPref.png");
        if (Arquivo.exists()) {
            Picasso.with(this).load(Arquivo).into(img);
        }

    }

    //Recupera os nomes das cidades a partir do arquivo interno
    private void CarregaCidadesCallvox() throws FileNotFoundException {
        // Builds the city list from the internal CidadesCallVox file, read the same way as
        // CarregaDados.
        if (getFileStreamPath("CidadesCallVox").exists()) {
            openFileInput("CidadesCallVox");

            String ConteudoDados = "";
            try {
                int idx = 0;
                //Le o conteudo do arquivo
                FileInputStream fis = openFileInput("CidadesCallVox");
                byte[] input = new byte[fis.available()];
                while (fis.read(input) != -1) {
                    if (idx==1000) {
                        ConteudoDados = "";
                        break;
                    } else {
                        idx=idx+1;
                    }
                }
                ConteudoDados = ConteudoDados + new String(input);
                fis.close();
            } catch (FileNotFoundException e) {

            } catch (IOException e) {

            }

            // Prepending the placeholder fixes index 0. For example, content "A#B#" becomes
            // "Aguardando Satélite#A#B#", which splits into three entries because split("#") drops
            // the trailing empty one.
            ConteudoDados = "Aguardando Satélite#" + ConteudoDados;
            //Cidade de teste
            if (strReclamante.contains("Equipe Teste")) {
                ConteudoDados = ConteudoDados + "Santa Cruz do Espinhal#" ;
            }

            SplitCidades = ConteudoDados.split("#");

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.estilo_spinner, SplitCidades);
            dataAdapter.setDropDownViewResource(R.layout.estilo_spinner);

            spnCidades.setAdapter(dataAdapter);

            int ContLength = SplitCidades.length;


            // When called from onCreate, CidadeLocal is still empty, since only the location
            // callbacks set it. So the else branch runs and BlqMsg becomes true, which keeps
            // LocalizaCidade's dialog from appearing with this list.
            if (!CidadeLocal.equalsIgnoreCase("")) {
                for (int idx2 = 0; idx2 < ContLength; idx2++) {
                    if (SplitCidades[idx2].equalsIgnoreCase(CidadeLocal)) {
                        spnCidades.setSelection(idx2);
                        spnCidades.setEnabled(false);

                        return;
                    }
                }
            } else {
                LblPrecisao.setText("100");
                LblEnd.setText("");
                spnCidades.setEnabled(true);


                spnCidades.requestFocus();


                BlqMsg = true;

            }
        }
    }

    /**
     * Same loading as CarregaCidadesCallvox but with trimmed content. It has no empty-city branch,
     * so BlqMsg is not set and LocalizaCidade's dialog can still appear once.
     */
    private void CarregaCidadesOuvirVoce() throws FileNotFoundException {

        if (getFileStreamPath("CidadesOuvirVoce").exists()) {
            openFileInput("CidadesOuvirVoce");

            String ConteudoDados = "";
            try {
                int idx = 0;
                FileInputStream fis = openFileInput("CidadesOuvirVoce");
                byte[] input = new byte[fis.available()];
                while (fis.read(input) != -1) {
                    if (idx==1000) {
                        ConteudoDados = "";
                        break;
                    } else {
                        idx=idx+1;
                    }
                }
                ConteudoDados = ConteudoDados + new String(input);
                fis.close();
            } catch (FileNotFoundException e) {

            } catch (IOException e) {

            }

            ConteudoDados = "Aguardando Satélite#" + ConteudoDados.trim();
            //Cidade de teste
            if (strReclamante.contains("Equipe Teste")) {
                ConteudoDados = ConteudoDados + "Santa Cruz do Espinhal#";
            }

            SplitCidades = ConteudoDados.split("#");

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.estilo_spinner, SplitCidades);
            dataAdapter.setDropDownViewResource(R.layout.estilo_spinner);

            spnCidades.setAdapter(dataAdapter);

            int ContLength = SplitCidades.length;
            for (int idx2=0;idx2<ContLength;idx2++) {
                if (SplitCidades[idx2].equalsIgnoreCase(CidadeLocal)) {
                    spnCidades.setSelection(idx2);
                    spnCidades.setEnabled(false);

                    break;
                }
            }
        }
    }

    //Ligação do comando de voz com o botão na tela
    public void btnMicBairro(View v) {
        // The field is named after the recognizer is started. This is fine because the result only
        // arrives later, in onActivityResult on the main thread.
        reconhecerVoz("Fale o nome do BAIRRO");
        //identifica o campo que receberá o texto
        IdxCampo = "Bairro";
    }

    //Ligação do comando de voz com o botão na tela
    public void btnMicRua(View v) {
        reconhecerVoz("Fale o nome da RUA");
        IdxCampo = "Rua";
    }

    //Ligação do comando de voz com o botão na tela
    public void btnMicReferencia(View v) {
        reconhecerVoz("Fale alguma REFERÊNCIA");
        IdxCampo = "Ref";
    }

    public void btnDescricao(View v) {
        reconhecerVoz("Faça a descrição do problema e/ou local");
        IdxCampo = "Desc";
    }

    //Limpa a mensagem de descrição
    public void btnLimpar (View view) {
        TxtDescr.setText("");
    }

    //Os botões anteriores (bairro, rua...) chamam esse comando quando ativados
    private void reconhecerVoz(String Campo) {
        //Disponibiliza a mensagem direcionando para o campo
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for Brazilian Portuguese with a single best result. Request code 1 is shared with
        // nothing else in onActivityResult; the camera uses 123.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Campo);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 handles speech and 123 handles the camera. Pos records which photo slot
        // received the picture and becomes part of the file name.
        String Pos = "";

        //verifica a resposta se foi em formato de fala
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                //exibe o resultado em formato de texto
                ExibirResultado(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
            } else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR){
                ExibirMsg("Audio error"  );
            } else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR){
                ExibirMsg("Client error"  );
            } else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR){
                ExibirMsg("Network Error"  );
            } else if (resultCode == RecognizerIntent.RESULT_NO_MATCH){
                ExibirMsg("No Match"  );
            } else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR){
                ExibirMsg("Server Error"  );
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 123) {
            // A null data intent is how a cancelled or closed camera is detected; with data
            // present, the picture is always treated as taken.
            if (data != null) {
                //recupera a foto
                Bitmap bitmap = (Bitmap)data.getExtras().get("data");

                // Fills the first free slot in order 1, 2, 3. With all three filled, Pos stays
                // empty, the bitmap is not shown, and the file below is named with an empty
                // position.
                if (posFoto1.equalsIgnoreCase("")) {
                    Foto1.setImageBitmap(bitmap);

                    btnDel1.setBackgroundResource(R.drawable.btn_del);
                    btnDel1.setEnabled(true);

                    posFoto1 = "1";
                    Pos = "1";
                } else {
                    if (posFoto2.equalsIgnoreCase("")) {

                        btnDel2.setEnabled(true);
                        btnDel2.setBackgroundResource(R.drawable.btn_del);

                        Foto2.setImageBitmap(bitmap);
                        posFoto2 = "2";
                        Pos = "2";
                    } else {
                        if (posFoto3.equalsIgnoreCase("")) {

                            btnDel3.setEnabled(true);
                            btnDel3.setBackgroundResource(R.drawable.btn_del);

                            Foto3.setImageBitmap(bitmap);
                            posFoto3 = "3";
                            Pos = "3";
                        }
                    }
                }

                try {

                    // Predicts the ID the next insert will get as row count plus one. For example,
                    // 4 rows gives files "5-1.jpg" and so on. This matches the inserted row only
                    // while IDs run from 1 to the count with no gaps.
                    Cursor c = db.rawQuery("SELECT COUNT(ID) FROM `ocorrencias`", null);

                    //Checa se algum registro foi retornado da consulta
                    if (c.moveToFirst()) {
                        int Soma = (Integer.parseInt(c.getString(0))+1);
                        ID = String.valueOf(Soma);
                    }
                    c.close();

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Quality 100 is the maximum the JPEG encoder accepts; the thumbnail is saved
                    // as is.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] bytes = stream.toByteArray();

                    String nomeArquivo = diretorio + "/"+ ID + "-"+ Pos +".jpg";
                    FileOutputStream fos = new FileOutputStream(nomeArquivo);
                    fos.write(bytes);
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getBaseContext(), "A captura foi cancelada", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getBaseContext(), "A câmera foi fechada", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the file named from the current ID. A capture made before ID changed would keep its
     * file.
     */
    public void DeletaFoto1(View view) {
        Foto1.setImageResource(R.drawable.foto);
        btnDel1.setBackgroundResource(R.drawable.btn_del_off);
        btnDel1.setEnabled(false);
        posFoto1 ="";
        new File(diretorio + "/"+ ID + "-1.jpg").delete();
    }


    public void DeletaFoto2(View view) {
        Foto2.setImageResource(R.drawable.foto);
        btnDel2.setBackgroundResource(R.drawable.btn_del_off);
        btnDel2.setEnabled(false);
        posFoto2 ="";
        new File(diretorio + "/"+ ID + "-2.jpg").delete();
    }

    public void DeletaFoto3(View view) {
        Foto3.setImageResource(R.drawable.foto);
        btnDel3.setEnabled(false);
        btnDel3.setBackgroundResource(R.drawable.btn_del_off);
        posFoto3 ="";
        new File(diretorio + "/"+ ID + "-3.jpg").delete();
    }

    //retorno da fala do usuário identificado aqui
    private void ExibirResultado(ArrayList<String> resultados) {

        String Res = "";
        // Capitalises every word. For example, "rua das flores" becomes "Rua Das Flores " with a
        // trailing space, which the branches below trim or keep.
        String[] SplitRes = resultados.get(0).split(" ");
        for (String sItem : SplitRes) {
            Res = (Res + sItem.substring(0,1).toUpperCase() + sItem.substring(1) + " ");
        }

        // == compares references. It works only because IdxCampo is assigned these same string
        // literals, which Java interns.
        if (IdxCampo=="Desc") {
            // A description is appended rather than replaced, so several dictations build up
            // sentences, each ending with a period.
            TxtDescr.setText(TxtDescr.getText() + " " + Res.trim() + ".");
        }

        if (IdxCampo=="Ref") {
            TxtReferencia.setText(Res.trim());
        }

        if (IdxCampo=="Bairro") {

            // Capitalisation has already run, so a spoken "bairro centro" arrives as "Bairro
            // Centro " and becomes "Centro".
            Res = Res.replace("Bairro ", "");

            TxtBairro.setText(Res.trim());
        }

        if (IdxCampo=="Rua") {

            // Drops the spoken street type. For example, "avenida brasil" becomes "Brasil "; this
            // branch does not trim the result.
            Res = Res.replace("Rua ", "");
            Res = Res.replace("Avenida ", "");

            TxtRua.setText(Res);
        }
    }

    private void ExibirMsg(String texto) {
        Toast.makeText(this, texto,
                Toast.LENGTH_SHORT).show();
    }

    public void chamaCamera(View view) {
        VerificaPermissao();
    }


    private void VerificaPermissao() {
        // Uses request code 2. onRequestPermissionsResult treats any code other than 1 as this
        // camera request.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                CapturaImagem();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
            }
        } else {
            CapturaImagem();
        }
    }

    private void CapturaImagem() {
        // Photos are stored in an OuvirVoce folder on external storage, created on first use.
        diretorio = new File(Environment.getExternalStorageDirectory().getPath() + "/OuvirVoce/");

        if (!diretorio.exists()) {
            diretorio.mkdirs();
        }

        imagem = new File(diretorio.getPath() + "/" + System.currentTimeMillis() + ".jpg");

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The result arrives in onActivityResult under request code 123.
        startActivityForResult(i, 123);
    }

    //Permissão para acessar a câmera do celular
    public void MensagemInterativaCamera (String Título, String Texto, String Btn1, String Btn2, String Btn3)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Título);
        builder.setMessage(Texto);

        builder.setPositiveButton(Btn1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Choosing to allow runs the permission check again, which asks the system once
                // more; refusing closes the form.
                VerificaPermissao();
            }
        });

        builder.setNegativeButton(Btn2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alerta = builder.create(); //cria o alerta
        alerta.show(); //exibe o alerta
    }


    public void MensagemInterativaSATELITE()
    {
        //define dados inicias do gerador do alerta (dialog)
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("SEM SINAL DE SATÉLITE");
        builder.setMessage("A triangulação não possível em locais fechados");

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Closing the no-signal notice leads straight to the choice dialog.
                MensagemInterativaSATELITE2();
            }
        });
        alerta = builder.create(); //cria o alerta
        alerta.show(); //exibe o alerta

    }

    public void MensagemInterativaSATELITE2()
    {
        ArrayList<String> itens = new ArrayList<String>();

        itens.add("Cancelar");
        itens.add("Tentar novamente");
        itens.add("Alterar para 'Modo Manual'");

        ArrayAdapter adapter = new ArrayAdapter(Form.this, R.layout.itens_delete, itens);

        AlertDialog.Builder builder = new AlertDialog.Builder(Form.this);
        builder.setTitle("O que deseja fazer?");
        // onClick fires only when the user taps an item; the preselected index 0 does not run case
        // 0 by itself.
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                switch(which){
                    //Cancelar
                    case 0:

                        // Cancel hides the wait indicators and restarts the countdown. While
                        // LblAviso is hidden, onFinish does nothing, so the form simply waits for
                        // a location update under 11 m to unlock GravaPos.
                        LblAviso.setVisibility(View.GONE);
                        pBarForm.setVisibility(View.GONE);

                        if (Build.VERSION.SDK_INT >= 23) {
                            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                TimerSateliteObj.start();
                            }
                        }

                        Mensagem("", "O sistema será ativado automaticamente quando houver sinal de satélites");

                        break;

                    //Tentar novamente
                    case 1:

                        // Retry restarts the countdown and shows LblAviso again, so the no-signal
                        // dialog returns after another 30 s without a good fix.
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                TimerSateliteObj.start();
                            }
                        }

                        LblAviso.setVisibility(View.VISIBLE);
                        pBarForm.setVisibility(View.VISIBLE);
                        break;

                    //Alterar para o Modo Manual
                    case 2:


                        // Setting position 1 also fires the spnModo listener. The lines below
                        // repeat its manual-mode changes, so the form switches at once.
                        spnModo.setSelection(1);
                        LblLat.setVisibility(View.GONE);
                        LblLon.setVisibility(View.GONE);
                        spnCidades.setEnabled(true);
                        btnGravaPos.setVisibility(View.GONE);
                        btnEnviar.setBackgroundResource(R.drawable.btn_enviar);
                        btnEnviar.setEnabled(true);

                        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            TimerSateliteObj.start();
                        }

                        LblAviso.setVisibility((View.GONE));
                        pBarForm.setVisibility(View.GONE);

                        LayRegistro.setVisibility(View.VISIBLE);
                        LayFoto.setVisibility(View.VISIBLE);

                        LblTxtPos.setText("Digite o Endereço");

                        TxtBairro.requestFocus();
                        //Exibe o teclado no campo bairro

                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(TxtBairro, 0);

                        break;
                    case 3:
                        alerta.dismiss(); //pega o dialog e chama o dismiss no mesmo
                        return;
                    default:
                        break;
                }
                // alerta is assigned this dialog before it can be clicked, so the dismiss closes
                // the list itself.
                alerta.dismiss(); //pega o dialog e chama o dismiss no mesmo
            }
        });

        //cria o gerador do AlertDialog
        alerta = builder.create(); //cria o alerta

        //prepara e mostra a caixa de diálogo
        alerta.show(); //exibe o alerta
    }

    public void MensagemInterativaGPS (String Título, String Texto, String Btn1, String Btn2, String Btn3)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Título);
        builder.setMessage(Texto);

        builder.setPositiveButton(Btn1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Asking again goes through isLocalPermissionGranted, which requests the
                // permission when it is still missing.
                isLocalPermissionGranted();

            }
        });

        builder.setNegativeButton(Btn2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alerta = builder.create(); //cria o alerta
        alerta.show(); //exibe o alerta
    }

    public void MensagemInterativaOk (String Título, String Texto, String Btn1, String Btn2, String Btn3)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Título);
        builder.setMessage(Texto);

        // The positive button only closes the dialog. The negative one, whose label is empty for
        // every caller here, finishes the activity.
        builder.setPositiveButton(Btn1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setNegativeButton(Btn2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alerta = builder.create(); //cria o alerta
        alerta.show(); //exibe o alerta
    }

    //Remove acentos via normalização Unicode
    public static String RetiraAcento2(String str) {
        // NFD splits each accented letter into a base letter plus combining marks, and the regex
        // removes the marks. For example, "São" becomes "Sao". It is applied to the whole URL
        // before sending.
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

    //Remove acentos
    String TermoSAcento="";
    /**
     * The result goes into the field TermoSAcento rather than being returned, so each caller
     * copies it right after the call, before the next call overwrites it.
     */
    private void RetiraAcento(String Termo) {
        TermoSAcento =Termo;
        // Apostrophes are removed outright rather than encoded.
        TermoSAcento = TermoSAcento.replace("'","");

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
        //Codifica o termo para o URL (&, #, = ...); espaços viram "+" e as quebras de linha seguem para o replace do URL
        TermoSAcento = Uri.encode(TermoSAcento, " \n").replace(" ","+");
    }

    //Registra a ocorrência e envia para o servidor
    public void Enviar (View view) {
        // The placeholder city is refused in every mode. The record cannot be stored or sent until
        // a real city is selected.
        if (spnCidades.getSelectedItem().toString().equalsIgnoreCase("Aguardando Satélite")) {
            Mensagem("CIDADE INDEFINIDA PELO SATÉLITE", "Por favor, selecione manualmente a cidade onde você está.");

            scrollView2.post(new Runnable() {
                @Override
                public void run() {
                    scrollView2.fullScroll(ScrollView.FOCUS_UP);
                }
            });

            spnCidades.requestFocus();
            return;
        }

        // Only manual mode needs the address typed in: street, district, and at least one of
        // number or reference.
        if (spnModo.getSelectedItemPosition()==1) {
            if (TxtRua.getText().toString().equalsIgnoreCase("")) {
                Mensagem("CAMPO VAZIO", "Digite o nome da rua");

                scrollView2.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView2.fullScroll(ScrollView.FOCUS_UP);
                    }
                });

                TxtRua.requestFocus();
                return;
            }

            if (TxtBairro.getText().toString().equalsIgnoreCase("")) {
                TxtRua.requestFocus();
                Mensagem("CAMPO VAZIO", "Digite o nome da bairro");

                scrollView2.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView2.fullScroll(ScrollView.FOCUS_UP);
                    }
                });

                TxtBairro.requestFocus();
                return;
            }

            if (TxtNumero.getText().toString().equalsIgnoreCase("") && TxtReferencia.getText().toString().equalsIgnoreCase("")) {
                TxtNumero.requestFocus();
                Mensagem("CAMPO VAZIO", "Digite o número da residência mais próxima ou alguma referência");

                scrollView2.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView2.fullScroll(ScrollView.FOCUS_UP);
                    }
                });

                TxtNumero.requestFocus();
                return;
            }
        }
        // Send is disabled so a second tap can't insert a duplicate. Limpar or a later GravaPos
        // enables it again.
        btnEnviar.setEnabled(false);
        btnEnviar.setBackgroundResource(R.drawable.btn_enviar_off);

        LblProtocolo.setVisibility(View.GONE);
        LblProtoc_Comentario.setVisibility(View.GONE);

        //Traz a data
        SimpleDateFormat dia = new SimpleDateFormat("dd/MM/yyyy");
        Date data = new Date();
        String strDia = dia.format(data);

        //Traz a hora
        SimpleDateFormat hora = new SimpleDateFormat("HH:mm:ss");
        String strHora = hora.format(data);

        String strMotivo;
        // -1 means the motive spinner has no adapter (non-lighting departments), so only the
        // description is stored.
        if (spnMotivo.getSelectedItemPosition()!=-1) {
            strMotivo = spnMotivo.getSelectedItem().toString() + " - " + TxtDescr.getText().toString();
        } else {
            strMotivo = TxtDescr.getText().toString();
        }

        String strSQL;

        // Manual mode stores empty Lat and Lon. Other modes store the coordinates that GravaPos
        // copied into LblLat and LblLon. Values are bound as parameters, not spliced into the SQL.
        if (spnModo.getSelectedItemPosition()==1) {
            strSQL = "INSERT into ocorrencias (Reclamante, Cidade, Bairro, Rua, Numero, Referencia, Lat, Lon, Data, Hora_Inicial, Posicao, Data_Posicao, Motivo, Departamento) " +
                    "values (?, ?, ?, ?, ?, ?, '', '', ?, ?, 'Aguardando envio', ?, ?, ?)";

            db.execSQL(strSQL, new Object[]{strReclamante, spnCidades.getSelectedItem().toString(), TxtBairro.getText().toString(), TxtRua.getText().toString(), TxtNumero.getText().toString(), TxtReferencia.getText().toString(), strDia, strHora, strDia, strMotivo, strDepartamento});
        } else {
            strSQL = "INSERT into ocorrencias (Reclamante, Cidade, Bairro, Rua, Numero, Referencia, Lat, Lon, Data, Hora_Inicial, Posicao, Data_Posicao, Motivo, Departamento) " +
                    "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'Aguardando envio', ?, ?, ?)";

            db.execSQL(strSQL, new Object[]{strReclamante, spnCidades.getSelectedItem().toString(), TxtBairro.getText().toString(), TxtRua.getText().toString(), TxtNumero.getText().toString(), TxtReferencia.getText().toString(), LblLat.getText().toString(), LblLon.getText().toString(), strDia, strHora, strDia, strMotivo, strDepartamento});
        }

        Toast.makeText(this, "Registrado com SUCESSO", Toast.LENGTH_LONG).show();

        // TravaEnvio allows one send in flight. A record saved while a send is still running stays
        // 'Aguardando envio' locally and is not sent now.
        if (TravaEnvio==false) {
            TravaEnvio=true;

            //Recupera o nº da última ocorrência
            Cursor c = db.rawQuery("SELECT ID FROM `ocorrencias` order by ID desc Limit 1", null);

            if (c.moveToFirst()) {
                strID = c.getString(0);

            }
            c.close();

            //Envia a ocorrência para o servidor
            EnviaServidor();

        }

        // EnviaServidor has already read every field and built strURL synchronously, so clearing
        // the form here does not change the request.
        Limpar();
    }

    /**
     * ID of the row being sent; onPostExecute of MinhaTaskEnviaServidor writes the protocol
     * against it.
     */
    String strID="";
    /**
     * Set in Enviar before a send starts, and cleared when the send ends or when there is no
     * connection.
     */
    Boolean TravaEnvio=false;
    /**
     * Raw reply of the last send. A '#' in it marks success, and the text before the first '#' is
     * the protocol.
     */
    String res = "";
    /**
     * Either "iluminacao" or empty, set in onCreate. It selects the cities file and is sent as the
     * servidor parameter.
     */
    String Servidor = "";
    private void EnviaServidor() {

        //Recupera a disponibilidade da rede internet
        ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        //Verifica a conexão com a internet
        boolean isConnected = (conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isAvailable() && conectivtyManager.getActiveNetworkInfo().isConnected());
        // Requires an active network that reports available and connected; otherwise the record
        // only stays in the local table.
        if (isConnected) {
            if (spnMotivo.getSelectedItemPosition()!=-1) {
                // Each value is run through RetiraAcento separately and copied out of TermoSAcento
                // at once.
                RetiraAcento(spnMotivo.getSelectedItem().toString() + " - " + TxtDescr.getText().toString());
            } else {
                RetiraAcento(TxtDescr.getText().toString());
            }
            String strMotivo = TermoSAcento;

            RetiraAcento(spnCidades.getSelectedItem().toString());
            String strCidade = TermoSAcento;
            RetiraAcento(TxtBairro.getText().toString());
            String strBairro = TermoSAcento;
            RetiraAcento(TxtRua.getText().toString());
            String strRua = TermoSAcento;
            RetiraAcento(TxtReferencia.getText().toString());
            String strReferencia = TermoSAcento;
            RetiraAcento(strReclamante);
            String strNome = TermoSAcento;
            RetiraAcento(strDepartamento);
            String Departamento = TermoSAcento;

            //exibe no rodapé que está enviando para o servidor
            LblAviso.setText("Enviando para a empreiteira");
            LblAviso.setVisibility(View.VISIBLE);

            RetiraAcento(TxtNumero.getText().toString());
            String strNumero = TermoSAcento;
            // With registered coordinates, an empty number or reference is filled with them. For
            // example, an empty number with lat "-29.1" sends "Lat: -29.1 - Lon: " plus the
            // longitude. A length of 1 or less counts as not registered.
            if (strLatReg != null && strLatReg.length()>1) {
                if (strNumero.equalsIgnoreCase("")) {
                    strNumero = "Lat: " + strLatReg + " - Lon: " + strLonReg;
                }
                if (strReferencia.equalsIgnoreCase("")) {
                    strReferencia = "Lat: " + strLatReg + " - Lon: " + strLonReg;
                }
            }

            // Manual mode omits the latitude and longitude parameters. Both forms turn remaining
            // newlines into '+' and strip accents from the whole URL.
            if (spnModo.getSelectedItemPosition()==1) {
                strURL = "http://www.app-server.example/AppCode/GravaForm2.php?"+ "servidor="+Servidor+ "&motivo=" + strMotivo + "&telefone=" + strCel + "&nome=" + strNome + "&cidade=" + strCidade + "&bairro=" + strBairro + "&rua=" + strRua + "&numero=" + strNumero + "&referencia=" + strReferencia  + "&departamento="+Departamento;
                strURL = strURL.replace("\n", "+");
                strURL = RetiraAcento2(strURL);
            } else {
                strURL = "http://www.app-server.example/AppCode/GravaForm2.php?"+ "servidor="+Servidor+"&latitude=" + strLatReg + "&longitude=" + strLonReg + "&motivo=" + strMotivo + "&telefone=" + strCel + "&nome=" + strNome + "&cidade=" + strCidade + "&bairro=" + strBairro + "&rua=" + strRua + "&numero=" + strNumero + "&referencia=" + strReferencia  + "&departamento="+Departamento;
                strURL = strURL.replace("\n", "+");
                strURL = RetiraAcento2(strURL);
            }
            //Executar o AsyncTask
            MinhaTaskEnviaServidor MinhaTaskEnvia = new MinhaTaskEnviaServidor(null, null);
            MinhaTaskEnvia.execute();

        } else {
            //Sem internet: avisa que foi registrado e será enviado depois

            TravaEnvio=false;
            // Releases the lock and shows the "saved, protocol later" message; the row keeps its
            // 'Aguardando envio' status.
            DivulgaRes(0);
        }
    }

    private void DivulgaRes(int PosRes) {
        //Captura a resposta do servidor (status)
        String ProtocRes="";

        // Takes the text before the first '#' as the protocol. For example, "12345#ok" gives
        // "12345".
        if (res.contains("#")) {
            String[] SplitRes = res.split("#");
            ProtocRes = SplitRes[0];
        } else {
            ProtocRes = res;
        }

        if (PosRes==1) {

            Toast.makeText(this, "Enviado para EMPREITEIRA", Toast.LENGTH_LONG).show();

            // A reference comparison that works here because the spinner item is the interned
            // literal from Modos. In patrol mode no protocol labels are shown.
            if (spnModo.getSelectedItem().toString() != "Modo Ronda Automotiva") {
                LblProtocolo.setText("Protocolo: " + ProtocRes);
                LblProtoc_Comentario.setText("Protocolo gerado com sucesso");
                LblProtocolo.setVisibility(View.VISIBLE);
                LblProtoc_Comentario.setVisibility(View.VISIBLE);
            }
        }else{
            if (spnModo.getSelectedItem().toString() != "Modo Ronda Automotiva") {
                LblProtocolo.setText("Ocorrência Registrada");
                LblProtoc_Comentario.setText("O Protocolo será gerado quando conectado á internet");
                LblProtocolo.setVisibility(View.VISIBLE);
                LblProtoc_Comentario.setVisibility(View.VISIBLE);
            }

        }

        spnModo.requestFocus();
    }

    private void EnviaFotos () throws IOException {
        FotosOrigem = new String[3];
        FotosDestino = new String[3];

        // Uses the newest row as the record just sent. Photos are found by the ID-n.jpg names
        // predicted at capture time.
        Cursor CurDados = db.rawQuery("SELECT ID, Protocolo, Posicao FROM `ocorrencias` order by ID Desc", null);

        if (CurDados.getCount()> 0) {
            if (CurDados.moveToFirst()) {

                //Envia cada foto tirada (ID-1.jpg a ID-3.jpg)
                for (int idx = 0; idx < 3; idx++) {
                    // Checks slots 1 to 3 and starts a separate upload task for each file that
                    // exists.
                    File Foto = new File(diretorio + "/"+ CurDados.getString(0) + "-" + (idx + 1) + ".jpg");

                    if (Foto.exists()) {
                        FotosOrigem[idx] = Foto.getPath();
                        FotosDestino[idx] = (CurDados.getString(0) + "_" + (idx + 1) + ".jpg");

                        MinhaTaskEnviaFotos MinhaTaskEnvia = new MinhaTaskEnviaFotos(null, null);
                        MinhaTaskEnvia.execute(FotosOrigem[idx]);
                    }
                }
            }
        }
        CurDados.close();
    }

    //Envia a foto para o servidor via FTP
    class MinhaTaskEnviaFotos extends AsyncTask<String, Integer, String> {

        /**
         * Constructor arguments are ignored; the file path comes in through execute.
         */
        public MinhaTaskEnviaFotos(Context context, String FtOrigem) {

        }

        @Override
        protected String doInBackground(String... params) {
            // Returns the local path when the upload succeeds and an empty string when it fails;
            // the early exits return null. onPostExecute deletes the local file only for a
            // non-empty result.
            File file = new File(params[0]);// Localiza o arq dentro do sist de arquivos
            String usuario = "FTP_USER";
            String senha = "FTP_PASSWORD";
            String Retorno = "";

            FTPClient ftp = new FTPClient();
            // isAvailable reports whether the socket is already connected. A freshly created
            // client is not, so this check does not stop the upload.
            if (ftp.isAvailable()){
                return null;
            }
            try {
                ftp.connect("ftp.app-server.example", 21); //Define o endereço do servidor
                boolean retornoLogin = ftp.login(usuario, senha); //Recebe o usuário e a senha
                if (!retornoLogin) {
                    return null;
                }
                FileInputStream fis = new FileInputStream(file);
                ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                // Binary type sends the JPEG bytes unchanged; the ASCII type could alter
                // line-ending bytes.
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                // The argument is in seconds: 300 s.
                ftp.setControlKeepAliveTimeout(300); // 5 minutos
                ftp.enterLocalPassiveMode();
                boolean retornoEnvio = ftp.storeFile("fotos/" + file.getName(), fis);//Diretorio de escrita
                fis.close();
                //quando o arquivo foi enviado
                if (retornoEnvio) {
                    Retorno=params[0];
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return Retorno;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            //Apaga o arquivo local depois de enviado
            if (result != null && !(result.equalsIgnoreCase(""))) {
                File Arquivo = new File(result);
                if (Arquivo.exists()) {
                    Arquivo.delete();
                    FotosOrigem[0]=null;
                }
            }
        }
    }

    //Envia a ocorrência para o servidor e recebe o protocolo
    class MinhaTaskEnviaServidor extends AsyncTask<Integer, Integer, String> {

        /**
         * Constructor arguments are ignored; the task reads strURL and writes res, both fields of
         * the activity.
         */
        public MinhaTaskEnviaServidor(Context context, String ID_res) {

        }

        @Override
        protected String doInBackground(Integer... params) {
            //Sem resposta desta vez, não vale a do envio anterior
            res = "";
            try {
                URL Notif = new URL(strURL);
                strURL = strURL.replace("\n", "+");
                URLConnection conn = Notif.openConnection();
                // On an HttpURLConnection, enabling output turns the request into a POST; the data
                // itself is already in the URL query.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(android.R.attr.data);
                wr.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Lines are joined without separators, so res holds the whole body on one line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                //Recebe o protocolo do servidor
                res=sb.toString();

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
            pBarForm.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            //Chama apos o termino do trabalho da thread
            pBarForm.setVisibility(View.GONE);

            // Without '#' the reply counts as failed. The row stays 'Aguardando envio' and no
            // photos are uploaded.
            if (!(res.contains("#"))) {
                //Registra que não foi enviado
                DivulgaRes(0);

            } else {
                //Retorno do servidor - Pegando o protocolo
                String[] SplitRes = res.split("#");

                //Registra o Protocolo no banco
                db.execSQL("UPDATE ocorrencias set Protocolo = ?, Posicao = 'Enviado para empreiteira' where ID = ?", new Object[]{SplitRes[0], strID});

                DivulgaRes(1);

                //Envia as fotos da ocorrência
                try {
                    EnviaFotos();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // Releases the send lock in every outcome, so the next Enviar can send again.
            TravaEnvio=false;
            LblAviso.setVisibility(View.GONE);
        }
    }

    //Método padrão
    public void Mensagem (String Título, String Texto)
    {
        // A plain notice with a single Ok button that only closes it.
        AlertDialog.Builder Exibir = new AlertDialog.Builder(this);
        Exibir.setTitle(Título);
        Exibir.setMessage(Texto);
        Exibir.setPositiveButton("Ok", null);
        Exibir.show();
    }

    //Busca o nome da rua no OpenStreetMap a partir das coordenadas registradas
    class MinhaTaskOpenStreet extends AsyncTask<Integer, Integer, String> {
        /**
         * Constructor arguments are ignored; the coordinates come from strLatReg and strLonReg set
         * by GravaPos.
         */
        public MinhaTaskOpenStreet(Context context, ProgressBar progressBar) {

        }

        @Override
        protected String doInBackground(Integer... params) {
            // Cleared first, so a failed lookup leaves it without a road element and the street
            // text stays unchanged.
            EndOpenStreet = "";
            try {
                // Asks the Nominatim reverse-geocoding service for an XML address at the
                // registered point.
                URL Notif = new URL("http://nominatim.openstreetmap.org/reverse?email=contato@mail.example&format=xml&lat=" + strLatReg + "&lon=" + strLonReg +  "&zoom=27&addressdetails=1");

                URLConnection conn = Notif.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(android.R.attr.data);
                wr.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                //Recebe o retorno do Responce
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                EndOpenStreet=sb.toString();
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
            pBarForm.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            //Extrai o nome da rua do XML retornado
            if (EndOpenStreet.contains("<road>")) {
                // Takes the text between the first road tags; the 6 skips the opening tag itself.
                // For example, "<road>Rua A</road>" gives "Rua A".
                int Inicio = EndOpenStreet.indexOf("<road>");
                int Fim = EndOpenStreet.indexOf("</road>");
                String Rua = EndOpenStreet.substring((Inicio + 6), Fim);

                TxtRua.setText(Rua);

            }

            // Send is enabled whether or not a street name was found, so the geocoder's street
            // text may remain.
            btnEnviar.setEnabled(true);
            btnEnviar.setBackgroundResource(R.drawable.btn_enviar);
            pBarForm.setVisibility(View.GONE);
        }
    }

    //Evita repetir a mensagem de cidade não identificada
    Boolean BlqMsg=false;

}
