/*
 * Runs an in-app update flow inside a dialog. show builds the views and starts check, which cleans
 * the updates folder and fetches the latest release on a single background thread. download then
 * fetches the APK with progress, and validate reads the archive's package data and signer digests
 * and passes them to the release for checking. install opens the system installer through a
 * FileProvider URI, first asking for install permission where Android requires it. Every
 * background result is posted to the main looper and is dropped unless its generation token is
 * still current; pause, resume and close tie this to the activity lifecycle.
 */
package ru.talralin.tvlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

public final class AppUpdateDialog implements AutoCloseable {
    private final Activity activity;
    /**
     * Optional; when null, show adds no neutral button.
     */
    private final Runnable torrents;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the check and download tasks one at a time, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AppUpdateClient client = new AppUpdateClient();
    private final String installedName;
    /**
     * Holds Long.MAX_VALUE when the package lookup in the constructor throws.
     */
    private final long installedCode;
    private AlertDialog dialog;
    private TextView message;
    private TextView notes;
    private ProgressBar progress;
    /**
     * Whatever the positive button should run next; it is null while a task is in flight, so
     * clicks do nothing then.
     */
    private Runnable action;
    private Future<?> future;
    private AppUpdateClient.Release release;
    /**
     * Set only after the download has passed validate.
     */
    private File ready;
    // Bumped on every new task or cancel so stale background results are ignored.
    private int generation;
    /**
     * True from the moment a check or download is submitted until its result is handled or cancel
     * runs.
     */
    private boolean busy;
    private boolean closed;

    public AppUpdateDialog(Activity activity) {
        this(activity, null);
    }

    public AppUpdateDialog(Activity activity, Runnable torrents) {
        this.activity = activity;
        this.torrents = torrents;
        // Fallbacks that are used if reading our own PackageInfo throws.
        long code = Long.MAX_VALUE;
        String name = I18n.t("неизвестна");
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            code = version(info);
            name = info.versionName;
        } catch (Exception ignored) {
        }
        installedCode = code;
        installedName = name;
    }

    /**
     * On API 28 and later, the long version code also includes versionCodeMajor; older releases
     * only have the int field.
     */
    static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode()
                : info.versionCode;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(10) gives 10 * 1.5 + 0.5 = 15.5, which is
     * cast to 15.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources()
                .getDisplayMetrics().density + 0.5f);
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1.0f);
        return view;
    }

    public void show() {
        // Ignores the call after close, or while the dialog is already on screen.
        if (closed || dialog != null && dialog.isShowing()) return;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(10), dp(24), dp(18));
        root.addView(text(I18n.t("Установлена версия ") + installedName,
                20, 0xffedf5ff));
        message = text(I18n.t("Проверяем последнюю версию…"), 17, 0xffb5cde5);
        message.setPadding(0, dp(14), 0, dp(14));
        root.addView(message);
        progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        // Indeterminate while checking; download switches it to a determinate bar out of 100.
        progress.setIndeterminate(true);
        progress.setMax(100);
        root.addView(progress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(6)));
        notes = text("", 15, 0xffb5cde5);
        notes.setPadding(0, dp(18), 0, dp(12));
        root.addView(notes);
        root.addView(text(I18n.t("Источник обновлений: tvlinks.ru"),
                12, 0xff88a2bf));

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        // The positive button gets a null listener here and a real one after show, because
        // AlertDialog's own button handling would dismiss the dialog on click.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(I18n.t("Обновления TVLinks"))
                .setView(scroll)
                .setNegativeButton(I18n.t("Закрыть"), null)
                .setPositiveButton(I18n.t("Проверить"), null);
        if (torrents != null) builder.setNeutralButton(
                I18n.t("Торренты"), (item, which) -> torrents.run());
        dialog = builder.create();
        // Dismissing cancels any running task and drops the dialog, so a later show builds a fresh
        // one.
        dialog.setOnDismissListener(item -> {
            cancel();
            dialog = null;
        });
        dialog.show();
        // getButton returns a button only once the dialog has been shown, so this must come after
        // dialog.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(item -> {
            if (!busy && action != null) action.run();
        });
        check();
    }

    /**
     * Any later check, download or cancel raises generation, so older posted results fail this
     * test and are discarded; a dismissed or closed dialog fails it too.
     */
    private boolean current(int value) {
        return !closed && value == generation && dialog != null
                && dialog.isShowing();
    }

    /**
     * Records the action even when the dialog is gone, but only touches the button while it
     * exists.
     */
    private void button(String label, Runnable next, boolean enabled) {
        action = next;
        if (dialog == null) return;
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setText(label);
            button.setEnabled(enabled);
        }
    }

    private void status(String value, boolean error) {
        message.setText(value);
        message.setTextColor(error ? 0xffffbe8a : 0xffb5cde5);
    }

    /**
     * Clears any earlier release and downloaded file before asking again, so download and install
     * cannot act on stale data.
     */
    private void check() {
        if (busy) return;
        busy = true;
        ready = null;
        release = null;
        int token = ++generation;
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
        notes.setText("");
        status(I18n.t("Проверяем последнюю версию…"), false);
        button(I18n.t("Проверяем…"), null, false);
        future = worker.submit(() -> {
            try {
                File dir = new File(activity.getFilesDir(), "updates");
                AppUpdateClient.cleanupInstalled(dir, installedCode);
                AppUpdateClient.Release found = client.check();
                main.post(() -> {
                    if (!current(token)) return;
                    busy = false;
                    future = null;
                    release = found;
                    progress.setVisibility(View.GONE);
                    // There are three outcomes: not newer, newer but not compatible with this SDK,
                    // or offered for download along with its notes.
                    if (!found.newerThan(installedCode)) {
                        status(I18n.t("Новых версий нет. Установлена TVLinks ") + installedName
                                + ".", false);
                        button(I18n.t("Проверить снова"), this::check, true);
                    } else if (!found.compatible(Build.VERSION.SDK_INT)) {
                        status(I18n.t("Доступна TVLinks ") + found.versionName
                                + I18n.t(", но она не поддерживает установленную на ТВ версию Android."),
                                true);
                        button(I18n.t("Проверить снова"), this::check, true);
                    } else {
                        status(I18n.t("Доступна новая версия ") + found.versionName
                                + " · " + String.format(Locale.getDefault(),
                                        I18n.t("%.1f МБ"), found.size / 1024.0 / 1024.0)
                                + I18n.t(".\nПривязка телевизора и библиотека сохранятся."),
                                false);
                        notes.setText(found.notes);
                        button(I18n.t("Скачать и установить"), this::download, true);
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!current(token)) return;
                    busy = false;
                    future = null;
                    progress.setVisibility(View.GONE);
                    status(failure(error), true);
                    button(I18n.t("Повторить"), this::check, true);
                });
            }
        });
    }

    private void download() {
        if (busy || release == null) return;
        // Copied into a local so the worker keeps the release it started with.
        AppUpdateClient.Release found = release;
        busy = true;
        int token = ++generation;
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(false);
        progress.setProgress(0);
        status(I18n.t("Загружаем TVLinks ") + found.versionName + "…", false);
        button(I18n.t("Загружаем…"), null, false);
        future = worker.submit(() -> {
            try {
                File target = client.download(found, new File(activity.getFilesDir(), "updates"),
                        percent -> main.post(() -> {
                            if (!current(token)) return;
                            progress.setProgress(percent);
                            status(percent < 100
                                    ? I18n.t("Загружаем обновление: ") + percent + "%"
                                    : I18n.t("Проверяем APK…"), false);
                        }));
                // Runs on the worker, so a rejected or unreadable APK lands in the catch below and
                // offers a retry instead of installing.
                validate(target, found);
                main.post(() -> {
                    if (!current(token)) return;
                    busy = false;
                    future = null;
                    ready = target;
                    progress.setVisibility(View.GONE);
                    // showReady sets up the permission or install button first, then install
                    // launches the installer at once, or falls back to showReady if permission is
                    // still missing.
                    showReady();
                    install();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!current(token)) return;
                    busy = false;
                    future = null;
                    progress.setVisibility(View.GONE);
                    status(failure(error), true);
                    button(I18n.t("Повторить загрузку"), this::download, true);
                });
            }
        });
    }

    /**
     * Parses the APK at file and appends the lowercase hex SHA-256 of each signer certificate to
     * the caller's digests list. Each digest is 64 characters; for example, byte -1 becomes 255
     * after masking and is written as ff. It throws IOException when the archive cannot be parsed
     * and returns the parsed info.
     */
    static PackageInfo archive(Activity activity, File file, List<String> digests) throws Exception {
        PackageManager pm = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (info == null) throw new IOException(I18n.t("Скачанный файл не является корректным APK."));
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signing = info.signingInfo;
            Signature[] signatures = signing == null ? null
                    : signing.getApkContentsSigners();
            // Without signers the list stays empty, and that empty list is what validateArchive
            // receives.
            if (signatures != null) for (Signature signature : signatures) {
                MessageDigest hash = MessageDigest.getInstance("SHA-256");
                StringBuilder hex = new StringBuilder();
                for (byte b : hash.digest(signature.toByteArray()))
                    hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                digests.add(hex.toString());
            }
        } else if (info.signatures != null) for (Signature signature : info.signatures) {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : hash.digest(signature.toByteArray()))
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            digests.add(hex.toString());
        }
        return info;
    }

    private void validate(File file, AppUpdateClient.Release found) throws Exception {
        List<String> digests = new ArrayList<>();
        PackageInfo info = archive(activity, file, digests);
        // ApplicationInfo.minSdkVersion exists only from API 24; on older releases the minimum the
        // release declares is used instead.
        int minimum = Build.VERSION.SDK_INT >= 24 && info.applicationInfo != null
                ? info.applicationInfo.minSdkVersion
                : found.minSdk;
        // Any exception thrown here carries up through validate to the download task's error
        // handler.
        found.validateArchive(info.packageName, version(info), info.versionName,
                minimum, digests.toArray(new String[0]), installedCode);
    }

    /**
     * Below API 26 there is no per-app install permission to check, so install is treated as
     * allowed; a RuntimeException from the query counts as not allowed.
     */
    static boolean permitted(Activity activity) {
        try {
            return Build.VERSION.SDK_INT < 26 || activity.getPackageManager()
                    .canRequestPackageInstalls();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void showReady() {
        if (ready == null || release == null) return;
        if (!permitted(activity)) {
            status(I18n.t("Разрешите установку для TVLinks в настройках Android. "
                    + "Затем вернитесь сюда и нажмите «Установить»."), false);
            // The button stays on the permission step; resume calls showReady again after the user
            // returns from settings.
            button(I18n.t("Разрешить установку"), () -> {
                String error = permission(activity);
                if (error != null) status(error, true);
            }, true);
            return;
        }
        status("TVLinks " + release.versionName
                + I18n.t(" загружена. Подтвердите обновление в системном окне установки."),
                false);
        button(I18n.t("Установить"), this::install, true);
    }

    /**
     * Returns null once a settings screen has opened. It tries the per-app unknown-sources page on
     * API 26 and later, then general security settings, and returns a message only when both fail.
     */
    static String permission(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= 26) activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            else activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            } catch (ActivityNotFoundException | SecurityException fallbackError) {
                return I18n.t("Откройте настройки безопасности ТВ и разрешите установку "
                        + "приложений для TVLinks. Затем вернитесь сюда.");
            }
        }
        return null;
    }

    /**
     * Sends the user back to download if the file is missing or has been deleted since validation.
     */
    private void install() {
        if (ready == null || !ready.isFile()) {
            status(I18n.t("Файл обновления недоступен. Повторите загрузку."), true);
            button(I18n.t("Загрузить снова"), this::download, true);
            return;
        }
        if (!permitted(activity)) {
            showReady();
            return;
        }
        // On success the system installer takes over; only a failure message is shown here.
        String error = install(activity, ready);
        if (error != null) status(error, true);
    }

    /**
     * Returns null when an installer activity was started, otherwise a message for the user. The
     * FileProvider authority is packageName + ".updates", and getUriForFile throws
     * IllegalArgumentException for files outside that provider's configured paths, which the
     * generic catch handles.
     */
    static String install(Activity activity, File ready) {
        try {
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".updates", ready);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("TVLinks APK", uri));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException installerError) {
                intent.setAction(Intent.ACTION_VIEW);
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException error) {
            return I18n.t("На ТВ не найден установщик APK. Откройте файл приложения "
                    + "через файловый менеджер телевизора.");
        } catch (Exception error) {
            return I18n.t("Не удалось открыть установку. Проверьте разрешение "
                    + "установки приложений для TVLinks.");
        }
        return null;
    }

    /**
     * The order matters: SSLException, SocketTimeoutException and UnknownHostException are all
     * IOExceptions, so they must be matched before the general IOException case. An IOException
     * that has a message shows that message as is, while one without a message falls through to
     * the generic text.
     */
    static String failure(Exception error) {
        if (error instanceof SSLException) return I18n.t(
                "Не удалось проверить HTTPS сайта. Проверьте дату и время на ТВ.");
        if (error instanceof SocketTimeoutException) return I18n.t(
                "Сайт обновлений не ответил вовремя. Повторите позже.");
        if (error instanceof UnknownHostException) return I18n.t(
                "Нет связи с tvlinks.ru. Проверьте интернет.");
        if (error instanceof IOException && error.getMessage() != null)
            return error.getMessage();
        if (error instanceof SecurityException) return I18n.t(
                "Android не разрешил открыть обновление.");
        return I18n.t("Не удалось проверить обновления. Проверьте подключение к интернету.");
    }

    /**
     * Only acts while a task is running; it cancels it and leaves a retry button that starts a
     * fresh check.
     */
    public void pause() {
        if (!busy) return;
        cancel();
        // After a dismiss the views belong to a dialog that is gone, so they are left alone.
        if (dialog == null) return;
        progress.setVisibility(View.GONE);
        status(I18n.t("Проверка или загрузка прервана. Можно повторить."), false);
        button(I18n.t("Повторить"), this::check, true);
    }

    /**
     * Rechecks permission when the activity returns, usually from the settings screen opened by
     * permission.
     */
    public void resume() {
        if (dialog != null && dialog.isShowing() && ready != null && !busy)
            showReady();
    }

    /**
     * future.cancel(true) interrupts the worker, and bumping generation makes any results it
     * already posted get ignored.
     */
    private void cancel() {
        generation++;
        busy = false;
        if (future != null) {
            future.cancel(true);
            future = null;
        }
    }

    @Override
    public void close() {
        // closed is set first so that current() rejects everything; pending posts are then removed
        // and the executor is stopped before the dialog is dismissed, which also runs its dismiss
        // listener.
        closed = true;
        cancel();
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }
}
