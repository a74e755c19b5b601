/*
 * Startup screen that refreshes two cached city lists from the network, checks the storage
 * permission and then hands off to the next screen. onResume posts run after 100 ms. run acts only
 * once per activity instance. With a connection it chains the OuvirVoce download into the CallVox
 * download, whose completion calls isStoragePermissionGranted; without a connection it calls that
 * method directly. Once permission is held, VerificaDados reads the saved "Dados" profile, and
 * Segue opens inicio when "MeuID" exists, or dados otherwise. The tasks share the activity's res
 * and strCidades fields, and chaining them keeps one download from overwriting the other's
 * response.
 */
package br.com.fenledex.ouvirvoce;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public
class MainActivity extends AppCompatActivity implements Runnable
{
   /**
    * Guards run so the startup chain starts only once, even though onResume reposts run on every
    * resume.
    */
   Boolean JaAbriu = false;

   ProgressBar PBar;
   private
   SQLiteDatabase db;
   private
   BancoDados banco;
   private
   AlertDialog alerta;
   private
   View view;
   /**
    * Profile values parsed from the Dados file by VerificaDados; strCidSel is later passed to
    * inicio as the Cidade extra.
    */
   String strCel = "";
   String strNome = "";
   /**
    * Last HTTP response body, written in a task's doInBackground and read in the same task's
    * onPostExecute; the city tasks leave it empty when their download fails.
    */
   String res = "";
   /**
    * City list text handed from a task's onPostExecute to GravaCidadesOuvirVoce or
    * GravaCidadesCallVox; it stays null until a download returns text containing '#'.
    */
   String strCidades;
   String strCidSel = "";
   /**
    * strURL and strID are read by MinhaTaskEnviaServidor: the request target, and the ocorrencias
    * row whose Protocolo receives the reply.
    */
   String strURL = "";
   String strID = "";
   /**
    * Output slot of RetiraAcento, read by the caller right after the call.
    */
   String TermoSAcento = "";

   @Override
   protected
   void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.activity_main );

      View view = this.findViewById( android.R.id.content );
      // GravaVrs looks up LblVrs in the layout, so it must run after setContentView.
      GravaVrs();
      installShortCut();
      Animation mLoadAnimation = AnimationUtils.loadAnimation( getApplicationContext(), android.R.anim.fade_in );
      // The stock fade_in is stretched to 1000 ms and applied to the whole content view.
      mLoadAnimation.setDuration( 1000 );
      view.startAnimation( mLoadAnimation );
      PBar = ( ProgressBar ) findViewById( R.id.progressBar2 );
   }

   @Override
   protected
   void onResume()
   {
      super.onResume();
      TextView view = ( TextView ) findViewById( R.id.TxtPos );
      view.setText( "Iniciando...." );
      // The Handler is bound to the main thread's looper, so run executes there 100 ms later,
      // after the "Iniciando" text has been set.
      Handler handlerTimer = new Handler();
      handlerTimer.postDelayed( this, 100 );
   }

   @Override
   public
   void run()
   {
      if (!JaAbriu)
      {
         JaAbriu = true;
         ConnectivityManager conectivtyManager = ( ConnectivityManager ) getSystemService( CONNECTIVITY_SERVICE );
         // All three checks are needed: getActiveNetworkInfo returns null when there is no active
         // network, and a network that is present may still be unavailable or not connected.
         if ( conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isAvailable() && conectivtyManager.getActiveNetworkInfo().isConnected() )
         {
            // The constructor arguments are not stored; the task reads and writes the activity's
            // fields directly.
            MinhaTaskAtualizaCidadesOuvirVoce MinhaTaskCidadesOuvirVoce = new MinhaTaskAtualizaCidadesOuvirVoce( null, null );
            MinhaTaskCidadesOuvirVoce.execute();
         }
         else
         {
            // Without a connection both downloads are skipped, and any city files cached earlier
            // stay as they were.
            isStoragePermissionGranted();
         }
      }
   }

   public
   void VerificaDados()
   {
      // getFileStreamPath resolves into the app's private files directory, the same place
      // openFileInput and openFileOutput use.
      File ArquivoDados = getFileStreamPath( "Dados" );
      if ( ArquivoDados.exists() )
      {
         try
         {
            openFileInput( "Dados" );
            String ConteudoDados = "";
            try
            {
               int idx = 0;

               FileInputStream fis = openFileInput( "Dados" );
               // The buffer is sized from available() and filled by the first read. The loop then
               // keeps reading until end of stream, and if it reaches 1000 passes the content is
               // cleared and left empty.
               byte[] input = new byte[fis.available()];
               while ( fis.read( input ) != -1 )
               {
                  if ( idx == 1000 )
                  {
                     ConteudoDados = "";
                     break;
                  }
                  idx++;

               }
               // The whole buffer is decoded once, after the loop, using the platform default
               // charset.
               ConteudoDados += new String( input );
               fis.close();
            }
            catch ( FileNotFoundException e )
            {
            }
            catch ( IOException e )
            {
            }
            // Dados is a '#'-separated record: index 0 is the name, 1 the selected city and 6 the
            // phone, so at least seven fields are expected. For example
            // "Ana#Campinas#a#b#c#d#1234" gives strNome "Ana", strCidSel "Campinas" and strCel
            // "1234".
            String[] SplitDados = ConteudoDados.split( "#" );
            strCidSel = SplitDados[1];
            strCel = SplitDados[6];
            strNome = SplitDados[0];
            // RetiraAcento returns nothing; its result lands in TermoSAcento and is copied back
            // here, so "José da Silva" becomes "Jose+da+Silva".
            RetiraAcento(strNome);
            strNome = TermoSAcento;
         }
         catch ( FileNotFoundException e )
         {
            e.printStackTrace();
         }
         // This line sits after the outer catch, so a not-found error at open still leads on to
         // Segue, using whatever fields were already set.
         AtualizaProtocolos();
      }
      else
      {

         // With no Dados file nothing is parsed, and the profile screen dados opens instead.
         Intent ChamaDados = new Intent( MainActivity.this, dados.class );
         ChamaDados.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
         startActivity( ChamaDados );
      }
   }

   public
   boolean isStoragePermissionGranted()
   {
      // The return value reports whether the permission was already held. Every caller in this
      // class ignores it and relies on the calls made inside.
      boolean AutorizaGravarArq = true;
      TextView TxtPos = ( TextView ) findViewById( R.id.TxtPos );
      TxtPos.setText( "Verificando permissões..." );
      // Runtime permissions start at API 23; below that, the permission is granted at install
      // time, so VerificaDados runs right away.
      if ( Build.VERSION.SDK_INT >= 23 )
      {
         if ( checkSelfPermission( android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED )
         {
            VerificaDados();
            AutorizaGravarArq = true;
         }
         else
         {
            PBar.setVisibility( View.INVISIBLE );
            Log.v( "PERMISSÃO", "Permission is revoked" );
            // Request code 1 is not checked in onRequestPermissionsResult, which treats every
            // result the same way.
            ActivityCompat.requestPermissions( this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1 );
            AutorizaGravarArq = false;
         }
      }
      else
      { //permission is automatically granted on sdk<23 upon installation
         TxtPos.setText( "Permissão concedida..." );
         VerificaDados();
         AutorizaGravarArq = true;
         Log.v( "PERMISSÃO", "Permission is granted" );
      }
      return AutorizaGravarArq;
   }

   @Override
   public
   void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
   {
      super.onRequestPermissionsResult( requestCode, permissions, grantResults );
      TextView TxtPos = ( TextView ) findViewById( R.id.TxtPos );
      TxtPos.setText( "Analisando permissões..." );
      // An empty grantResults means the request was interrupted; it is treated like a denial and
      // shows the retry dialog.
      if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
      {
         VerificaDados();
         Log.v( "PERMISSÃO", "Permission: " + permissions[0] + "was " + grantResults[0] );
      }
      else
      {
         // The dialog's first button calls isStoragePermissionGranted again, which asks for the
         // permission a second time; the second button closes the activity.
         MensagemInterativa( "Sobre a PERMISSÃO",
                                     "O Ouvir Você precisa de sua permissão para gravar informações importantes para seu atendimento. " +
                                             "Se você não permitir, infelizmente o aplicativo não tem como funcionar corretamente",
                                     "Ok. Vou permitir",
                                     "Cancelar instalação",
                                     "" );
      }
   }

   public
   void GravaCidadesOuvirVoce()
   {
      try
      {
         FileOutputStream GravandoCidade = openFileOutput( "CidadesOuvirVoce", MODE_PRIVATE );
         // trim drops the trailing newline that the download loop adds after each line, and
         // MODE_PRIVATE replaces any earlier list.
         GravandoCidade.write( strCidades.trim().getBytes() );
         GravandoCidade.close();
      }
      catch ( FileNotFoundException e )
      {
         Mensagem( "Alerta", "Erro ao gravar informações. Talvez não haja espaço em seu celular" );
      }
      catch ( IOException e )
      {
         Mensagem( "Alerta", "Erro ao gravar informações. Talvez não haja espaço em seu celular" );
      }
   }

   public
   void GravaVrs()
   {
      try
      {
         TextView LblVrs = ( TextView ) findViewById( R.id.LblVrs );
         FileOutputStream Gravando = openFileOutput( "Vrs", MODE_PRIVATE );
         // Each onCreate overwrites the Vrs file with the version label text currently in the
         // layout.
         Gravando.write( LblVrs.getText().toString().getBytes() );
         Gravando.close();
      }
      catch ( FileNotFoundException e )
      {
         Mensagem( "Alerta", "Erro ao gravar informações. Talvez não haja espaço em seu celular" );
      }
      catch ( IOException e )
      {
         Mensagem( "Alerta", "Erro ao gravar informações. Talvez não haja espaço em seu celular" );
      }
   }

   public
   void GravaCidadesCallVox()
   {
      try
      {
         FileOutputStream GravandoCidade = openFileOutput( "CidadesCallVox", MODE_PRIVATE );
         // Same format as GravaCidadesOuvirVoce but in its own file, so the two lists never
         // overwrite each other.
         GravandoCidade.write( strCidades.trim().getBytes() );
         GravandoCidade.close();
      }
      catch ( FileNotFoundException e )
      {
         Mensagem( "Alerta", "Erro ao gravar informações. Talvez não haja espaço em seu celular" );
      }
      catch ( IOException e )
      {
         Mensagem( "Alerta", "Erro ao gravar informações. Talvez não haja espaço em seu celular" );
      }
   }

   public
   void Mensagem( String Título, String Texto )
   {
      AlertDialog.Builder Exibir = new AlertDialog.Builder( this );
      Exibir.setTitle( Título );
      Exibir.setMessage( Texto );
      // A null listener means Ok only dismisses the dialog.
      Exibir.setPositiveButton( "Ok", null );
      Exibir.show();

   }

   public
   void MensagemInterativa( String Título, String Texto, String Btn1, String Btn2, String Btn3 )
   {
      // Hides the progress bar while the flow waits for the user's choice.
      PBar.setVisibility( View.INVISIBLE );
      AlertDialog.Builder builder = new AlertDialog.Builder( this );

      builder.setTitle( Título );
      builder.setMessage( Texto );


      builder.setPositiveButton( Btn1, new DialogInterface.OnClickListener()
      {
         @Override
         public
         void onClick( DialogInterface dialog, int which )
         {
            isStoragePermissionGranted();

         }
      } );

      builder.setNegativeButton( Btn2, new DialogInterface.OnClickListener()
      {
         @Override
         public
         void onClick( DialogInterface dialog, int which )
         {
            finish();

         }
      } );

      //Exibe
      alerta = builder.create();
      // The dialog is kept in alerta; each new call replaces that reference.
      alerta.show();
   }


   private
   void RetiraAcento( String Termo )
   {
      // Applied in order: apostrophes are removed, spaces become '+', then accented letters map to
      // plain ones; any other character passes through unchanged. For example "Conceição d'Água"
      // becomes "Conceicao+dAgua".
      TermoSAcento = Termo;
      TermoSAcento = TermoSAcento.replace( "'", "" );
      TermoSAcento = TermoSAcento.replace( " ", "+" );
      TermoSAcento = TermoSAcento.replaceAll( "[ÂÀÁÄÃ]", "A" );
      TermoSAcento = TermoSAcento.replaceAll( "[âãàáä]", "a" );
      TermoSAcento = TermoSAcento.replaceAll( "[ÊÈÉË]", "E" );
      TermoSAcento = TermoSAcento.replaceAll( "[êèéë]", "e" );
      TermoSAcento = TermoSAcento.replaceAll( "[ÎÍÌÏ]", "I" );
      TermoSAcento = TermoSAcento.replaceAll( "[îíìï]", "i" );
      TermoSAcento = TermoSAcento.replaceAll( "[ÔÕÒÓÖ]", "O" );
      TermoSAcento = TermoSAcento.replaceAll( "[ôõòóö]", "o" );
      TermoSAcento = TermoSAcento.replaceAll( "[ÛÙÚÜ]", "U" );
      TermoSAcento = TermoSAcento.replaceAll( "[ûúùü]", "u" );
      TermoSAcento = TermoSAcento.replaceAll( "Ç", "C" );
      TermoSAcento = TermoSAcento.replaceAll( "ç", "c" );
      TermoSAcento = TermoSAcento.replaceAll( "[ýÿ]", "y" );
      TermoSAcento = TermoSAcento.replaceAll( "Ý", "Y" );
      TermoSAcento = TermoSAcento.replaceAll( "ñ", "n" );
      TermoSAcento = TermoSAcento.replaceAll( "Ñ", "N" );
   }

   private
   void AtualizaProtocolos()
   {
      Segue();
   }


   public
   void installShortCut()
   {
      //Create the intent for the shortcut
      SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences( this );
      // The isAppInstalled preference limits the shortcut broadcast to the first run, or to the
      // first run after the app's data is cleared.
      Boolean isAppInstalled = appPreferences.getBoolean( "isAppInstalled", false );

      if ( !isAppInstalled )
      {
         Intent shortcutIntent = new Intent( getApplicationContext(), MainActivity.class );
         shortcutIntent.setAction( Intent.ACTION_MAIN );
         //Create the intent to be sent for a shortcut
         Intent intent = new Intent();
         intent.putExtra( Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent );
         intent.putExtra( Intent.EXTRA_SHORTCUT_NAME, "Ouvir Você" );
         Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext( getApplicationContext(), R.drawable.ic_launcher );
         intent.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon );
         // No result comes back from this broadcast, so the flag below is set whether or not a
         // launcher actually created the shortcut.
         intent.setAction( "com.android.launcher.action.INSTALL_SHORTCUT" );
         //Sending shortcut to homescreen
         getApplicationContext().sendBroadcast( intent );
         SharedPreferences.Editor editor = appPreferences.edit();
         editor.putBoolean( "isAppInstalled", true );
         // commit writes synchronously, so the flag is stored before onCreate continues.
         editor.commit();
      }
   }

   //Abre a tela inicial se já houver cadastro, senão a tela de dados
   private
   void Segue()
   {
      // MeuID marks a finished registration; only its existence is checked here, not its content.
      File RegistroCadastro = getFileStreamPath( "MeuID" );
      if ( RegistroCadastro.exists() )
      {

         Intent ChamaInicio = new Intent( MainActivity.this, inicio.class );
         // Passes the city parsed from Dados, or an empty string if VerificaDados did not set it.
         ChamaInicio.putExtra( "Cidade", strCidSel );
         ChamaInicio.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
         startActivity( ChamaInicio );
      }
      else
      {

         Intent ChamaDados = new Intent( MainActivity.this, dados.class );
         ChamaDados.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
         startActivity( ChamaDados );
      }
   }

   //Thread para atualizar cidades do OuvirVoce
   class MinhaTaskAtualizaCidadesOuvirVoce extends AsyncTask< Integer, Integer, String >
   {

      /**
       * Both arguments are ignored and nothing is stored.
       */
      public
      MinhaTaskAtualizaCidadesOuvirVoce( Context ctx, ProgressBar PBar )
      {
      }


      @Override
      protected
      String doInBackground( Integer... params )
      {
         //Sem resposta desta vez, não vale a do download anterior
         res = "";
         try
         {
            URL url = new URL("http://servidor-principal.example/AppCode/Cidades.php");

            //abre a conexão e envia os dados
            URLConnection conn = url.openConnection();
            // setDoOutput sends a request body; the response is read only after that body has been
            // flushed.
            conn.setDoOutput( true );
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(android.R.attr.data);
            wr.flush();

            //Faz a leitura dos dados retornados
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
               // A '\n' is added back to each line so the list keeps its lines; the trailing one
               // is trimmed when the list is saved.
               sb.append(line + "\n");
            }
            wr.close();
            reader.close();
            res = sb.toString();
         }
         catch (MalformedURLException e)
         {
            // The error is dropped; res stays "" and onPostExecute skips the save.
            e.toString();
         }
         catch (IOException e)
         {
            e.toString();
         }
         // The response travels through the res field, not through this return value, so
         // onPostExecute ignores result.
         return null;
      }

      @Override
      protected
      void onPostExecute( String result )
      {
         super.onPostExecute( result );
         // A reply without '#' does not count as a list, so the previously saved file is kept.
         if (res.contains("#"))
         {
            strCidades = res;
            GravaCidadesOuvirVoce();
         }

         // The CallVox download starts only after this one has finished, so the shared res is used
         // by one task at a time.
         MinhaTaskAtualizaCidadesCallVox MinhaTaskCidadesCallVox = new MinhaTaskAtualizaCidadesCallVox( null, null );
         MinhaTaskCidadesCallVox.execute();
      }

      @Override
      protected
      void onPreExecute()
      {
         super.onPreExecute();
      }

      @Override
      protected
      void onProgressUpdate( Integer... values )
      {
         super.onProgressUpdate( values );
      }



   }


   //Thread para atualizar cidades do CallVox
   class MinhaTaskAtualizaCidadesCallVox extends AsyncTask< Integer, Integer, String >
   {

      public
      MinhaTaskAtualizaCidadesCallVox( Context ctx, ProgressBar PBar )
      {
      }


      @Override
      protected
      String doInBackground( Integer... params )
      {
         //Sem resposta desta vez, não vale a do download anterior
         res = "";
         try
         {
            // Same request and read as the OuvirVoce task, against the second server; its result
            // goes to the CallVox file.
            URL url = new URL("http://servidor-secundario.example/AppCode/Cidades.php");

            //abre a conexão e envia os dados
            URLConnection conn = url.openConnection();
            conn.setDoOutput( true );
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(android.R.attr.data);
            wr.flush();

            //Faz a leitura dos dados retornados
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
               sb.append(line + "\n");
            }
            wr.close();
            reader.close();
            res = sb.toString();
         }
         catch (MalformedURLException e)
         {
            e.toString();
         }
         catch (IOException e)
         {
            e.toString();
         }
         return null;
      }

      @Override
      protected
      void onPostExecute( String result )
      {
         super.onPostExecute( result );
         // The same '#' test as the first task decides whether the CallVox file is replaced.
         if (res.contains("#"))
         {
            strCidades = res;
            GravaCidadesCallVox();
         }
         //Segue com a lista já gravada quando o download falha
         isStoragePermissionGranted();
      }

      @Override
      protected
      void onPreExecute()
      {
         super.onPreExecute();
      }

      @Override
      protected
      void onProgressUpdate( Integer... values )
      {
         super.onProgressUpdate( values );
      }



   }


   class MinhaTaskEnviaServidor extends AsyncTask< Integer, Integer, String >
   {

      /**
       * Both arguments are ignored; the task reads strURL and strID from the activity.
       */
      public
      MinhaTaskEnviaServidor( Context ctx, String ID_res )
      {
      }

      @Override
      protected
      String doInBackground( Integer... params )
      {
         try
         {

            // strURL must be set before execute; the reply is read into res.
            URL Notif = new URL( strURL);

            //abre a conexão e envia os dados
            URLConnection conn = Notif.openConnection();
            conn.setDoOutput( true );
            OutputStreamWriter wr = new OutputStreamWriter( conn.getOutputStream() );
            wr.write( android.R.attr.data );
            wr.flush();

            //Faz a leitura dos dados retornados

            BufferedReader reader = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
            StringBuilder sb = new StringBuilder();
            String line;
            while ( ( line = reader.readLine() ) != null )
            {
               // Lines are joined without separators, so the reply can be stored as a single value
               // in Protocolo.
               sb.append( line );
            }
            res = sb.toString();

         }
         catch ( MalformedURLException e )
         {
            e.printStackTrace();
         }
         catch ( IOException e )
         {
            e.printStackTrace();
         }
         return null;
      }

      @Override
      protected
      void onPostExecute( String result )
      {

         PBar.setVisibility( View.GONE );
         // Only the exact text "Erro", in any case, counts as a failure; any other reply is
         // written as the row's protocol.
         if ( res.equalsIgnoreCase( "Erro" ) )
         {
            Toast.makeText( MainActivity.this, "Erro ao atualizar Protocolos", Toast.LENGTH_SHORT ).show();
         }
         else
         {
            // Bound parameters keep res and strID out of the SQL text. The new Posicao value is
            // one the adapter paints green.
            db.execSQL( "UPDATE ocorrencias set Protocolo = ?, Posicao = 'Enviado para empreiteira' where ID = ?", new Object[]{ res, strID } );
         }

         // Navigation continues through Segue whether the update succeeded or not.
         AtualizaProtocolos();
      }

      @Override
      protected
      void onPreExecute()
      {
         super.onPreExecute();
         // The bar is shown here and hidden in onPostExecute, so it stays visible for the length
         // of the request.
         PBar.setVisibility( View.VISIBLE );
      }

      @Override
      protected
      void onProgressUpdate( Integer... values )
      {
         super.onProgressUpdate( values );
      }


   }
}
