package com.quavatra.midnightclub3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private static final int APK_SIZE = 1572864; // "1,5 MB"
    private HttpServer server;
    private String base, releases;
    private volatile int requests;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            byte[] body = exchange.getRequestURI().getPath().endsWith(".apk") ? new byte[APK_SIZE]
                    : releases.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("updater.api", base);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After public void stop() { server.stop(0); }

    private String release(String tag, boolean draft, String body, String... assets) {
        StringBuilder json = new StringBuilder("{\"tag_name\":\"" + tag + "\",\"draft\":" + draft
                + ",\"body\":\"" + body + "\",\"assets\":[");
        for (int i = 0; i < assets.length; i += 2)
            json.append(i > 0 ? "," : "").append("{\"name\":\"").append(assets[i]).append("\",\"size\":").append(assets[i + 1])
                    .append(",\"browser_download_url\":\"").append(base).append('/').append(assets[i]).append("\"}");
        return json.append("]}").toString();
    }

    private void open(String... list) throws InterruptedException {
        releases = "[" + String.join(",", list) + "]";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle("updater");
    }

    /** Waits for the updater's background thread and runs what it posted. */
    private static void settle(String thread) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(thread)) t.join(20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private List<String> texts() { return MainActivityTest.texts(activity); }

    private String line() { return texts().get(3); }

    private void tap(String text) {
        for (View v : MainActivityTest.views(activity.getWindow().getDecorView()))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) { v.performClick(); return; }
        throw new AssertionError("no " + text + " in " + texts());
    }

    private void openNewerRelease() throws InterruptedException {
        open(release("v1.1.0", false, "## Novidades **grandes**\\n- mais carros", "jogo.apk", "" + APK_SIZE));
    }

    private int updateAndWaitForSession() throws InterruptedException {
        tap("ATUALIZAR");
        settle("updater-download");
        List<PackageInstaller.SessionInfo> sessions = activity.getPackageManager().getPackageInstaller().getAllSessions();
        return sessions.get(sessions.size() - 1).getSessionId();
    }

    @Test public void newerReleaseShowsBannerWithArm64Apk() throws InterruptedException {
        open(release("v1.1.0", false, "## Novidades **grandes**\\n- mais carros", "jogo.apk", "1048576", "jogo-arm64.apk", "" + APK_SIZE));
        assertEquals(List.of("GRÁFICOS", "MOSTRAR FPS", "NOVA VERSÃO v1.1.0!",
                "Novidades grandes\nVocê tem a 1.0.0 · download de 1,5 MB", "DEPOIS", "ATUALIZAR"), texts());
    }

    @Test public void noBannerForCurrentDraftOrApklessRelease() throws InterruptedException {
        String[][] cases = {
                {release("v1.0.0", false, "", "jogo.apk", "10"), release("v0.9.0", false, "", "jogo.apk", "10")},
                {release("v2.0.0", true, "", "jogo.apk", "10")},
                {release("v1.1.0", false, "", "notas.txt", "10")},
        };
        for (String[] list : cases) {
            open(list);
            assertEquals(List.of("GRÁFICOS", "MOSTRAR FPS"), texts());
        }
        assertEquals(cases.length, requests);
    }

    @Test public void laterRemovesTheBanner() throws InterruptedException {
        openNewerRelease();
        tap("DEPOIS");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("GRÁFICOS", "MOSTRAR FPS"), texts());
    }

    @Test public void updateAsksForInstallPermissionThenDownloadsAndInstalls() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        openNewerRelease();
        tap("ATUALIZAR");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.quavatra.midnightclub3"), settings.getData());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        settle("updater-download");
        assertEquals("Abrindo o instalador...", line());
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test public void downloadOfWrongSizeFailsAndBringsTheButtonsBack() throws InterruptedException {
        open(release("v1.1.0", false, "", "jogo.apk", "999"));
        tap("ATUALIZAR");
        settle("updater-download");
        assertEquals("Não deu para baixar a atualização (IOException). Confira a internet e tente de novo.", line());
        assertTrue(texts().contains("ATUALIZAR"));
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test public void installerFailuresShowInTheBannerAndBringTheButtonsBack() throws InterruptedException {
        openNewerRelease();
        Object[][] failures = {
                {PackageInstaller.STATUS_FAILURE, null, "A instalação falhou."},
                {PackageInstaller.STATUS_FAILURE_STORAGE, "sem espaço", "A instalação falhou: sem espaço"},
                {PackageInstaller.STATUS_FAILURE_ABORTED, null, "Instalação cancelada."},
                {PackageInstaller.STATUS_FAILURE_CONFLICT, null, "O Android recusou a atualização: o app instalado foi "
                        + "assinado de outro jeito. Desinstale e instale o APK novo."},
        };
        for (Object[] failure : failures) {
            report(updateAndWaitForSession(), new Intent().putExtra(PackageInstaller.EXTRA_STATUS, (int) failure[0])
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, (String) failure[1]));
            assertEquals(failure[2], line());
            assertTrue(texts().contains("ATUALIZAR"));
        }
    }

    @Test public void installerConfirmationThenSuccessShowInTheBanner() throws InterruptedException {
        openNewerRelease();
        int session = updateAndWaitForSession();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        report(session, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("Confirme a instalação na tela do Android.", line());
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(texts().contains("ATUALIZAR"));
        report(session, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("Atualizado! Abra o app de novo.", line());
    }

    /** What the system installer does: fills the status into the committed session's PendingIntent and sends it. */
    private void report(int session, Intent status) {
        Intent request = new Intent("com.quavatra.midnightclub3.INSTALL_STATUS").setPackage(activity.getPackageName());
        try {
            PendingIntent.getBroadcast(activity, session, request, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                    .send(activity, 0, status);
        } catch (PendingIntent.CanceledException e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
