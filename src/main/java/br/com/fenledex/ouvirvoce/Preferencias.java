/*
 * Preferences screen for message alerts. Two spinners pick a start and end hour from 6:00 to
 * 23:00, and three check boxes silence alerts on Saturday, on Sunday, or always. onCreate restores
 * the controls from the private file "Preferencias". GravaPreferencia writes that file as
 * "startIndex,endIndex,sat,sun,disable,startHHMMSS,endHHMMSS", which MyFirebaseMessagingService
 * reads to choose a sound or silent alert, and then opens inicio.
 */
package br.com.fenledex.ouvirvoce;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Preferencias extends AppCompatActivity{

//region DECLARAÇÃO DE VARIAVEIS

    List Horas = new ArrayList();
    /**
     * Filled in GravaPreferencia with the chosen hours in HHMMSS form without a padded hour.
     */
    String HrInicial="",HrFinal="";



//endregion

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferencias);
        Spinner spHoraInicial = (Spinner)findViewById(R.id.spHoraInicial);
        Spinner spHoraFinal = (Spinner)findViewById(R.id.spHoraFinal);

        // idx runs from 6 to 24 and 24 is skipped, giving 18 entries "6:00" to "23:00". Position p
        // is hour p + 6.
        for( int idx=6;idx<25;idx++){
            //Adiciona horas no array list
            if(idx!=24) Horas.add(String.valueOf(idx)+":00");
        }

        //Criando o adapter:
        ArrayAdapter adapterSpinner = new ArrayAdapter(Preferencias.this,R.layout.estilo_spinner2,Horas);

        spHoraInicial.setAdapter(adapterSpinner);
        spHoraFinal.setAdapter(adapterSpinner);
        // Defaults before loading: position 2 is "8:00" and position 14 is "20:00".
        spHoraInicial.setSelection(2);
        spHoraFinal.setSelection(14);
        // White tints the spinner backgrounds.
        spHoraInicial.getBackground()
                .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        spHoraFinal.getBackground()
                .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        try {
            File Arquivo = getFileStreamPath("Preferencias");//Arquivo onde ficam armazenadas as preferências
            if (Arquivo.exists()) {//Carrega o arquivo da memória interna
                // Opened and closed at once; the content is read in the block below.
                FileInputStream Arquivo2 = openFileInput("Preferencias");
                Arquivo2.close();

                String Conteudo = "";    int idx = 0;
                try
                {
                    FileInputStream fis = openFileInput("Preferencias");
                    // The buffer is sized to the file's available bytes, so the first read fills
                    // it. For an empty file the buffer has length 0 and read returns 0, never -1.
                    // The idx limit ends the loop after 1000 passes with empty content, which then
                    // fails to parse and leaves the defaults.
                    byte[] input = new byte[fis.available()];
                    while (fis.read(input) != -1)
                    {
                        if (idx == 1000)
                        {
                            Conteudo = "";
                            break;
                        }
                        idx++;
                    }
                    Conteudo += new String(input);
                    fis.close();
                }
                catch (FileNotFoundException e) {}
                catch (IOException e) {}

                CheckBox checkSabado  = (CheckBox)findViewById(R.id.checkSabado);
                CheckBox checkDomingo = (CheckBox)findViewById(R.id.checkDomingo);
                CheckBox checkDesativar = (CheckBox)findViewById(R.id.checkDesativar);
                // Only fields 0 to 4 are read here; the time strings in fields 5 and 6 are for the
                // messaging service.
                String[] Preferencias = Conteudo.split(",");

                // Content that does not parse as a number, or too few fields, stops the reading
                // here: the defaults set above stay for what was not read.
                spHoraInicial.setSelection(Integer.parseInt(Preferencias[0]));
                // Spinner positions are restored directly, so they must be within 0 to 17.
                spHoraFinal.setSelection(Integer.parseInt(Preferencias[1]));
                // Only 1 checks a box; any other number clears it.
                if(Integer.parseInt(Preferencias[2])==1) checkSabado.setChecked(true);   else checkSabado.setChecked(false);
                if(Integer.parseInt(Preferencias[3])==1) checkDomingo.setChecked(true);   else checkDomingo.setChecked(false);
                if(Integer.parseInt(Preferencias[4])==1) checkDesativar.setChecked(true);   else checkDesativar.setChecked(false);
            } // fim do arquivo de preferências encontrado
        } catch (FileNotFoundException e) {} catch (IOException e) {} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {}
    }


    /**
     * Plays the bell clip when the disable box is unchecked, which lets the user hear the alarm
     * sound. Other views do nothing.
     */
    public void DisparaAlarme(View view) {
        // Acoplagem de eventos - Verifica o estado da checkBox.
        boolean checked = ((CheckBox) view).isChecked();
        switch(view.getId()) {
            case R.id.checkDesativar:
                if (!checked) { MediaPlayer mp = MediaPlayer.create(this,R.raw.caixa);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mp.start();
                }

                break;
        }
    }


    public void GravaPreferencia(View view){
        try {
            Spinner spHoraInicial = (Spinner)findViewById(R.id.spHoraInicial);
            Spinner spHoraFinal = (Spinner)findViewById(R.id.spHoraFinal);
            CheckBox checkSabado  = (CheckBox)findViewById(R.id.checkSabado);
            CheckBox checkDomingo = (CheckBox)findViewById(R.id.checkDomingo);
            CheckBox checkDesativar = (CheckBox)findViewById(R.id.checkDesativar);
            String HCheckSab = "0", HCheckDom = "0", HCheckDes = "0";

            if(checkSabado.isChecked()){HCheckSab = "1";}
            if(checkDomingo.isChecked()){ HCheckDom = "1";}
            if(checkDesativar.isChecked()){ HCheckDes = "1";}

            //Selecionando o horario do spinner:
            HrInicial = spHoraInicial.getSelectedItem().toString();
            // "8:00" becomes "800" plus "00", which is "80000", the same unpadded HHMMSS form that
            // EmiteAlerta builds from the clock.
            HrInicial = HrInicial.replace(":","")+"00";

            HrFinal = spHoraFinal.getSelectedItem().toString();
            HrFinal = HrFinal.replace(":","")+"00";

            //Criando a variavel para a string a ser salva:
            String Prefer = String.valueOf(spHoraInicial.getSelectedItemPosition())+","+String.valueOf(spHoraFinal.getSelectedItemPosition())+","+ HCheckSab + "," + HCheckDom+","+HCheckDes+","+HrInicial+","+HrFinal;
            // MODE_PRIVATE replaces any earlier record.
            FileOutputStream GravandoPrefer = openFileOutput("Preferencias", Context.MODE_PRIVATE);
            GravandoPrefer.write(Prefer.getBytes());
            GravandoPrefer.close();
            // inicio opens only after a successful write. On failure, a dialog is shown and the
            // screen stays open.
            Intent intent = new Intent(Preferencias.this, inicio.class);
            startActivity(intent);
        } catch (FileNotFoundException e) {
            Mensagem("Alerta", "Erro ao gravar informações. Talvez não haja espaço");
        } catch (IOException e) {
            Mensagem("Alerta", "Erro ao gravar informações. Talvez não haja espaço");
        }

    }

    /**
     * With a null listener, the Ok button only dismisses the dialog.
     */
    public void Mensagem(String Título, String Texto){//Mensagem simples com botão de OK
        AlertDialog.Builder Exibir = new AlertDialog.Builder(this);
        Exibir.setTitle(Título);
        Exibir.setMessage(Texto);
        Exibir.setPositiveButton("Ok",null);
        Exibir.show();
    }
}
