/*
 * Keeps location updates and a partial wake lock alive for navigation as a started foreground
 * service with an ongoing, silent notification. Callers drive it through the static methods:
 * iniciar starts it, onStartCommand promotes it to foreground and then turns on GPS,
 * atualizarTexto re-posts the notification as maneuvers change, and parar stops it. State is
 * shared through static volatile fields: rodando marks GPS as on, texto and titulo feed the
 * notification, instancia points at the live service for reposting, and ouvinte receives each fix.
 * onDestroy is reached from parar, stopSelf or task removal. It undoes the GPS request and the
 * wake lock and resets rodando, titulo and instancia.
 */
package br.com.renbelia.rotaflow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Serviço em primeiro plano para navegação com o app em segundo plano:
 * mantém o processo vivo e o GPS ligado por conta própria.
 * Notificação fixa "RotaFlow navegando" enquanto há rota rodando; GPS
 * dedicado via LocationManager.
 */
public class RotaFlowGpsService extends Service implements LocationListener {

    /**
     * The old channel id is used only so montarNotificacao can delete that channel. Notifications
     * are posted on CANAL.
     */
    private static final String CANAL_ANTIGO = "rotaflow_navegacao";
    private static final String CANAL = "rotaflow_navegacao2";
    /**
     * The same id goes to startForeground and to every notify, so each update replaces the single
     * foreground notification instead of adding another.
     */
    private static final int ID_NOTIFICACAO = 683;

    /**
     * This is true only after ligarGps's request succeeded, and false again in onDestroy. It
     * decides whether iniciar starts a service and whether onStartCommand requests GPS.
     */
    static volatile boolean rodando = false;
    /**
     * Unlike titulo, texto is not reset in onDestroy, so a route started without text shows the
     * last text. iniciar and atualizarTexto ignore null or empty values.
     */
    static volatile String texto = "Navegação em andamento";
    static volatile String titulo = "RotaFlow navegando";

    /**
     * It is set on each onStartCommand and cleared in onDestroy. Static atualizarTexto uses it to
     * reach a live service and skips reposting while it is null.
     */
    private static volatile RotaFlowGpsService instancia;
    private LocationManager lm;
    private PowerManager.WakeLock trava;

    /**
     * There is a single listener slot. Assigning replaces the previous listener, and null stops
     * delivery without touching GPS.
     */
    interface Ouvinte { void posicao(Location loc); }
    static volatile Ouvinte ouvinte;

    static boolean temPermissao(Context ctx) {
        return ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Sobe o serviço (idempotente). Devolve false se não conseguir
    // iniciar o serviço.
    static boolean iniciar(Context ctx, String novoTexto) {
        if (rodando) {
            // Já navegando: só atualiza o texto da notificação — sem
            // reiniciar o LocationManager.
            atualizarTexto(ctx, novoTexto);
            return true;
        }
        // The text is stored before the start, so a newly started service's first
        // notification, built in onStartCommand, already shows it.
        if (novoTexto != null && !novoTexto.isEmpty()) texto = novoTexto;
        // startForeground é chamado em onStartCommand().
        Intent it = new Intent(ctx, RotaFlowGpsService.class);
        try {
            // From API 26 a service started this way must call startForeground shortly afterwards,
            // which onStartCommand does. If the system refuses the start it throws, and that is
            // reported as false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(it);
            else ctx.startService(it);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void parar(Context ctx) {
        // Stopping leads to onDestroy, which releases GPS and the wake lock.
        ctx.stopService(new Intent(ctx, RotaFlowGpsService.class));
    }

    /**
     * This can run more than once in a service's life. Each call re-posts the foreground
     * notification with the current texto and titulo, while the rodando check keeps GPS from being
     * requested twice.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        instancia = this;
        final Notification nf = montarNotificacao();
        try {
            // Q is API 29, where the location foreground type is declared so the service may use
            // location while the app is in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID_NOTIFICACAO, nf, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(ID_NOTIFICACAO, nf);
            }
        } catch (Exception e) {
            // O sistema recusou a promoção a primeiro plano: encerra.
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!rodando) ligarGps();
        return START_NOT_STICKY; // Android não religa sozinho; o iniciar() religa quando for preciso
    }

    private void ligarGps() {
        // Fine location permission is checked first. Without it, or without a LocationManager, the
        // service stops itself and onDestroy runs with rodando still false.
        if (!temPermissao(this)) { stopSelf(); return; }
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) { stopSelf(); return; }
        // The updates are delivered on the main looper, so onLocationChanged, and with it ouvinte,
        // runs on the main thread. 0 m means a fix about every second even when standing still.
        try {
            // 1s / 0m
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f,
                    this, Looper.getMainLooper());
            // rodando is set only once the request was accepted. A SecurityException or an unknown
            // provider stops the service before reaching this line.
            rodando = true;
        } catch (SecurityException | IllegalArgumentException e) {
            stopSelf();
            return;
        }
        // Mantém a CPU acordada enquanto roda a navegação.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                trava = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RotaFlow:navegacao");
                // Because the lock is not reference-counted, the one release in onDestroy frees
                // it.
                trava.setReferenceCounted(false);
                // 12 × 60 × 60 × 1000 = 43,200,000 ms, after which the lock drops by itself even
                // if onDestroy never runs. If getting the lock fails, that is ignored and GPS
                // keeps running.
                trava.acquire(12 * 60 * 60 * 1000L); // teto de 12h de garantia
            }
        } catch (Exception ignorar) {}
    }

    private Notification montarNotificacao() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel(CANAL,
                    "Navegação", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Próxima manobra e GPS ativo durante a rota");
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Canal mudo: sem som nem vibração.
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
            // Apaga o canal antigo pra não poluir a lista de canais.
            try { nm.deleteNotificationChannel(CANAL_ANTIGO); } catch (Exception ignorar) {}
        }
        // Toque na notif → reabre o app
        Intent abrir = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward and hands this intent
        // to its onNewIntent. The intent carries no action, so receberCompartilhado ignores it.
        abrir.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(this, 0, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CANAL)
                : new Notification.Builder(this);
        // titulo and texto are read at build time, so a change only shows once the notification is
        // rebuilt and posted again.
        b.setContentTitle(titulo)
                .setContentText(texto)
                // O texto da manobra pode ser mais longo que uma linha de
                // notificação; mostra inteiro (expandido) em vez de cortar.
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                // Pode aparecer na tela de bloqueio.
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_NAVIGATION)
                // O texto é atualizado a cada manobra; só alerta na primeira vez.
                .setOnlyAlertOnce(true)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentIntent(pi)
                .setOngoing(true)
                .setShowWhen(false);
        return b.build();
    }

    // Atualiza o texto vigente (cada manobra nova) e re-posta a
    // notificação existente (mesmo id), sem religar o GPS.
    static void atualizarTexto(Context ctx, String novoTexto) {
        atualizarTexto(ctx, novoTexto, null);
    }

    // Atualiza texto e título; só re-posta se algum dos dois mudou.
    static void atualizarTexto(Context ctx, String novoTexto, String novoTitulo) {
        // Null, empty or unchanged values count as no change. For example, passing the current
        // text with a null title leaves mudou false and posts nothing.
        boolean mudou = false;
        if (novoTexto != null && !novoTexto.isEmpty() && !novoTexto.equals(texto)) {
            texto = novoTexto;
            mudou = true;
        }
        if (novoTitulo != null && !novoTitulo.isEmpty() && !novoTitulo.equals(titulo)) {
            titulo = novoTitulo;
            mudou = true;
        }
        if (!mudou) return;
        // The fields are updated even with no live service, so a later start shows the new values.
        // The local copy keeps instancia from turning null between the check and its use.
        RotaFlowGpsService inst = instancia;
        if (inst == null) return;
        try {
            NotificationManager nm = (NotificationManager) inst.getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(ID_NOTIFICACAO, inst.montarNotificacao());
        } catch (Exception ignorar) {}
    }

    @Override public void onLocationChanged(Location location) {
        // Repassa a posição ao ouvinte registrado, se houver.
        Ouvinte o = ouvinte;
        // ouvinte is read once into o, so a concurrent reset to null cannot slip between the check
        // and the call. Listener exceptions are swallowed so later fixes still arrive.
        if (o != null && location != null) {
            try { o.posicao(location); } catch (Exception ignorar) {}
        }
    }
    /**
     * Provider on/off and status callbacks are ignored, and turning GPS off only means fixes stop
     * coming.
     */
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Binding returns null, because the service is only started and stopped.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Usuário tirou o app da lista de recentes: encerra e limpa.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        rodando = false;
        titulo = "RotaFlow navegando"; // pronto pra próxima rota (rótulo padrão)
        instancia = null;
        // GPS updates are removed, then the wake lock is released. Each step has its own catch, so
        // a failure in one does not skip the other.
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignorar) {}
        try { if (trava != null && trava.isHeld()) trava.release(); } catch (Exception ignorar) {}
        super.onDestroy();
    }
}
