/*
 * Calls each RotaFlowPip method through the bridge as the page does. It checks the answers and
 * their effects on Robolectric's shadowed services: MediaStore downloads, printing, location,
 * notifications, wake locks, speech, settings and package info, plus a local HTTP server.
 * Pagina.chamar waits for the answer that carries its callback id, and dados unwraps the data of
 * calls expected to succeed. The GPS service exists only as Pagina.servico, which Pagina.esperar
 * builds when the app starts the service and destroys when the app stops it. Impressora replaces
 * the print service and keeps only job names.
 */
package br.com.renbelia.rotaflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

// The plugin's own calls, made as the page makes them.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Pagina.class, PluginTest.Impressora.class})
public class PluginTest {

    // The print service: keeps the name of each job it is given.
    @Implements(PrintManager.class)
    public static class Impressora {
        /**
         * Static and shared by all tests, so a test clears it before counting jobs.
         */
        static final List<String> trabalhos = new ArrayList<>();

        @Implementation
        protected PrintJob print(String nome, PrintDocumentAdapter adaptador, PrintAttributes atributos) {
            trabalhos.add(nome);
            return null;
        }
    }

    private static MainActivity abrir() {
        return Pagina.abrir(new Intent(Intent.ACTION_MAIN));
    }

    // Only successful answers carry data, so a rejected call fails here with JSONException.
    private static JSONObject dados(MainActivity a, String metodo, String opcoes) throws Exception {
        return Pagina.chamar(a, metodo, opcoes).getJSONObject("data");
    }

    @Test
    public void salvaEmDownloadsOuRecusaAFalha() throws Exception {
        MainActivity a = abrir();
        ContentResolver cr = a.getContentResolver();
        // Non-ASCII content checks that the bytes written are the UTF-8 of the string, which is
        // read back below.
        JSONObject r = dados(a, "salvarArquivo", "{\"nome\":\"a.csv\",\"conteudo\":\"x;é\",\"tipo\":\"text/csv\"}");
        assertTrue(r.getBoolean("ok"));
        assertEquals("Downloads", r.getString("onde"));
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        long id;
        // The first row of Downloads is taken as the one just inserted, and its id serves both the
        // read and the failure case.
        try (Cursor c = cr.query(downloads, new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
            assertTrue(c.getString(1).startsWith("a.csv")); // the fake provider adds the extension again
            assertEquals("text/csv", c.getString(2));
            assertTrue(c.getString(3).startsWith("Download"));
        }
        try (InputStream in = cr.openInputStream(ContentUris.withAppendedId(downloads, id))) {
            assertEquals("x;é", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // The next insert is expected at id + 1, so a stream registered there makes the app's
        // write throw.
        shadowOf(cr).registerOutputStream(ContentUris.withAppendedId(downloads, id + 1), new OutputStream() {
            @Override public void write(byte[] b, int o, int n) throws IOException { throw new IOException("disco cheio"); }
            @Override public void write(int b) throws IOException { throw new IOException("disco cheio"); }
        });
        // Without nome or tipo the call still reaches the write. The rejection message is the
        // fixed prefix plus the IOException's message.
        JSONObject falha = Pagina.chamar(a, "salvarArquivo", "{\"conteudo\":\"x\"}");
        assertFalse(falha.getBoolean("success"));
        assertEquals("Não foi possível salvar: disco cheio", falha.getJSONObject("error").getString("message"));
    }

    @Test
    public void imprimeATelaOuOHtml() throws Exception {
        MainActivity a = abrir();
        Impressora.trabalhos.clear();
        // Without html the job is named RotaFlow.
        Pagina.chamar(a, "imprimir", "{}");
        // The slash in the name is replaced, which gives Rota 3_4.
        Pagina.chamar(a, "imprimir", "{\"html\":\"<p>Rota</p>\",\"nome\":\"Rota 3/4\"}");
        // The HTML job may come after its page load, which Pagina completes, so this waits up to 2
        // s for both names.
        Pagina.esperar(() -> Impressora.trabalhos.size() == 2, 2000);
        assertEquals(List.of("RotaFlow", "Rota 3_4"), Impressora.trabalhos);
    }

    @Test
    public void gpsSemPermissaoNaoLiga() throws Exception {
        MainActivity a = abrir();
        // No location permission was granted, so gpsIniciar resolves with ok false instead of
        // rejecting, and Pagina never sees a service start.
        JSONObject r = dados(a, "gpsIniciar", "{}");
        assertFalse(r.getBoolean("ok"));
        assertEquals("sem-permissao", r.getString("motivo"));
        assertNull(Pagina.servico);
    }

    @Test
    public void gpsEmPrimeiroPlanoMandaPosicoesEPara() throws Exception {
        // Granted before abrir; fine location alone is enough for gpsIniciar.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = abrir();
        // Kept open, so each position comes back as an answer carrying this callback id.
        String ouvinte = Pagina.enviar(a, "addListener", "{\"eventName\":\"posicao\"}");
        assertTrue(dados(a, "gpsIniciar", "{\"texto\":\"Siga em frente\"}").getBoolean("ok"));
        // The wait inside chamar ran Pagina.sistema, which built and started the service from the
        // started intent.
        RotaFlowGpsService s = Pagina.servico.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        // The foreground notification uses id 683 on channel rotaflow_navegacao2, with texto as
        // its text. A wake lock is held while navigating.
        assertEquals(683, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("rotaflow_navegacao2", n.getChannelId());
        assertEquals("Siga em frente", n.extras.getString(Notification.EXTRA_TEXT));
        PowerManager.WakeLock trava = ShadowPowerManager.getLatestWakeLock();
        assertTrue(trava.isHeld());

        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-23.5);
        l.setLongitude(-46.6);
        l.setSpeed(12f);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        Pagina.esperar(() -> Pagina.scripts.stream().anyMatch(j -> j.contains(ouvinte)), 2000);
        String js = Pagina.scripts.stream().filter(j -> j.contains(ouvinte)).findFirst().get();
        JSONObject p = new JSONObject(js.substring(28, js.length() - 1)).getJSONObject("data");
        assertEquals(-23.5, p.getDouble("lat"), 0);
        assertEquals(-46.6, p.getDouble("lon"), 0);
        // No accuracy was set on the location, yet prec is 20.0. Speed passes through as vel, and
        // because no bearing was set, rumo is left out.
        assertEquals(20.0, p.getDouble("prec"), 0);
        assertEquals(12.0, p.getDouble("vel"), 0);
        assertFalse(p.has("rumo"));

        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // gpsTexto reposts notification 683 with the new text and title. A second gpsIniciar while
        // running also answers ok and updates the text on the same id.
        Pagina.chamar(a, "gpsTexto", "{\"texto\":\"Vire à direita\",\"titulo\":\"Rota 2\"}");
        Notification atual = shadowOf(nm).getNotification(683);
        assertEquals("Vire à direita", atual.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Rota 2", atual.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(dados(a, "gpsIniciar", "{\"texto\":\"Chegando\"}").getBoolean("ok"));
        assertEquals("Chegando", shadowOf(nm).getNotification(683).extras.getString(Notification.EXTRA_TEXT));

        // Stopping destroys the service through Pagina, releases the wake lock and clears the
        // static rodando flag.
        Pagina.chamar(a, "gpsParar", "{}");
        assertNull(Pagina.servico);
        assertFalse(trava.isHeld());
        assertFalse(RotaFlowGpsService.rodando);
    }

    @Test
    public void falaComVelocidadeEVolumeLimitadosEPara() throws Exception {
        MainActivity a = abrir();
        // A volume of 1.5 reaches the engine as 1.0.
        assertTrue(dados(a, "falar", "{\"texto\":\"Vire à direita\",\"velocidade\":3,\"volume\":1.5}").getBoolean("ok"));
        // Speech waits for the engine's init, which Pagina.sistema reports as SUCCESS, so this
        // polls for the spoken parameters.
        Pagina.esperar(() -> ShadowTextToSpeech.getLastParams() != null, 2000);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Vire à direita", shadowOf(tts).getLastSpokenText());
        assertEquals(1.0f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);
        shadowOf(tts).clearLastSpokenText();
        // Blank text still succeeds but speaks nothing; this is checked after clearing the last
        // spoken text.
        assertTrue(Pagina.chamar(a, "falar", "{\"texto\":\"  \"}").getBoolean("success"));
        Pagina.esperar(() -> false, 100);
        assertNull(shadowOf(tts).getLastSpokenText());
        Pagina.chamar(a, "pararFala", "{}");
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void margensEmDp() throws Exception {
        JSONObject r = dados(abrir(), "margens", "{}");
        // Under Robolectric both margins come back as 0, and no erro is set.
        assertEquals(0, r.getInt("topo"));
        assertEquals(0, r.getInt("base"));
        assertFalse(r.has("erro"));
    }

    @Test
    public void idDoAparelho() throws Exception {
        MainActivity a = abrir();
        // With ANDROID_ID unset the id is an empty string; once it is set, the stored value is
        // returned unchanged.
        assertEquals("", dados(a, "idAparelho", "{}").getString("id"));
        ContentResolver cr = a.getContentResolver();
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", dados(a, "idAparelho", "{}").getString("id"));
    }

    @Test
    public void origemDaInstalacao() throws Exception {
        MainActivity a = abrir();
        // An installer package of com.android.vending sets playStore to true. The answer also
        // carries version name 1.0 and code 1.
        shadowOf(a.getPackageManager()).setInstallSourceInfo(a.getPackageName(), null, "com.android.vending");
        JSONObject r = dados(a, "origemInstalacao", "{}");
        assertEquals("com.android.vending", r.getString("origem"));
        assertTrue(r.getBoolean("playStore"));
        assertEquals("1.0", r.getString("versao"));
        assertEquals(1, r.getLong("codigo"));
        // A null installer gives origem as an empty string and playStore false.
        shadowOf(a.getPackageManager()).setInstallSourceInfo(a.getPackageName(), null, null);
        r = dados(a, "origemInstalacao", "{}");
        assertEquals("", r.getString("origem"));
        assertFalse(r.getBoolean("playStore"));
    }

    @Test
    public void resolveLinkSeguindoRedirecionamentos() throws Exception {
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", t -> {
            String p = t.getRequestURI().getPath();
            // /curto redirects with a relative Location to /meio, and /meio with an absolute one
            // to /fim. Any other path answers 200 with no body (length -1).
            String destino = p.equals("/curto") ? "/meio" : p.equals("/meio") ? "http://127.0.0.1:" + t.getLocalAddress().getPort() + "/fim" : null;
            if (destino != null) t.getResponseHeaders().add("Location", destino);
            t.sendResponseHeaders(destino != null ? 302 : 200, -1);
            t.close();
        });
        srv.start();
        try {
            MainActivity a = abrir();
            String base = "http://127.0.0.1:" + srv.getAddress().getPort();
            assertEquals(base + "/fim", dados(a, "resolverLink", "{\"url\":\"" + base + "/curto\"}").getString("url"));
            assertEquals(base + "/fim", dados(a, "resolverLink", "{\"url\":\"" + base + "/fim\"}").getString("url"));
            // An empty URL resolves rather than rejects: url is empty and erro names the
            // exception.
            JSONObject r = dados(a, "resolverLink", "{\"url\":\"\"}");
            assertEquals("", r.getString("url"));
            assertTrue(r.getString("erro").contains("MalformedURLException"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            srv.stop(0);
        }
    }
}
