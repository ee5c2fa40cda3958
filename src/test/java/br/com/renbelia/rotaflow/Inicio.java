/*
 * The start command (bin/rotaflow): runs MainActivity under Robolectric, the app's host here,
 * optionally opened by a shared file or text, sends the given plugin calls through the bridge's
 * JavaScript entry as the page does, and prints each answer and event the app sends the page.
 * Run by name only, never by the test run.
 */
package br.com.renbelia.rotaflow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A JUnit test is used only to get Robolectric and the Pagina shadow. The arguments come from the
 * file named by the rotaflow.args property, one argument per line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.class)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        List<String> args = Files.readAllLines(Paths.get(System.getProperty("rotaflow.args")));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The flag counts wherever it appears, and the call loop skips over it.
        boolean permissao = !args.contains("--no-permission");
        int i = 0;
        // --file or --text is read only as the first two arguments, and i = 2 starts the calls
        // after them. Example: --file rotas.xlsx setNavegando {"ativo":true} opens with a VIEW
        // intent of the xlsx type, then makes one call with those options.
        if (args.size() > 1 && args.get(0).equals("--file")) {
            File f = new File(args.get(1)).getAbsoluteFile();
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), tipo(f.getName()));
            i = 2;
        } else if (args.size() > 1 && args.get(0).equals("--text")) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, args.get(1));
            i = 2;
        }
        if (permissao) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS);
        }
        // Installed by hand (adb), as on a device with no store.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setInstallSourceInfo("br.com.renbelia.rotaflow", null, null);
        MainActivity a = Pagina.abrir(intent);
        // This call stays open, so every position the app reports is answered to this id; mostrar
        // prints those answers as posicao.
        Pagina.enviar(a, "addListener", "{\"eventName\":\"posicao\"}");
        // Prints what the start produced and keeps the index it read up to.
        int lidos = mostrar(0);
        for (; i < args.size(); i++) {
            String metodo = args.get(i);
            if (metodo.equals("--no-permission")) continue;
            if (metodo.equals("--gps")) {
                // Expects lat,lon after --gps, for example -23.5,-46.6. The 300 ms wait lets the
                // position reach the listener before printing.
                String[] p = args.get(++i).split(",");
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(p[0]));
                l.setLongitude(Double.parseDouble(p[1]));
                l.setTime(System.currentTimeMillis());
                LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
                shadowOf(lm).simulateLocation(l);
                Pagina.esperar(() -> false, 300);
            } else {
                // The next argument is taken as options only when it starts with {. Example: falar
                // {"texto":"Oi"} pararFala calls falar with that object and pararFala with {}.
                String opcoes = i + 1 < args.size() && args.get(i + 1).startsWith("{") ? args.get(++i) : "{}";
                Pagina.chamar(a, metodo, opcoes);
                Pagina.esperar(() -> false, 300);
            }
            lidos = mostrar(lidos);
        }
    }

    // Prints the scripts from index de on: an answer as "method -> result", an event as "evento ...".
    private static int mostrar(int de) throws Exception {
        List<String> s = Pagina.scripts;
        for (; de < s.size(); de++) {
            String js = s.get(de);
            if (js.startsWith("window.Capacitor.fromNative(")) {
                // 28 is the length of window.Capacitor.fromNative(, and the last character is the
                // closing parenthesis, which leaves the JSON answer.
                JSONObject r = new JSONObject(js.substring(28, js.length() - 1));
                // The addListener call is never finished, so its answers are position events.
                String metodo = r.getString("methodName").equals("addListener") ? "posicao" : r.getString("methodName");
                System.out.println(metodo + " -> " + (r.getBoolean("success")
                        ? r.optJSONObject("data") : "rejeitado " + r.get("error")));
            } else if (js.startsWith("window.Capacitor.triggerEvent(")) {
                // 30 is the length of window.Capacitor.triggerEvent(.
                System.out.println("evento " + js.substring(30, js.length() - 1));
            }
        }
        // Returns the index past the last printed script, so the next call prints only new ones.
        return de;
    }

    private static String tipo(String nome) {
        // Takes what follows the last dot, lower-cased: Rotas.XLSX gives xlsx. A name with no dot
        // gives the whole name, which falls to the default.
        String ext = nome.substring(nome.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "csv": return "text/csv";
            case "tsv": return "text/tab-separated-values";
            case "xls": return "application/vnd.ms-excel";
            case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "ods": return "application/vnd.oasis.opendocument.spreadsheet";
            default: return "application/octet-stream";
        }
    }
}
