/*
 * Bridges the web page to native Android features through Capacitor. It saves text to Downloads,
 * prints either the app's WebView or supplied HTML, and starts or stops the background GPS
 * service, whose locations are pushed to JS as 'posicao' events. It also speaks text with the
 * system TextToSpeech while holding audio focus. Finally, it reports insets, device and install
 * data, and hands out one-shot values that MainActivity leaves in static fields. The voice state
 * (tts, ttsPronto, ttsPendente, foco) is set up in load(), used by dizer() and torn down in
 * handleOnDestroy().
 */
package br.com.renbelia.rotaflow;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

@CapacitorPlugin(name = "RotaFlowPip")
public class RotaFlowPipPlugin extends Plugin {

    /**
     * Created by iniciarVoz(); set back to null in handleOnDestroy() or after a failed init.
     */
    private TextToSpeech tts;
    /**
     * Becomes true only inside the init callback, after language, attributes and listener are set;
     * until then dizer() queues instead of speaking.
     */
    private boolean ttsPronto = false;
    /**
     * Holds a single utterance, so a newer request made before the engine is ready replaces the
     * older one; numbers are stored as strings and parsed back when replayed.
     */
    private String[] ttsPendente = null; // { texto, velocidade, volume }
    /**
     * Replaced by the next HTML print, so only the latest offscreen WebView is kept referenced.
     */
    private WebView impressao;

    // Foco de áudio do TTS: pedido antes de cada fala e solto quando a fala termina (ou falha).
    private android.media.AudioFocusRequest foco;

    @Override
    public void load() {
        // No carregamento do app: pré-carrega o mecanismo de voz (fica pronto pra falar rápido)
        // e liga o ouvinte do GPS que repassa as posições ao JS.
        try {
            // Posted to the UI thread; any exception while posting is swallowed so the GPS
            // listener below is still installed.
            getActivity().runOnUiThread(this::iniciarVoz);
        } catch (Exception ignored) {}
        // A single static slot: whichever plugin instance loads last receives the locations, and
        // handleOnDestroy() clears it.
        RotaFlowGpsService.ouvinte = loc -> {
            JSObject obj = new JSObject();
            try {
                obj.put("lat", loc.getLatitude());
                obj.put("lon", loc.getLongitude());
                // Accuracy falls back to 20.0 so 'prec' is always present, while 'vel' and 'rumo'
                // are simply omitted when the location lacks them.
                obj.put("prec", loc.hasAccuracy() ? loc.getAccuracy() : 20.0);
                if (loc.hasSpeed()) obj.put("vel", loc.getSpeed());
                if (loc.hasBearing()) obj.put("rumo", loc.getBearing());
                obj.put("t", loc.getTime());
            } catch (Exception ignored) {}
            notifyListeners("posicao", obj);   // evento 'posicao' para o JS
        };
    }

    // ── Salvar arquivo em Downloads ──────────────────────────────────────────────
    // Android 10+: grava via MediaStore (sem precisar de WRITE_EXTERNAL_STORAGE).
    // Android ≤9: grava na pasta Downloads externa própria do app.
    // Devolve { ok, onde }.
    @PluginMethod
    public void salvarArquivo(PluginCall call) {
        String nome = call.getString("nome", "rotaflow.csv");
        String conteudo = call.getString("conteudo", "");
        String mime = call.getString("tipo", "text/csv");
        // File I/O runs on a new thread, and the call is resolved or rejected from that thread.
        new Thread(() -> {
            try {
                byte[] bytes = conteudo.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                String onde;
                // The API 29+ branch inserts a Downloads row and writes through its content URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    android.content.ContentValues cv = new android.content.ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, nome);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    android.net.Uri uri = getContext().getContentResolver()
                            .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    // A null URI from the resolver becomes an exception, so JS receives a
                    // rejection instead of a false success.
                    if (uri == null) throw new Exception("sem acesso a Downloads");
                    try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) {
                        if (os == null) throw new Exception("sem acesso a Downloads");
                        os.write(bytes);
                    }
                    // On this branch 'onde' is only the label "Downloads"; the older branch
                    // returns a real absolute path.
                    onde = "Downloads";
                } else {
                    File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (dir == null) throw new Exception("sem armazenamento");
                    // The name is used as given; FileOutputStream truncates any existing file with
                    // that name in the app's own Downloads folder.
                    File f = new File(dir, nome);
                    try (FileOutputStream fos = new FileOutputStream(f)) {
                        fos.write(bytes);
                    }
                    onde = f.getAbsolutePath();
                }
                JSObject ret = new JSObject();
                ret.put("ok", true);
                ret.put("onde", onde);
                call.resolve(ret);
            } catch (Exception e) {
                // The rejection text carries the exception message, e.g. "sem acesso a Downloads"
                // from the checks above.
                call.reject("Não foi possível salvar: " + e.getMessage());
            }
        }).start();
    }

    // ── Imprimir ──────────────────────────────────────────────────────────────────
    // Abre o "Imprimir" do sistema. Sem html → imprime a tela atual; com html → renderiza e imprime.
    @PluginMethod
    public void imprimir(PluginCall call) {
        // The empty default sends execution down the branch that prints the app's visible WebView.
        String html = call.getString("html", "");
        String nome = call.getString("nome", "RotaFlow");
        // WebViews may only be created and used on the UI thread, so the whole method body runs
        // there.
        getActivity().runOnUiThread(() -> {
            try {
                if (html == null || html.isEmpty()) {
                    enviarParaImpressora(getBridge().getWebView(), nome);
                    // Resolves as soon as the system dialog is requested; the print outcome is not
                    // reported to JS.
                    call.resolve();
                    return;
                }
                WebView wv = new WebView(getActivity());
                impressao = wv; // mantém referência forte até terminar (não coletar no meio)
                // Desliga o Force Dark (Android 10 a 12) pra imprimir a folha no modo claro.
                try {
                    // Limited to API levels 29–32; other versions keep the default settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        wv.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
                    }
                } catch (Exception ignored) {}
                wv.setWebViewClient(new WebViewClient() {
                    private boolean feito = false;
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (feito) return; feito = true;               // evita disparar a impressão 2x
                        enviarParaImpressora(view, nome);
                    }
                });
                wv.loadDataWithBaseURL("https://localhost/", html, "text/html", "UTF-8", null);
                // Resolves right after loading starts, before the page has rendered or printed.
                call.resolve();
            } catch (Exception e) {
                call.reject("Não foi possível imprimir: " + e.getMessage());
            }
        });
    }

    // Manda o WebView (já carregado) pra o diálogo "Imprimir" do sistema.
    private void enviarParaImpressora(WebView view, String nome) {
        PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        // With no print service or no view, this returns silently and the caller has already
        // resolved.
        if (pm == null || view == null) return;
        String job = (nome == null || nome.isEmpty()) ? "RotaFlow" : nome;
        // Any character outside letters, digits, space, '_' and '-' becomes '_', e.g. "Rota 3/4" →
        // "Rota 3_4".
        job = job.replaceAll("[^A-Za-z0-9 _-]", "_");
        // The same sanitized name labels both the job and its adapter; the dialog opens preset to
        // A4.
        pm.print(job, view.createPrintDocumentAdapter(job),
                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    }

    // ── GPS em segundo plano ──────────────────────────────────────────────────────
    // Posições chegam como evento 'posicao' (registrado no load()).
    @PluginMethod
    public void gpsIniciar(PluginCall call) {
        JSObject r = new JSObject();
        // A missing permission resolves with ok=false and motivo="sem-permissao" instead of
        // rejecting, so JS must inspect 'ok'.
        if (!RotaFlowGpsService.temPermissao(getContext())) {
            r.put("ok", false); r.put("motivo", "sem-permissao");
            call.resolve(r); return;
        }
        String texto = call.getString("texto", "");
        // 'ok' mirrors whatever iniciar() reports.
        boolean ok = RotaFlowGpsService.iniciar(getContext(), texto);
        r.put("ok", ok);
        call.resolve(r);
    }

    @PluginMethod
    public void gpsTexto(PluginCall call) {
        // The title defaults to null and is passed through unchanged.
        RotaFlowGpsService.atualizarTexto(getContext(), call.getString("texto", ""), call.getString("titulo", null));
        call.resolve();
    }

    @PluginMethod
    public void gpsParar(PluginCall call) {
        RotaFlowGpsService.parar(getContext());
        call.resolve();
    }

    // ── Voz nativa (TextToSpeech do sistema) ──────────────────────────────────────
    // Carrega o TTS uma vez; quando fica pronto, fala o que ficou pendente.
    private void iniciarVoz() {
        // Makes repeated calls from load() and dizer() harmless once an engine object exists.
        if (tts != null) return;
        // The status callback runs later, so anything spoken before then is parked in ttsPendente.
        tts = new TextToSpeech(getContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                // Falls back to generic Portuguese when Brazilian Portuguese data is missing or
                // unsupported.
                int r = tts.setLanguage(new Locale("pt", "BR"));
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(new Locale("pt"));
                }
                // Roteia o TTS como orientação de navegação (fala).
                tts.setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                // Quando uma fala termina (ou falha), solta o foco de áudio.
                tts.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    // Releases focus only when nothing else is still being spoken.
                    @Override public void onDone(String id) { if (tts != null && !tts.isSpeaking()) soltarFoco(); }
                    @Override public void onError(String id) { soltarFoco(); }
                });
                ttsPronto = true;
                // The pending entry is cleared before replaying, so dizer() speaks it instead of
                // storing it again.
                if (ttsPendente != null) {
                    String[] p = ttsPendente;
                    ttsPendente = null;
                    dizer(p[0], Float.parseFloat(p[1]), Float.parseFloat(p[2]));
                }
            } else {
                // A failed engine is dropped (posted, as the callback may run before tts is set),
                // so the next dizer() builds a new one; the pending text stays queued.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    if (tts != null) { tts.shutdown(); tts = null; }
                });
            }
        });
    }

    // Pede foco de áudio transitório (os outros apps podem abaixar o volume). Best-effort.
    private void pegarFoco() {
        try {
            android.media.AudioManager am = (android.media.AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // API 26+ uses one cached AudioFocusRequest, so soltarFoco() can abandon the exact
            // request that was made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (foco == null) {
                    foco = new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(new android.media.AudioAttributes.Builder()
                                    .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build())
                            .build();
                }
                am.requestAudioFocus(foco);
            } else {
                // Older APIs request focus with a null listener, which soltarFoco() matches by
                // abandoning with null.
                am.requestAudioFocus(null, android.media.AudioManager.STREAM_MUSIC,
                        android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
        } catch (Exception ignored) {}
    }

    // Devolve o foco de áudio para os outros apps retomarem o volume.
    private void soltarFoco() {
        try {
            android.media.AudioManager am = (android.media.AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (foco != null) am.abandonAudioFocusRequest(foco);
            } else {
                am.abandonAudioFocus(null);
            }
        } catch (Exception ignored) {}
    }

    // Fala o texto (velocidade 0.5–2.0, volume 0–1); se o TTS ainda não está pronto, guarda como pendente.
    private void dizer(String texto, float velocidade, float volume) {
        // While the engine is not ready, the text is stored and initialization is triggered;
        // iniciarVoz() returns early if the engine object already exists.
        if (tts == null || !ttsPronto) {
            ttsPendente = new String[]{ texto, String.valueOf(velocidade), String.valueOf(volume) };
            iniciarVoz();
            return;
        }
        // Speed is clamped to 0.5–2.0, e.g. 3.0 → 2.0 and 0.2 → 0.5.
        tts.setSpeechRate(Math.max(0.5f, Math.min(2.0f, velocidade)));
        Bundle p = new Bundle();
        // Volume is clamped to 0–1, e.g. 1.5 → 1.0.
        p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.max(0f, Math.min(1f, volume)));
        // Pega o foco de áudio antes de falar; é liberado quando a fala termina.
        pegarFoco();
        // QUEUE_FLUSH cuts off any speech in progress, and the nanoTime id gives each utterance a
        // distinct id for the progress listener.
        tts.speak(texto, TextToSpeech.QUEUE_FLUSH, p, "rf" + System.nanoTime());
    }

    @PluginMethod
    public void falar(PluginCall call) {
        String texto = call.getString("texto", "");
        // Blank text resolves without an 'ok' field and speaks nothing.
        if (texto == null || texto.trim().isEmpty()) { call.resolve(); return; }
        Double vel = call.getDouble("velocidade", 1.0);
        Double vol = call.getDouble("volume", 1.0);
        // Null values from the call fall back to normal speed and full volume.
        float velocidade = (vel == null) ? 1.0f : vel.floatValue();
        float volume = (vol == null) ? 1.0f : vol.floatValue();
        // dizer() touches the TTS and the pending state on the UI thread, like the init path.
        getActivity().runOnUiThread(() -> dizer(texto, velocidade, volume));
        JSObject ok = new JSObject(); ok.put("ok", true);
        // ok=true means the text was handed off, not that it has been spoken.
        call.resolve(ok);
    }

    @PluginMethod
    public void pararFala(PluginCall call) {
        try { if (tts != null) tts.stop(); } catch (Exception ignored) {}
        // Focus is released here directly as well as from the utterance listener.
        soltarFoco();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Resetting ttsPronto with tts means a later dizer() would build a fresh engine.
        try { if (tts != null) { tts.stop(); tts.shutdown(); tts = null; ttsPronto = false; } } catch (Exception ignored) {}
        soltarFoco();
        // The listener is cleared before the service is stopped, so no more 'posicao' events reach
        // this plugin.
        RotaFlowGpsService.ouvinte = null;
        RotaFlowGpsService.parar(getContext());
        super.handleOnDestroy();
    }

    // O JS avisa se está navegando agora; a MainActivity atualiza seus parâmetros.
    @PluginMethod
    public void setNavegando(PluginCall call) {
        Boolean v = call.getBoolean("ativo", false);
        // A null flag counts as false; MainActivity reads this static value in
        // atualizarParametros().
        MainActivity.navegando = (v != null && v);
        getActivity().runOnUiThread(() -> {
            // The instanceof check skips the update when the host is not MainActivity.
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).atualizarParametros();
        });
        call.resolve();
    }

    // Pede à MainActivity para entrar em PiP. Devolve { ok }.
    @PluginMethod
    public void entrar(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // ok is false when the host is not MainActivity or when entrarPip() refuses.
            boolean ok = (getActivity() instanceof MainActivity)
                    && ((MainActivity) getActivity()).entrarPip();
            JSObject r = new JSObject(); r.put("ok", ok);
            call.resolve(r);
        });
    }

    // Margens seguras do aparelho (notch, barras do sistema) que cobrem o WebView, para a
    // página empurrar os botões pra dentro da área visível. Devolve em dp.
    @PluginMethod
    public void margens(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject r = new JSObject();
            try {
                View dec = getActivity().getWindow().getDecorView();
                View wv = getBridge().getWebView();
                androidx.core.view.WindowInsetsCompat wi =
                        androidx.core.view.ViewCompat.getRootWindowInsets(dec);
                float dp = getActivity().getResources().getDisplayMetrics().density;
                int topo = 0, base = 0;
                if (wi != null && wv != null) {
                    androidx.core.graphics.Insets b = wi.getInsets(
                            androidx.core.view.WindowInsetsCompat.Type.systemBars()
                            | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
                    int[] loc = new int[2];
                    wv.getLocationOnScreen(loc);
                    int h = dec.getHeight();
                    // Only the part of the top bars lying over the WebView counts, e.g. bars of 80
                    // px with the WebView at y=0 → 80, and with it at y=80 → 0.
                    topo = Math.max(0, b.top - loc[1]);
                    // parte do WebView que fica sob a barra inferior
                    base = Math.max(0, (loc[1] + wv.getHeight()) - (h - b.bottom));
                }
                // Pixels become dp by dividing by density, e.g. 120 / 3.0 → 40.
                r.put("topo", Math.round(topo / dp));
                r.put("base", Math.round(base / dp));
            } catch (Exception e) { r.put("erro", String.valueOf(e)); }
            call.resolve(r);
        });
    }

    // Android ID do aparelho (vazio se indisponível).
    @PluginMethod
    public void idAparelho(PluginCall call) {
        JSObject r = new JSObject();
        try {
            String id = android.provider.Settings.Secure.getString(
                    getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // A null ID is reported as an empty string.
            r.put("id", id == null ? "" : id);
        } catch (Exception e) { r.put("id", ""); }
        call.resolve(r);
    }

    // De onde o app foi instalado + versão instalada.
    // "com.android.vending" = Play Store. Origem vazia se o instalador for desconhecido.
    @PluginMethod
    public void origemInstalacao(PluginCall call) {
        JSObject r = new JSObject();
        String origem = null;
        try {
            Context ctx = getContext();
            String myPkg = ctx.getPackageName();
            PackageManager pm = ctx.getPackageManager();
            // API 30+ reads the installer from InstallSourceInfo; older levels use the deprecated
            // single call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.content.pm.InstallSourceInfo isi = pm.getInstallSourceInfo(myPkg);
                origem = isi.getInstallingPackageName();
            } else {
                @SuppressWarnings("deprecation")
                String installer = pm.getInstallerPackageName(myPkg);
                origem = installer;
            }
            PackageInfo pi = pm.getPackageInfo(myPkg, 0);
            // The long version code is used from API 28, and the int field before that.
            long code = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? pi.getLongVersionCode() : pi.versionCode;
            r.put("versao", String.valueOf(pi.versionName));
            r.put("codigo", code);
        } catch (Exception e) { r.put("erro", String.valueOf(e)); }
        // 'origem' is always set, empty when unknown, and 'playStore' is true only for an exact
        // match.
        try { r.put("origem", origem == null ? "" : origem); r.put("playStore", "com.android.vending".equals(origem)); }
        catch (Exception ignored) {}
        call.resolve(r);
    }

    // Devolve e limpa o arquivo pendente (base64 + nome) ou o erro ao lê-lo.
    @PluginMethod
    public void arquivoPendente(PluginCall call) {
        JSObject r = new JSObject();
        // Read-then-clear makes each pending file a one-shot delivery, so a second call returns
        // nothing.
        String b64 = MainActivity.arquivoB64, nome = MainActivity.arquivoNome, err = MainActivity.arquivoErro;
        MainActivity.arquivoB64 = null; MainActivity.arquivoNome = null; MainActivity.arquivoErro = null;
        // Data takes precedence over an error; a missing name becomes "planilha".
        if (b64 != null) { r.put("base64", b64); r.put("nome", nome == null ? "planilha" : nome); }
        else if (err != null) { r.put("erro", err); }
        call.resolve(r);
    }

    // Texto pendente recebido pela MainActivity. Devolve e limpa. Vazio = nada pendente.
    @PluginMethod
    public void pendente(PluginCall call) {
        JSObject r = new JSObject();
        String t = MainActivity.textoPendente;
        MainActivity.textoPendente = null;
        // When nothing is pending, the response is an empty object with no 'texto' key.
        if (t != null) r.put("texto", t);
        call.resolve(r);
    }

    // Resolve link curto → segue até 6 redirects SEM abrir o navegador. Devolve a URL final.
    @PluginMethod
    public void resolverLink(PluginCall call) {
        String url = call.getString("url", "");
        new Thread(() -> {
            String atual = url; JSObject r = new JSObject();
            try {
                // At most six requests are made; the loop stops at the first response that is not
                // 3xx or has no Location header.
                for (int i = 0; i < 6 && atual != null; i++) {
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(atual).openConnection();
                    // Redirects are followed by hand so each hop's Location header can be read.
                    c.setInstanceFollowRedirects(false);
                    c.setConnectTimeout(8000); c.setReadTimeout(8000);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) RotaFlow");
                    int code = c.getResponseCode();
                    String loc = c.getHeaderField("Location");
                    c.disconnect();
                    if (code >= 300 && code < 400 && loc != null) {
                        atual = new java.net.URL(new java.net.URL(atual), loc).toString();
                    } else break;
                }
                // If the sixth hop still redirects, its target is returned without being
                // requested.
                r.put("url", atual);
            } catch (Exception e) { r.put("url", atual); r.put("erro", String.valueOf(e)); }
            call.resolve(r);
        }).start();
    }
}
