/*
 * Subclasses depend on preparaApoio running first, because servidor and app stay null until it
 * does. The helpers then drive the emulated host from the test thread. They pump the main looper
 * so posted work and dialog listeners run, and they read app files, dialogs and started intents
 * through the same Application.
 */
package br.com.fenledex.ouvirvoce;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import servidor.Servidor;

/** What the tests share: the back-end stand-in, the host's part, and reading what the app shows. */
public abstract class Apoio {
    protected Servidor servidor;
    protected Application app;

    @Before
    public void preparaApoio() throws IOException {
        servidor = Servidor.inicia();
        servidor.limpa();
        app = RuntimeEnvironment.getApplication();
    }

    protected void rede(boolean ligada) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // Only false changes anything: it clears the active network info, so the app sees no
        // connection. True leaves the current state as it is.
        if (!ligada) {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** Runs the main looper, and lets the clock and the background threads go on, until the condition holds. */
    protected static void espera(BooleanSupplier condicao) {
        // Sets a deadline of 20 seconds of wall time. Past it the test fails instead of looping
        // forever.
        long fim = System.currentTimeMillis() + 20000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) {
                fail("condição não alcançada");
            }
            // Each round advances the main looper by 10 ms and runs what is due, then sleeps 10 ms
            // of real time so work on other threads can progress. A condition set by either kind
            // of work is seen on the next check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The host's media player knows the bell's data source. */
    protected void campainha() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.caixa),
                new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    protected String le(String arquivo) throws IOException {
        File f = app.getFileStreamPath(arquivo);
        // Returns null, not an empty string, when the file was never written; tests use this to
        // assert that nothing was saved.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    protected void grava(String arquivo, String conteudo) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, so an existing file is replaced rather than appended to.
        try (FileOutputStream out = app.openFileOutput(arquivo, 0)) {
            out.write(conteudo.getBytes(StandardCharsets.UTF_8));
        }
    }

    protected static Intent proxima(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so two calls in a row read two
        // different starts. Tests that only wait for a start use peekNextStartedActivity, which
        // leaves the intent for this method.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static Dialog dialogo() {
        // Returns null when no dialog has been shown in the current test, which
        // pausadaNaoContaSatelites relies on.
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog: its listener runs from the main looper. */
    protected static void aperta(int botao) {
        ((android.support.v7.app.AlertDialog) dialogo()).getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String titulo(Dialog d) {
        // Finds the title by the support library's alertTitle id, so this works only for dialogs
        // built with the support AlertDialog.
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    protected static String mensagem(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
