/*
 * Checks, under Robolectric, what the page sees when MainActivity starts, receives a shared
 * spreadsheet or text, and enters or leaves picture-in-picture. Pagina stands in for the WebView
 * and records every script the app runs. Janela records the picture-in-picture parameters. Shares
 * arrive through the start intent or through onNewIntent: the app fires a window event, and the
 * test then pulls the item with arquivoPendente or pendente, each of which hands an item over only
 * once. Every test starts with Pagina.abrir, which clears the recorded scripts, and relies on
 * Pagina.esperar to run the main looper.
 */
package br.com.renbelia.rotaflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.net.Uri;
import android.util.Rational;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

// The app's start, the share intake and picture-in-picture.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Pagina.class, AppTest.Janela.class})
public class AppTest {

    // Keeps the picture-in-picture parameters the activity hands the system.
    @Implements(Activity.class)
    public static class Janela extends ShadowActivity {
        /**
         * Static and never reset, so it holds the last parameters set in this run; read it only
         * right after a call that sets them.
         */
        static PictureInPictureParams params;

        /**
         * Replaces the framework method so the parameters are only recorded; the rest of
         * picture-in-picture stays with ShadowActivity.
         */
        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams p) {
            params = p;
        }
    }

    @Test
    public void abreComPluginEPaginaInicial() throws Exception {
        // Pagina.abrir idles the looper for 200 ms, so the bridge, the plugins and the first page
        // load are done before the checks.
        MainActivity a = Pagina.abrir(new Intent(Intent.ACTION_MAIN));
        assertNotNull(a.getBridge().getPlugin("RotaFlowPip"));
        assertEquals(0xFF0A1420, a.getWindow().getNavigationBarColor());
        ShadowWebView wv = Shadow.extract(a.getBridge().getWebView());
        String url = wv.getLastLoadedUrl();
        // The WebView is pointed at this local base URL, and the page itself comes from the
        // WebViewClient intercepting requests under it.
        assertEquals("http://localhost", url);
        // Asks for the root document as a main-frame GET, as the WebView would when it loads the
        // start URL.
        WebResourceResponse r = wv.getWebViewClient().shouldInterceptRequest(a.getBridge().getWebView(),
                new android.webkit.WebResourceRequest() {
                    public Uri getUrl() { return Uri.parse(url + "/"); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
                });
        String html = new Scanner(r.getData(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("<h1>RotaFlow</h1>"));
    }

    // Shares into the running activity, waits up to 10 s for the rotaflowarquivo event, whose
    // payload is empty, then pulls the result with arquivoPendente. eventos() scans every recorded
    // script, so an earlier identical event would end the wait at once. For that reason callers
    // clear Pagina.scripts between shares.
    private static JSONObject compartilharPlanilha(MainActivity a, Uri uri, String tipo) throws Exception {
        a.onNewIntent(new Intent(Intent.ACTION_SEND).setType(tipo).putExtra(Intent.EXTRA_STREAM, uri));
        Pagina.esperar(() -> Pagina.eventos().contains("\"rotaflowarquivo\", \"window\", {}"), 10000);
        return Pagina.chamar(a, "arquivoPendente", "{}").getJSONObject("data");
    }

    @Test
    public void planilhaCompartilhadaChegaUmaVez() throws Exception {
        MainActivity a = Pagina.abrir(new Intent(Intent.ACTION_MAIN));
        File f = File.createTempFile("rotas", ".CSV");
        Files.write(f.toPath(), "a;b\n1;2\n".getBytes("UTF-8"));
        // A null type with an upper-case .CSV name still yields the file, so the name alone is
        // enough here.
        JSONObject r = compartilharPlanilha(a, Uri.fromFile(f), null);
        assertEquals(f.getName(), r.getString("nome"));
        assertEquals("YTtiCjE7Mgo=", r.getString("base64"));
        // A second read returns empty data, because the file is handed over only once.
        assertEquals(0, Pagina.chamar(a, "arquivoPendente", "{}").getJSONObject("data").length());
    }

    @Test
    public void planilhaGrandeIlegivelOuQueNaoEPlanilha() throws Exception {
        MainActivity a = Pagina.abrir(new Intent(Intent.ACTION_MAIN));
        File grande = File.createTempFile("grande", ".xlsx");
        // 15 × 1024 × 1024 + 1 = 15728641 bytes, just over 15 MB; setLength reaches that size
        // without writing any data.
        try (RandomAccessFile raf = new RandomAccessFile(grande, "rw")) { raf.setLength(15L * 1024 * 1024 + 1); }
        assertEquals("Não consegui abrir a planilha: arquivo grande demais (mais de 15 MB)",
                compartilharPlanilha(a, Uri.fromFile(grande), null).getString("erro"));
        grande.delete();
        Pagina.scripts.clear();
        // An unreadable path with a spreadsheet type gives the fixed prefix, followed by details
        // of the failure.
        JSONObject r = compartilharPlanilha(a, Uri.parse("file:///nao/existe/dados.bin"), "text/csv");
        assertTrue(r.getString("erro").startsWith("Não consegui abrir a planilha: "));
        Pagina.scripts.clear();
        a.onNewIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///tmp/rota.pdf")));
        // A supplier that is never true just runs the looper for the full 300 ms. A PDF share
        // fires no event in that time.
        Pagina.esperar(() -> false, 300);
        assertTrue(Pagina.eventos().isEmpty());
    }

    @Test
    public void textoCompartilhadoChegaUmaVez() throws Exception {
        MainActivity a = Pagina.abrir(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Rua \"A\", 10"));
        // The payload is JSON, so the page sees {"texto":"Rua \"A\", 10"} with the inner quotes
        // escaped.
        assertTrue(Pagina.eventos().contains("\"rotaflowcompartilhado\", \"window\", {\"texto\":\"Rua \\\"A\\\", 10\"}"));
        assertEquals("Rua \"A\", 10", Pagina.chamar(a, "pendente", "{}").getJSONObject("data").getString("texto"));
        a.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  "));
        // The first text was taken by the last read, and blank text is not queued, so pendente is
        // empty.
        assertEquals(0, Pagina.chamar(a, "pendente", "{}").getJSONObject("data").length());
    }

    @Test
    public void janelinhaSegueANavegacao() throws Exception {
        MainActivity a = Pagina.abrir(new Intent(Intent.ACTION_MAIN));
        // Turning navigation on sets a 3:4 aspect ratio with auto-enter; turning it off switches
        // auto-enter off.
        Pagina.chamar(a, "setNavegando", "{\"ativo\":true}");
        assertEquals(new Rational(3, 4), Janela.params.getAspectRatio());
        assertTrue(Janela.params.isAutoEnterEnabled());
        Pagina.chamar(a, "setNavegando", "{\"ativo\":false}");
        assertFalse(Janela.params.isAutoEnterEnabled());
        assertTrue(Pagina.chamar(a, "entrar", "{}").getJSONObject("data").getBoolean("ok"));
        assertTrue(a.isInPictureInPictureMode());
        // Pagina.esperar sees the activity in picture-in-picture and calls
        // onPictureInPictureModeChanged(true). The app reports that as rotaflowpip with ativo
        // true.
        Pagina.esperar(() -> false, 100);
        assertTrue(Pagina.eventos().contains("\"rotaflowpip\", \"window\", {\"ativo\":true}"));
        a.onPictureInPictureModeChanged(false, a.getResources().getConfiguration());
        Pagina.esperar(() -> false, 100);
        assertTrue(Pagina.eventos().contains("\"rotaflowpip\", \"window\", {\"ativo\":false}"));
    }
}
