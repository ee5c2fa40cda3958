package br.com.renbelia.rotaflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.class)
public class AppTest {

    // Job 1: the bridge starts with the plugin, the bar is dark, and the start page comes from the assets.
    @Test
    public void abreComPluginEPaginaInicial() throws Exception {
        MainActivity a = Pagina.abrir(new Intent(Intent.ACTION_MAIN));
        assertNotNull(a.getBridge().getPlugin("RotaFlowPip"));
        assertEquals(0xFF0A1420, a.getWindow().getNavigationBarColor());
        ShadowWebView wv = Shadow.extract(a.getBridge().getWebView());
        String url = wv.getLastLoadedUrl();
        assertEquals("http://localhost", url);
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
        assertTrue(Pagina.chamar(a, "pendente", "{}").getBoolean("success"));
    }
}
