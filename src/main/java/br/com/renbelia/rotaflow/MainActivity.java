/*
 * Runs the Capacitor activity and connects three native features to the web layer:
 * picture-in-picture during navigation, files and text shared into the app, and a dark bottom
 * navigation bar. Shared input arrives through onCreate on a cold start, or through onNewIntent
 * when the app is already open. receberCompartilhado then sends it either to a background read
 * that leaves Base64 content in static fields, or straight to textoPendente. Results and PiP
 * changes reach JavaScript as window events fired on the bridge. montarParametros reads the static
 * navegando flag each time it builds, so atualizarParametros has to run after that flag changes.
 */
package br.com.renbelia.rotaflow;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Rational;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    // Proporção retrato da janelinha (picture-in-picture).
    private static final Rational PROPORCAO = new Rational(3, 4);

    // Flag da navegação em andamento. Quando verdadeira e o usuário sai
    // para outra tarefa (gesto de home / botão Recentes), o aparelho
    // entra na janelinha. É "static" para o plugin trocar este valor
    // pela ponte JS; volatile porque escrita e leitura acontecem em
    // threads diferentes.
    static volatile boolean navegando = false;

    // Texto recebido por compartilhamento, pendente para o JS.
    static volatile String textoPendente = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // O plugin precisa ser registrado antes do super.onCreate.
        registerPlugin(RotaFlowPipPlugin.class);
        super.onCreate(savedInstanceState);
        // Barra de navegação de baixo escura, igual ao fundo do app.
        barraDeBaixoEscura();
        // Caso o app tenha sido aberto por um compartilhamento. O
        // compartilhamento com o app já aberto cai no onNewIntent abaixo.
        receberCompartilhado(getIntent());
    }

    // Pinta a barra de navegação de baixo de escuro, combinando com o
    // fundo #0A1420 do app.
    private void barraDeBaixoEscura() {
        try {
            Window janela = getWindow();
            int escuro = Color.parseColor("#0A1420");
            janela.setNavigationBarColor(escuro);
            // Q is API 29. Without this call the system may tint or scrim the bar to keep
            // contrast, which would change the chosen color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                janela.setNavigationBarContrastEnforced(false);
            }
            // P is API 28, the first level with the divider color setter. Painting the divider the
            // same color hides the line between the content and the bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                janela.setNavigationBarDividerColor(escuro);
            }
            // Ícones claros em cima do escuro.
            WindowInsetsControllerCompat wic =
                    WindowCompat.getInsetsController(janela, janela.getDecorView());
            wic.setAppearanceLightNavigationBars(false);
        } catch (Exception ignorar) {
            // Nunca derruba o app por causa de um detalhe visual.
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ao voltar pro app, reforça a barra escura.
        barraDeBaixoEscura();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Chamado quando o app já está aberto e recebe um novo
        // compartilhamento.
        receberCompartilhado(intent);
    }

    // Heurística para "esse compartilhamento é uma PLANILHA?". Olha a
    // extensão no nome e o mimeType. URI precisa ser content:// ou file://.
    private boolean parecePlanilha(Uri uri, String mime, String nome) {
        String esquema = uri.getScheme();
        boolean acessivel = esquema != null &&
                (esquema.equals("content") || esquema.equals("file"));
        if (!acessivel) return false;
        // A null mime or name becomes an empty string, so the checks below simply fail to match
        // instead of throwing. Locale.ROOT keeps lowercasing independent of the device language.
        String mimeMin = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        String nomeMin = nome == null ? "" : nome.toLowerCase(Locale.ROOT);
        // Either signal is enough. "Rotas.XLSX" lowercases to "rotas.xlsx" and matches with no
        // type at all, and a file named dados.bin with type text/csv matches through "csv".
        return nomeMin.endsWith(".xlsx") || nomeMin.endsWith(".xls")
                || nomeMin.endsWith(".csv") || nomeMin.endsWith(".ods")
                || nomeMin.endsWith(".tsv") || mimeMin.contains("spreadsheet")
                || mimeMin.contains("ms-excel") || mimeMin.contains("csv")
                || mimeMin.equals("text/comma-separated-values")
                || mimeMin.equals("text/tab-separated-values");
    }

    // Pega o nome original do arquivo compartilhado (ex.: "planilha.xlsx").
    private String nomeDo(Uri uri) {
        String nome = null;
        // try-with-resources closes the cursor. A null cursor, an empty result or any failure of
        // the query leaves nome null for the fallbacks below.
        try (Cursor c = getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) nome = c.getString(0);
        } catch (Exception ignorar) {}
        // The fallback order is the provider's display name, then the last path segment (a URI
        // ending in /dados.csv gives dados.csv), then the fixed name planilha.
        if (nome == null) nome = uri.getLastPathSegment();
        return nome == null ? "planilha" : nome;
    }

    // Lê a planilha em SEGUNDO PLANO (Thread), porque arquivo grande
    // travaria a tela se fosse na thread principal. Converte pra texto
    // Base64, guarda e avisa o JS.
    private void lerPlanilha(final Uri uri, final String nome) {
        // The thread is started and not kept. lerPlanilha returns at once, and the result arrives
        // later through the static fields and the rotaflowarquivo event.
        new Thread(() -> {
            String b64 = null;
            String erro = null;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                if (is == null) throw new Exception("sem acesso ao arquivo");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The file is copied into memory in 16 KiB chunks. At the cap, the Base64 text
                // grows by 4/3: 15,728,640 bytes become 20,971,520 characters.
                byte[] buf = new byte[16384];
                int n;
                long total = 0;
                while ((n = is.read(buf)) > 0) {
                    // The total is checked before each chunk is kept. LIMITE_ARQUIVO is 15 × 1024
                    // × 1024 = 15,728,640 bytes, and the first chunk that pushes the total past it
                    // aborts the whole read.
                    total += n;
                    // Teto defensivo pra não estourar memória sem querer.
                    if (total > LIMITE_ARQUIVO) {
                        throw new Exception("arquivo grande demais (mais de 15 MB)");
                    }
                    bos.write(buf, 0, n);
                }
                // NO_WRAP: uma linha só (sem \n).
                b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            } catch (Exception e) {
                // On any failure b64 stays null and erro holds the message. On success erro stays
                // null. So exactly one of arquivoB64 and arquivoErro ends up set, and an empty
                // file does not count as a failure.
                erro = "Não consegui abrir a planilha: " + e.getMessage();
            }
            // Deixa pendente pro JS e avisa que chegou um arquivo.
            arquivoB64 = b64;
            // All three fields are written before the event is posted to the UI thread, so JS
            // reacting to rotaflowarquivo finds this read's values already in place. The event
            // payload itself is empty.
            arquivoNome = nome;
            arquivoErro = erro;
            runOnUiThread(() -> {
                // With no bridge, no event fires and the result simply waits in the fields.
                if (bridge != null) {
                    bridge.triggerWindowJSEvent("rotaflowarquivo", "{}");
                }
            });
        }).start();
    }

    // Trata o compartilhamento/abertura deste app:
    //  • VIEW/SEND com PLANILHA (.xlsx/.csv/...) → lê o arquivo.
    //  • SEND de texto → guarda o texto pendente e avisa o JS.
    private void receberCompartilhado(Intent intent) {
        if (intent == null) return;
        String acao = intent.getAction();
        // 1) É uma PLANILHA compartilhada?
        try {
            // VIEW carries the file as the intent data and SEND carries it as the EXTRA_STREAM
            // parcelable. Any other action leaves uri null.
            Uri uri = null;
            if (Intent.ACTION_VIEW.equals(acao)) {
                uri = intent.getData();
            } else if (Intent.ACTION_SEND.equals(acao)) {
                Parcelable s = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // The instanceof check also drops a missing or non-Uri extra.
                if (s instanceof Uri) uri = (Uri) s;
            }
            if (uri != null) {
                // The name is looked up before the check because parecePlanilha matches on
                // extension, and the same name travels with the content to JS.
                String nome = nomeDo(uri);
                String tipo = intent.getType();
                // A URI that does not look like a spreadsheet falls through. For SEND it is then
                // tried as text, and for VIEW the method ends.
                if (parecePlanilha(uri, tipo, nome)) {
                    lerPlanilha(uri, nome);
                    return;
                }
            }
        } catch (Exception ignorar) {}
        // 2) Caso contrário, compartilhamento de TEXTO.
        if (!Intent.ACTION_SEND.equals(acao)) return;
        String texto = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Null or whitespace-only text is ignored and leaves any earlier textoPendente unchanged.
        if (texto == null || texto.trim().isEmpty()) return;
        // The text is stored before the event so it survives even when the bridge is null and no
        // event fires.
        textoPendente = texto;
        if (bridge != null) {
            // JSONObject.quote escapes quotes and newlines, so the text Rua "A" becomes
            // {"texto":"Rua \"A\""}.
            String json = "{\"texto\":" + JSONObject.quote(texto) + "}";
            bridge.triggerWindowJSEvent("rotaflowcompartilhado", json);
        }
    }

    // Teto da planilha compartilhada (proteção contra estouro de memória).
    private static final long LIMITE_ARQUIVO = 15L * 1024 * 1024;

    // Arquivo compartilhado (planilha) já LIDO pelo Java, pendente para o JS.
    // Escrito pela thread de leitura em segundo plano.
    static volatile String arquivoB64 = null;   // conteúdo em Base64
    /**
     * The name is set even when the read failed, so an error can still be shown with the file's
     * name.
     */
    static volatile String arquivoNome = null;  // nome original
    static volatile String arquivoErro = null;  // mensagem se a leitura falhou

    // O usuário apertou o botão home ou trocou de app enquanto a rota
    // corria: mandar o mapa pra dentro da janelinha em vez de sumir.
    @Override
    protected void onUserLeaveHint() {
        // O is API 26, the first level with picture-in-picture. S is API 31, from which
        // montarParametros turns on auto-enter. So only API 26 to 30 enter by hand here, and only
        // while navegando is true.
        super.onUserLeaveHint();
        // No Android 12+ a entrada automática é feita pelo sistema
        // (setAutoEnterEnabled em montarParametros).
        if (navegando && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            entrarPip();
        }
    }

    // Entra na janelinha agora. Devolve false se o aparelho não aceitar.
    boolean entrarPip() {
        // Below API 26, or when enterPictureInPictureMode throws, the result is false. Otherwise
        // it is whatever the system returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            return enterPictureInPictureMode(montarParametros());
        } catch (Exception e) {
            return false;
        }
    }

    // Atualiza a "receita" da janelinha com o estado atual da navegação
    // (proporção + permissão de entrar sozinho).
    void atualizarParametros() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The system keeps the params from the last call, so on API 31+ the auto-enter
                // choice stays stale until this runs after navegando changes. Failures are
                // ignored, leaving the previous params in place.
                setPictureInPictureParams(montarParametros());
            } catch (Exception ignorar) {
            }
        }
    }

    // Monta a receita: proporção retrato e — no Android 12+ — permissão
    // pra o sistema entrar na janelinha sozinho enquanto navega, sem
    // redimensionamento contínuo.
    private PictureInPictureParams montarParametros() {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(PROPORCAO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-enter follows navegando at the moment of building. With it true on API 31+,
            // leaving the app shrinks it into PiP without onUserLeaveHint doing anything.
            b.setAutoEnterEnabled(navegando);
            b.setSeamlessResizeEnabled(false);
        }
        return b.build();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode,
                                              Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (bridge != null) {
            // The payload is {"ativo":true} on entering PiP and {"ativo":false} on leaving, built
            // by concatenating the boolean.
            bridge.triggerWindowJSEvent("rotaflowpip",
                    "{\"ativo\":" + isInPictureInPictureMode + "}");
        }
    }
}
