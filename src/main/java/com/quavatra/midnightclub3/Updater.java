/*
 * Looks for a newer release through the GitHub releases API on a background thread and, if one
 * carries an APK, slides a banner over the root layout; confirming downloads the APK into the
 * cache and streams it into a PackageInstaller session whose outcome comes back as a broadcast.
 * The check thread fills tag, apkUrl, apkSize and notes before posting show, and the UI thread,
 * the download thread and the receiver then read them. The flow runs check, show, start, download,
 * install, listen. The host activity is expected to call onResume on resume and release when it
 * goes away, and busy and waitingPermission carry state between those calls.
 */
package com.quavatra.midnightclub3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Auto-updater. On launch it looks at GitHub Releases. When the version tag is newer than the
 * installed one and the release has an APK, a small banner slides in; "ATUALIZAR" downloads the
 * APK and hands it to the system installer, "DEPOIS" dismisses it.
 */
final class Updater {

    /**
     * The PendingIntent built in install and the IntentFilter in listen both use this action, so a
     * status broadcast only reaches the receiver while the two strings match.
     */
    private static final String ACTION_STATUS = "com.quavatra.midnightclub3.INSTALL_STATUS";
    static final String REPO = "example-user/midnight-club-3-dub-edition-remix-port-nativo";

    private final Activity activity;
    private final FrameLayout root;
    /**
     * Background threads touch views only through posts to this handler, because Android views may
     * only be changed on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Assigned on the check thread just before main.post(this::show), so show and every later step
     * read them already set.
     */
    private String tag, apkUrl, notes;
    /**
     * Byte count declared by the release asset, or zero when unknown; zero turns off both the size
     * text in show and the length check at the end of download.
     */
    private long apkSize;

    private View banner;
    private TextView line;
    private ProgressBar bar;
    private LinearLayout buttons;
    /**
     * busy turns true when a download begins, only fail clears it, and while it is set start and
     * hide return at once; waitingPermission marks a trip to the permission screen for onResume.
     */
    private boolean busy, waitingPermission;
    private BroadcastReceiver receiver;

    Updater(Activity activity, FrameLayout root) {
        this.activity = activity;
        this.root = root;
    }

    private float dp(float value) { return RacingStyle.dp(activity, value); }
    private int px(float value) { return Math.round(dp(value)); }

    /** Fires the check in a background thread; shows the banner on the UI thread if newer. */
    void check() {
        // Request, parsing and selection run off the UI thread, and any exception, including an
        // HTTP error status thrown by getInputStream, ends the thread without showing anything.
        new Thread(() -> {
            try {
                // The updater.api system property can replace the API host; only the ten newest
                // releases are requested.
                JSONArray releases = new JSONArray(
                        get(System.getProperty("updater.api", "https://api.github.com") + "/repos/" + REPO + "/releases?per_page=10"));
                for (int i = 0; i < releases.length(); i++) {
                    JSONObject release = releases.getJSONObject(i);
                    if (release.optBoolean("draft")) continue; // drafts are skipped, pre-releases count
                    String releaseTag = release.optString("tag_name");
                    // The first non-draft release that is not newer ends the whole check, while a
                    // newer release lacking an APK moves on to the next one: with tags v1.3 (no
                    // APK) and v1.2 (APK) and 1.1 installed, v1.3 is skipped at the url check and
                    // v1.2 is offered.
                    if (compare(releaseTag, installedVersion()) <= 0) return; // already current
                    String url = null;
                    long size = 0;
                    JSONArray assets = release.optJSONArray("assets");
                    for (int a = 0; assets != null && a < assets.length(); a++) {
                        JSONObject asset = assets.getJSONObject(a);
                        String name = asset.optString("name").toLowerCase();
                        // The first .apk is taken, and a later .apk replaces it only if its name
                        // contains arm64: for app-x86.apk, app-arm64.apk, app-universal.apk the
                        // arm64 file wins and universal is ignored.
                        if (name.endsWith(".apk") && (url == null || name.contains("arm64"))) {
                            url = asset.optString("browser_download_url");
                            size = asset.optLong("size");
                        }
                    }
                    if (url == null) continue; // release without an installable apk
                    tag = releaseTag;
                    apkUrl = url;
                    apkSize = size;
                    notes = firstLine(release.optString("body"));
                    main.post(this::show);
                    return;
                }
            } catch (Exception ignored) { } // failures stay silent
        }, "updater").start();
    }

    /**
     * If the package lookup fails, "0" is compared instead, so any tag with a non-zero number
     * counts as newer.
     */
    private String installedVersion() {
        try {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Reads the whole response body into memory and decodes it as UTF-8, with 8-second connect and
     * read timeouts; the connection is disconnected even when reading throws.
     */
    private static String get(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.setRequestProperty("User-Agent", "MidnightClub3Port");
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int read; (read = input.read(buffer)) > 0; )
                out.write(buffer, 0, read);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Dotted-version comparison: 1.10.0 beats 1.9.4, garbage parses as zeros. */
    static int compare(String a, String b) {
        // Every character except digits and dots is stripped before splitting, so "v1.10.0"
        // becomes [1,10,0] and beats [1,9,4] at index 1; missing or empty parts count as 0, making
        // "1.2" equal "1.2.0", and a part too long for an int makes parseInt throw.
        String[] pa = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] pb = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length && !pa[i].isEmpty() ? Integer.parseInt(pa[i]) : 0;
            int nb = i < pb.length && !pb[i].isEmpty() ? Integer.parseInt(pb[i]) : 0;
            if (na != nb) return na < nb ? -1 : 1;
        }
        return 0;
    }

    /** First meaningful line of the release body, markdown marks trimmed. */
    private static String firstLine(String body) {
        // Markdown marks # * _ ` > are removed, then one leading "- " bullet, and the first
        // non-empty line wins; lines over 110 characters are cut to 107 plus "...", keeping the
        // result at 110.
        for (String raw : body.split("\n")) {
            String line = raw.replaceAll("[#*_`>]", "").trim();
            if (line.startsWith("- ")) line = line.substring(2);
            if (!line.isEmpty())
                return line.length() > 110 ? line.substring(0, 107) + "..." : line;
        }
        return "";
    }

    private void show() {
        // A finishing activity or a banner already on screen stops a second one from being built.
        if (activity.isFinishing() || banner != null) return;

        PanelDrawable panel = new PanelDrawable(activity.getResources().getDisplayMetrics().density);
        panel.setLit(1f);

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(panel);
        // The panel's frame width is added to every side of the padding so the text sits inside
        // the drawn border.
        int f = Math.round(panel.frame());
        box.setPadding(f + px(12), f + px(7), f + px(12), f + px(9));
        box.setClickable(true);

        TextView title = new TextView(activity);
        title.setText("NOVA VERSÃO " + tag.toLowerCase() + "!");
        title.setTypeface(RacingStyle.black());
        title.setTextColor(0xFF29C9EF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setLetterSpacing(0.05f);
        title.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        box.addView(title);

        line = new TextView(activity);
        line.setTypeface(RacingStyle.medium());
        line.setTextColor(0xFFF3F8FF);
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        line.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        // Falls back to a generic sentence when the release body gave no usable line; the size
        // part appears only when the asset declared one.
        line.setText((notes.isEmpty() ? "Uma atualização do port está pronta." : notes)
                + "\nVocê tem a " + installedVersion()
                + (apkSize > 0 ? " · download de " + mb(apkSize) : ""));
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineLp.topMargin = px(2);
        box.addView(line, lineLp);

        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives per-mille steps, matching the 1000 * soFar / total formula in
        // download.
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(0xFF29C9EF));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF0A1421));
        // Stays hidden until start swaps it in where the buttons were.
        bar.setVisibility(View.GONE);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, px(8));
        barLp.topMargin = px(6);
        box.addView(bar, barLp);

        buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        TextView later = pill("DEPOIS", false, v -> hide());
        buttons.addView(later);
        TextView update = pill("ATUALIZAR", true, v -> start());
        LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pillLp.leftMargin = px(8);
        buttons.addView(update, pillLp);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = px(7);
        box.addView(buttons, btnLp);

        FrameLayout.LayoutParams bannerLp = new FrameLayout.LayoutParams(
                px(380), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        bannerLp.topMargin = px(10);
        root.addView(box, bannerLp);
        // A non-null banner means it is on screen; show refuses to run again and hide clears it.
        banner = box;

        // Drops in after a short delay with a slight spin.
        box.setTranslationY(-dp(220));
        box.setRotation(-4f);
        box.animate().translationY(0).rotation(0f)
                .setStartDelay(900).setDuration(650).setInterpolator(new OvershootInterpolator(1.6f))
                .start();
    }

    private TextView pill(String text, boolean primary, View.OnClickListener action) {
        TextView pill = new TextView(activity);
        pill.setText(text);
        pill.setTypeface(RacingStyle.black());
        pill.setTextColor(primary ? 0xFF06101A : 0xFFF3F8FF);
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(px(14), px(7), px(14), px(7));
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                primary ? 0xFF29C9EF : 0xFF263D52,
                primary ? 0xFF087EA4 : 0xFF0A1421,
        });
        shape.setCornerRadius(dp(20));
        shape.setStroke(px(1.5f), primary ? 0xFF05506A : 0xFF557C97);
        pill.setBackground(shape);
        pill.setFocusable(true);
        // The action is called right away, not after the bounce finishes.
        pill.setOnClickListener(view -> {
            // The pill bounces under the finger.
            view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(70)
                    .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(160).start())
                    .start();
            action.onClick(view);
        });
        return pill;
    }

    private void hide() {
        if (banner == null || busy) return;
        // The field is cleared before animating, so a second tap on DEPOIS returns early; the view
        // leaves the layout only when the slide-out animation ends.
        View gone = banner;
        banner = null;
        gone.animate().translationY(-gone.getHeight() - dp(30)).rotation(3f).setDuration(300)
                .withEndAction(() -> root.removeView(gone)).start();
    }

    private static String mb(long bytes) {
        // Divides by 1048576 and formats with Locale.ROOT, then swaps the dot for a comma: 5242880
        // bytes gives "5.0 MB" and then "5,0 MB".
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0).replace('.', ',');
    }

    private void start() {
        if (busy) return;
        // Without permission to install packages, a dialog explains the settings screen and start
        // returns without setting busy; onResume calls start again once the permission is granted.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Permitir instalar a atualização")
                    .setMessage("O Android vai abrir a permissão \"Instalar apps desconhecidos\" "
                            + "deste app. Ligue a opção e volte: a atualização continua sozinha.")
                    .setPositiveButton("ABRIR", (dialog, which) -> {
                        waitingPermission = true;
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    })
                    .setNegativeButton("CANCELAR", null)
                    .show();
            return;
        }
        // busy is set and the buttons are hidden before the thread starts, so neither pill can
        // trigger a second download or dismiss the banner mid-download.
        busy = true;
        buttons.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        line.setText("Baixando " + tag + "...");

        // The same cache file is used on every attempt and is overwritten by the next download.
        File apk = new File(activity.getCacheDir(), "update.apk");
        new Thread(() -> {
            try {
                download(apk);
                main.post(() -> line.setText("Abrindo o instalador..."));
                install(apk);
            } catch (Exception e) {
                main.post(() -> fail("Não deu para baixar a atualização ("
                        + e.getClass().getSimpleName() + "). Confira a internet e tente de novo."));
            }
        }, "updater-download").start();
    }

    /** Called from onResume: continues after the user comes back from the permission screen. */
    void onResume() {
        if (waitingPermission) {
            // The flag is cleared even when the permission is still off, so returning without
            // granting it leaves the banner as it was.
            waitingPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) start();
        }
    }

    private void download(File target) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("User-Agent", "MidnightClub3Port");
        // The server's Content-Length is preferred and the asset size is the fallback; when both
        // are zero the bar and byte counts never update.
        long total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : apkSize;
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            long done = 0, lastStep = 0;
            for (int read; (read = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, read);
                done += read;
                // Progress is posted only after more than total/200 new bytes: for a
                // 50,000,000-byte file the step is 250,000, so with full 64 KiB reads an update
                // goes out every fourth read.
                if (total > 0 && done - lastStep > total / 200) { // progress at ~0.5% steps
                    lastStep = done;
                    // Copied into a final local because the lambda posted to the UI thread cannot
                    // capture the changing counter.
                    long soFar = done;
                    main.post(() -> {
                        bar.setProgress((int) (1000 * soFar / total));
                        line.setText("Baixando " + tag + "... " + mb(soFar) + " de " + mb(total));
                    });
                }
            }
        } finally {
            connection.disconnect();
        }
        // Checked after the streams close; a length that differs from the declared asset size
        // throws, and start shows that as a failed download.
        if (apkSize > 0 && target.length() != apkSize)
            throw new IOException("tamanho");
    }

    private void install(File apk) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // A full-install session for this app's own package, sized to the downloaded file and
        // written as a single base.apk entry.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        params.setSize(apk.length());
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The streams are closed before the session is committed.
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) > 0; )
                    output.write(buffer, 0, read);
                // fsync flushes the written bytes to disk before the stream closes and the session
                // is committed.
                session.fsync(output);
            }

            // The receiver is registered on the UI thread; listen returns early when one exists,
            // so a retry reuses it.
            main.post(this::listen);
            Intent result = new Intent(ACTION_STATUS).setPackage(activity.getPackageName());
            // Using the session id as request code keeps one PendingIntent per session, and
            // FLAG_MUTABLE lets the installer add its status extras to the broadcast, which
            // setPackage limits to this app.
            PendingIntent pending = PendingIntent.getBroadcast(activity, sessionId, result,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(pending.getIntentSender());
        }
    }

    private void listen() {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                // The system needs the user to confirm, so the intent it supplies is launched in a
                // new task; a later broadcast with the same action carries the outcome to the
                // other branches.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(confirm);
                    }
                    line.setText("Confirme a instalação na tela do Android.");
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    line.setText("Atualizado! Abra o app de novo.");
                } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    fail("Instalação cancelada.");
                } else {
                    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    // Conflict and incompatible statuses get the signature explanation; any other
                    // failure shows the system's message when one is supplied.
                    fail(status == PackageInstaller.STATUS_FAILURE_CONFLICT
                            || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE
                            ? "O Android recusou a atualização: o app instalado foi assinado "
                            + "de outro jeito. Desinstale e instale o APK novo."
                            : "A instalação falhou" + (message != null ? ": " + message : "."));
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_STATUS);
        // From API 33 a receiver registered at runtime must say whether it is exported; this one
        // is not, so only broadcasts from inside the app reach it.
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(receiver, filter);
    }

    private void fail(String message) {
        // busy is cleared before the null check, so a failure with no banner built still lets
        // start run again.
        busy = false;
        if (line == null) return;
        line.setText(message);
        bar.setVisibility(View.GONE);
        buttons.setVisibility(View.VISIBLE);
    }

    void release() {
        if (receiver != null) {
            // Unregistering a receiver that is not registered throws, so errors are swallowed;
            // clearing the field lets a later listen register a fresh one.
            try { activity.unregisterReceiver(receiver); } catch (Exception ignored) { }
            receiver = null;
        }
    }
}
