/*
 * Runs when the Firebase instance token is refreshed, and reports the new token to a fixed web
 * server together with the stores list saved in the app's private file "Lojas".
 * sendRegistrationToServer reads that file and normalizes the text into strLojas. It then puts the
 * list and the token into the URL's query string, sends the request and reads the whole response
 * without using it. Read and send failures are only printed, so a refresh never fails.
 */
package br.com.fenledex.ouvirvoce;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    /**
     * Holds the normalized stores list. If reading "Lojas" fails, it keeps its earlier value,
     * which is empty at first, and that value goes into the URL.
     */
    String strLojas  ="";


        /**
         * Chamado quando o token é atualizado.
         */
        @Override
        public void onTokenRefresh() {
            // Obter o token atual
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();

            Log.d(TAG, "Refreshed token: " + refreshedToken);

            // The token is sent as soon as it is obtained, including the first time one is issued.
            sendRegistrationToServer(refreshedToken);
        }

        /**
         * Envia o token ao servidor com as lojas gravadas.
         *
         * @param token The new token.
         */
        private void sendRegistrationToServer(String token) {
            try {
                // openFileInput throws FileNotFoundException when "Lojas" does not exist. The
                // catch below handles it and skips all normalization.
                FileInputStream fis = getApplicationContext().openFileInput("Lojas");
                if (fis != null) {
                    InputStreamReader tmp = new InputStreamReader(fis);
                    BufferedReader reader = new BufferedReader(tmp);
                    StringBuilder buf = new StringBuilder();
                    String str;
                    // readLine drops line breaks, so lines are joined with no separator: "Loja A"
                    // and "Loja B" become "Loja ALoja B", then "Loja+ALoja+B".
                    while ((str = reader.readLine()) != null) {
                        buf.append(str);
                    }
                    fis.close();

                    strLojas = buf.toString();

                    // Apostrophes are removed. Each space becomes '+', which a query string
                    // decodes as a space.
                    strLojas = strLojas.replace("'","");
                    strLojas = strLojas.replace(" ","+");

                    // Each regex character class maps its accented letters to the plain letter, so
                    // "São João" ends as "Sao+Joao". Characters not listed pass through unchanged.
                    strLojas = strLojas.replaceAll("[ÂÀÁÄÃ]","A");
                    strLojas = strLojas.replaceAll("[âãàáä]","a");
                    strLojas = strLojas.replaceAll("[ÊÈÉË]","E");
                    strLojas = strLojas.replaceAll("[êèéë]","e");
                    strLojas = strLojas.replaceAll("[ÎÍÌÏ]","I");
                    strLojas = strLojas.replaceAll("[îíìï]","i");
                    strLojas = strLojas.replaceAll("[ÔÕÒÓÖ]","O");
                    strLojas = strLojas.replaceAll("[ôõòóö]","o");
                    strLojas = strLojas.replaceAll("[ÛÙÚÜ]","U");
                    strLojas = strLojas.replaceAll("[ûúùü]","u");
                    strLojas = strLojas.replaceAll("Ç","C");
                    strLojas = strLojas.replaceAll("ç","c");
                    strLojas = strLojas.replaceAll("[ýÿ]","y");
                    strLojas = strLojas.replaceAll("Ý","Y");
                    strLojas = strLojas.replaceAll("ñ","n");
                    strLojas = strLojas.replaceAll("Ñ","N");
               }
            } catch (Exception e) {
                System.out.println("Erro ao carregar lojas " + e);
            }

            // The stores list and the token are concatenated into the query string as they are.
            String url = "http://www.servidor.example/AppCode/GCM_Tokens.php?lojas="+strLojas+"&token="+token;

            try {
                URLConnection conn = new URL(url).openConnection();
                // With output enabled, asking for the output stream makes an HTTP connection send
                // its request as a POST.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(android.R.attr.data);
                wr.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // getInputStream waits for the server's reply. The loop only drains the body,
                // whose content is ignored.
                while (reader.readLine() != null) {
                }
            } catch (IOException e) {
                System.out.println("Erro ao enviar token " + e);
            }

        }
    }
