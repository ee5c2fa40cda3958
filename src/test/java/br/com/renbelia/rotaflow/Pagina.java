/*
 * Plays the web page's part under Robolectric, the app's host here: starts MainActivity through
 * Capacitor's bridge, posts plugin calls to the bridge's JavaScript entry (androidBridge.postMessage)
 * as the WebView would, and keeps every script the app sends back to the page. It is the shadow of
 * WebView for the start and the tests (@Config(shadows = Pagina.class)).
 */
package br.com.renbelia.rotaflow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Pagina extends ShadowWebView {

    // Scripts the app ran in its WebViews, in order: answers (fromNative) and events (triggerEvent).
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    private static int chamadas = 0;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    // The WebView finishing a page given as data, as the real one does after loading it.
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String base, String data, String mime, String enc, String hist) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(base, data, mime, enc, hist);
    }

    // Creates, starts and resumes MainActivity, as the launcher or a share would.
    static MainActivity abrir(Intent intent) {
        scripts.clear();
        servico = null;
        voz = null;
        pip = false;
        MainActivity a = atividade = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        esperar(() -> false, 200);
        return a;
    }

    // Sends one plugin call as the page does and answers what the bridge sent back:
    // {"success":true,"data":{...}} or {"success":false,"error":{"message":...}}.
    static JSONObject chamar(MainActivity a, String metodo, String opcoes) throws Exception {
        String marca = "\"callbackId\":\"" + enviar(a, metodo, opcoes) + "\"";
        esperar(() -> scripts.stream().anyMatch(s -> s.contains(marca)), 15000);
        for (String s : scripts) {
            if (s.startsWith("window.Capacitor.fromNative(") && s.contains(marca)) {
                return new JSONObject(s.substring(28, s.length() - 1));
            }
        }
        throw new AssertionError("sem resposta para " + metodo);
    }

    // Posts the call and answers its callback id without waiting (addListener answers per event).
    static String enviar(MainActivity a, String metodo, String opcoes) throws Exception {
        String id = "rf" + (++chamadas);
        JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "RotaFlowPip").put("methodName", metodo)
                .put("options", new JSONObject(opcoes));
        ShadowWebView wv = Shadow.extract(a.getBridge().getWebView());
        ((MessageHandler) wv.getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        return id;
    }

    // Runs the main looper until the condition holds or the time is up.
    static void esperar(java.util.function.BooleanSupplier feito, long ms) {
        long fim = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sistema();
            if (feito.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < fim);
    }

    // The system's part: runs the services the app starts and destroys those it stops, readies the
    // speech engine, and tells the activity when its picture-in-picture mode changed.
    static ServiceController<RotaFlowGpsService> servico;
    private static MainActivity atividade;
    private static TextToSpeech voz;
    private static boolean pip;
    private static void sistema() {
        TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (t != null && t != voz) {
            voz = t;
            shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        if (atividade != null && atividade.isInPictureInPictureMode() != pip) {
            pip = !pip;
            atividade.onPictureInPictureModeChanged(pip, atividade.getResources().getConfiguration());
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent it = app.getNextStartedService();
        if (it != null) {
            if (servico == null) servico = Robolectric.buildService(RotaFlowGpsService.class, it).create();
            servico.withIntent(it).startCommand(0, 1);
        }
        if (app.getNextStoppedService() != null && servico != null) {
            servico.destroy();
            servico = null;
        }
    }

    // The window events fired so far, as "name payload".
    static List<String> eventos() {
        List<String> r = new java.util.ArrayList<>();
        for (String s : scripts) {
            if (s.startsWith("window.Capacitor.triggerEvent(")) r.add(s.substring(30, s.length() - 1));
        }
        return r;
    }
}
