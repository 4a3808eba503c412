/*
 * Drives a setup dialog for torrent playback. show() builds the views and starts check(). check()
 * runs one worker task that probes the installed client package, the engine at host.server() and
 * the two latest GitHub releases. offer() then turns those four results, on the main thread, into
 * a status text and one action for the positive button: download(), launch() or check(). After a
 * download, showReady() and install() lead through the install permission to the system installer.
 * Each posted result is dropped unless current() still matches the generation taken at task start,
 * so cancel(), pause(), dismissal and close() all make pending work stale.
 */
package ru.talralin.tvlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Torrent setup: checks the TorrServe app on this TV, the TorrServer engine and their latest GitHub
 * releases, then offers the one fitting step (install, update or start TorrServe). Works like
 * AppUpdateDialog: fields are touched only on the main thread, background work runs one task at a
 * time on worker and posts results back through main. Call close() when the owner is destroyed.
 */
public final class TorrentSetupDialog implements AutoCloseable {
    /**
     * Callbacks into the owner. server() and authorization() are read on the main thread at each
     * check() and captured for the worker task. configure() backs the neutral button.
     */
    public interface Host {
        String server();
        String authorization();
        /** While true, nothing is started that leaves the app. */
        boolean playbackBusy();
        void configure();
        /** Called once the TorrServer answers. */
        void ready();
    }

    private final Activity activity;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final TorrentUpdates updates = new TorrentUpdates();
    /**
     * Non-null from show() until the dismiss listener clears it; current(), button() and pause()
     * test it before touching views.
     */
    private AlertDialog dialog;
    private TextView message;
    private ProgressBar progress;
    /**
     * The positive button's step; null while a task runs, so a click then does nothing.
     */
    private Runnable action;
    /**
     * The running worker task, kept so cancel() can interrupt it.
     */
    private Future<?> future;
    /**
     * The latest client release from the last check, or null when that lookup failed; download()
     * refuses to run without it.
     */
    private TorrentUpdates.Release release;
    /**
     * Version code of the installed client, 0 when it is absent; download() passes it to
     * validateArchive as the installed baseline.
     */
    private long installedCode;
    /**
     * The downloaded and validated APK; each check() clears it, so install() never picks up a file
     * from an earlier round.
     */
    private File ready;
    // Bumped on every new task or cancel so stale background results are ignored.
    private int generation;
    /**
     * True while a check or download task runs; it blocks new tasks and positive clicks, and is
     * reset by the posted result or by cancel().
     */
    private boolean busy;
    /**
     * Set only by close(); current() then fails for good and show() returns at once.
     */
    private boolean closed;

    public TorrentSetupDialog(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(3) is 4.5 + 0.5 = 5; at density 2.0, 6.0 +
     * 0.5 truncates to 6.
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

    /** Does nothing after close() or while already showing; each call rebuilds the views. */
    public void show() {
        // && binds tighter than ||, so only a dialog that is both present and showing blocks a
        // rebuild.
        if (closed || dialog != null && dialog.isShowing()) return;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(10), dp(24), dp(18));
        root.addView(text(I18n.t("Торренты воспроизводятся через TorrServe на этом ТВ "
                + "или через свой TorrServer в домашней сети."), 18, 0xffedf5ff));
        message = text(I18n.t("Проверяем TorrServe…"), 17, 0xffb5cde5);
        message.setPadding(0, dp(14), 0, dp(14));
        root.addView(message);
        progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setMax(100);
        root.addView(progress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(6)));
        root.addView(text(I18n.t("Источник выпусков: GitHub YouROK"), 12, 0xff88a2bf));

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        // A null listener still dismisses on click, which is why the positive button gets its own
        // handler after show().
        dialog = new AlertDialog.Builder(activity)
                .setTitle(I18n.t("Торренты · TorrServe"))
                .setView(scroll)
                .setNegativeButton(I18n.t("Закрыть"), null)
                .setPositiveButton(I18n.t("Проверить"), null)
                .setNeutralButton(I18n.t("Свой сервер"), (item, which) -> host.configure())
                .create();
        // Any dismissal (button or back) invalidates the running task, and the nulled field lets a
        // later show() build again.
        dialog.setOnDismissListener(item -> {
            cancel();
            dialog = null;
        });
        dialog.show();
        // Set after show() so that the button exists and the positive button does not dismiss.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(item -> {
            if (!busy && action != null) action.run();
        });
        // message and progress must exist before this call, since check() writes to them at once.
        check();
    }

    /**
     * Gate for every posted result. Example: a check takes token 3, the user dismisses, cancel()
     * raises generation to 4, and the late result is ignored.
     */
    private boolean current(int value) {
        return !closed && value == generation && dialog != null
                && dialog.isShowing();
    }

    /**
     * The action is stored even without a dialog; only the visible label and enabled state depend
     * on the button existing.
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
     * Returns the call's value or the exception it threw, so offer() can sort outcomes with
     * instanceof instead of catching.
     */
    private static Object attempt(Callable<?> task) {
        try {
            return task.call();
        } catch (Exception error) {
            return error;
        }
    }

    /**
     * Unreachable hosts and refused connections share one text, and timeouts get another; any
     * other error falls back to AppUpdateDialog.failure.
     */
    private static String failure(Exception error) {
        return error instanceof UnknownHostException || error instanceof ConnectException
                ? I18n.t("Нет связи с GitHub. Проверьте интернет.")
                : error instanceof SocketTimeoutException ? I18n.t("GitHub не ответил вовремя.")
                : AppUpdateDialog.failure(error);
    }

    private static String manual(Exception error, String page) {
        return failure(error) + "\n" + I18n.t("Скачать вручную: ") + page;
    }

    private void check() {
        // The single-thread worker would queue a second check behind the first; the flag keeps
        // only one in flight.
        if (busy) return;
        busy = true;
        ready = null;
        release = null;
        int token = ++generation;
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
        status(I18n.t("Проверяем TorrServe…"), false);
        button(I18n.t("Проверяем…"), null, false);
        // Host values are captured here so the worker thread never calls into the host.
        String server = host.server(), authorization = host.authorization();
        future = worker.submit(() -> {
            // Each part is checked on its own, so one failure does not hide the other results.
            Object app = attempt(() -> activity.getPackageManager()
                    .getPackageInfo(TorrentUpdates.PACKAGE, 0));
            Object engine = attempt(() -> new TorrServerClient(server, authorization).check());
            Object client = attempt(() -> updates.latest(true));
            Object engineRelease = attempt(() -> updates.latest(false));
            // The updates folder is cleaned with the new release's sha256 only when the client
            // lookup succeeded.
            if (client instanceof TorrentUpdates.Release)
                TorrentUpdates.cleanup(new File(activity.getFilesDir(), "updates"),
                        ((TorrentUpdates.Release) client).sha256);
            main.post(() -> {
                // A stale result leaves busy alone: cancel() already cleared it, or a newer task
                // owns it.
                if (!current(token)) return;
                busy = false;
                future = null;
                progress.setVisibility(View.GONE);
                offer(app instanceof PackageInfo ? (PackageInfo) app : null,
                        engine, client, engineRelease);
            });
        });
    }

    /**
     * Each argument is a value or an Exception. The engine answering means a String version. The
     * step is chosen in order: install or update when a client release is newer or not comparable;
     * otherwise launch the installed client if the engine is silent; otherwise check again.
     */
    private void offer(PackageInfo app, Object engine, Object client, Object engineRelease) {
        boolean answers = engine instanceof String;
        // Called on every check in which the engine answers, not just the first.
        if (answers) host.ready();
        StringBuilder text = new StringBuilder(app == null
                ? I18n.t("TorrServe на этом ТВ не установлен.")
                : I18n.t("Установлен TorrServe ") + app.versionName + ".");
        // A failed engine check shows the exception's own message when there is one, and
        // failure()'s text otherwise.
        text.append('\n').append(answers ? I18n.t("TorrServer отвечает, версия ") + engine + "."
                : ((Exception) engine).getMessage() != null ? ((Exception) engine).getMessage()
                : failure((Exception) engine));
        TorrentUpdates.Release found = client instanceof TorrentUpdates.Release
                ? (TorrentUpdates.Release) client : null;
        // With no client release, the client's error and its manual download page stand in for an
        // offer.
        if (found == null)
            text.append('\n').append(manual((Exception) client, TorrentUpdates.CLIENT_PAGE));
        if (engineRelease instanceof TorrentUpdates.Release) {
            TorrentUpdates.Release latest = (TorrentUpdates.Release) engineRelease;
            // The engine hint needs an answering engine with a comparable version, a release
            // newerThan it and a build for one of the device ABIs; if any is missing, nothing is
            // added.
            if (answers && TorrentUpdates.knownVersion((String) engine)
                    && latest.newerThan((String) engine) && latest.supports(Build.SUPPORTED_ABIS))
                text.append('\n').append(I18n.t("Доступен TorrServer ")).append(latest.version)
                        .append(". ").append(I18n.t("Движок обновляется внутри TorrServe."));
        } else {
            // Both GitHub lookups usually fail for the same reason; the reason is shown once.
            String error = failure((Exception) engineRelease);
            // When the client lookup also failed with the same text, that text was already printed
            // next to the client page, so only the engine page is added.
            if (found != null || !error.equals(failure((Exception) client)))
                text.append('\n').append(error);
            text.append('\n').append(I18n.t("Скачать вручную: ")).append(TorrentUpdates.SERVER_PAGE);
        }
        // A missing app gives 0, so any release validates as newer than nothing.
        installedCode = app == null ? 0 : AppUpdateDialog.version(app);
        release = found;
        boolean known = app != null && TorrentUpdates.knownVersion(app.versionName);
        // An installed version that cannot be compared counts as needing the release. Examples: no
        // app means known is false, so the button offers install; an app at a comparable older
        // version means known is true, so it offers update.
        if (found != null && (!known || found.newerThan(app.versionName))) {
            if (app != null && !known)
                text.append('\n').append(I18n.t("Версию TorrServe на ТВ нельзя сравнить с выпуском."));
            text.append('\n').append(I18n.t("Доступен TorrServe ")).append(found.version)
                    .append(" · ").append(String.format(Locale.getDefault(), I18n.t("%.1f МБ"),
                            found.size / 1024.0 / 1024.0)).append('.');
            button(known ? I18n.t("Обновить TorrServe") : I18n.t("Установить TorrServe"),
                    this::download, true);
        } else if (app != null && !answers) {
            button(I18n.t("Запустить TorrServe"), this::launch, true);
        } else {
            if (app != null && found != null)
                text.append('\n').append(I18n.t("Новых версий TorrServe нет."));
            button(I18n.t("Проверить снова"), this::check, true);
        }
        // The status is colored as an error when the engine is silent or the client lookup failed.
        status(text.toString(), !answers || found == null);
    }

    private void download() {
        // A null release means the last check found nothing to fetch.
        if (busy || release == null) return;
        // Copied to locals so the worker keeps these values even if a later check replaces the
        // fields.
        TorrentUpdates.Release found = release;
        long installed = installedCode;
        busy = true;
        int token = ++generation;
        progress.setVisibility(View.VISIBLE);
        // A determinate bar from here on, fed by the percent callback.
        progress.setIndeterminate(false);
        progress.setProgress(0);
        status(I18n.t("Загружаем TorrServe ") + found.version + "…", false);
        button(I18n.t("Загружаем…"), null, false);
        future = worker.submit(() -> {
            try {
                File target = updates.download(found, new File(activity.getFilesDir(), "updates"),
                        percent -> main.post(() -> {
                            if (!current(token)) return;
                            progress.setProgress(percent);
                            status(percent < 100
                                    ? I18n.t("Загружаем обновление: ") + percent + "%"
                                    : I18n.t("Проверяем APK…"), false);
                        }));
                // The list handed to archive() is what validateArchive later receives as digests.
                List<String> digests = new ArrayList<>();
                PackageInfo info = AppUpdateDialog.archive(activity, target, digests);
                // minSdkVersion is readable from API 24; below it 0 leaves the check to the
                // system installer.
                found.validateArchive(info.packageName, AppUpdateDialog.version(info),
                        info.versionName, Build.VERSION.SDK_INT >= 24 && info.applicationInfo != null
                                ? info.applicationInfo.minSdkVersion : 0,
                        digests.toArray(new String[0]), installed, Build.VERSION.SDK_INT);
                // Success stores the file as ready and goes straight to install(), which either
                // asks for the install permission or opens the system installer.
                main.post(() -> {
                    if (!current(token)) return;
                    busy = false;
                    future = null;
                    ready = target;
                    progress.setVisibility(View.GONE);
                    showReady();
                    install();
                });
            } catch (Exception error) {
                // Download, archive reading and validation errors all end here, with the manual
                // page and a retry button.
                main.post(() -> {
                    if (!current(token)) return;
                    busy = false;
                    future = null;
                    progress.setVisibility(View.GONE);
                    status(manual(error, TorrentUpdates.CLIENT_PAGE), true);
                    button(I18n.t("Повторить загрузку"), this::download, true);
                });
            }
        });
    }

    /** Shows a hint and returns false while a video plays or opens. */
    private boolean free() {
        if (!host.playbackBusy()) return true;
        status(I18n.t("Сначала остановите видео."), true);
        return false;
    }

    private void showReady() {
        // Needs both a file and its release; otherwise there is nothing to offer.
        if (ready == null || release == null) return;
        // The button opens the Android permission screen. On return, resume() runs check(), which
        // clears ready, so the flow restarts from the offer.
        if (!AppUpdateDialog.permitted(activity)) {
            status(I18n.t("Разрешите установку для TVLinks в настройках Android. "
                    + "Затем вернитесь сюда и нажмите «Установить»."), false);
            button(I18n.t("Разрешить установку"), () -> {
                if (!free()) return;
                String error = AppUpdateDialog.permission(activity);
                if (error != null) status(error, true);
            }, true);
            return;
        }
        status("TorrServe " + release.version
                + I18n.t(" загружен. Подтвердите установку в системном окне."), false);
        button(I18n.t("Установить"), this::install, true);
    }

    private void install() {
        // Also covers a file that was removed from disk after it was validated.
        if (ready == null || !ready.isFile()) {
            status(I18n.t("Файл обновления недоступен. Повторите загрузку."), true);
            button(I18n.t("Загрузить снова"), this::download, true);
            return;
        }
        // Leads back to the permission step instead of launching an installer that would be
        // refused.
        if (!AppUpdateDialog.permitted(activity)) {
            showReady();
            return;
        }
        if (!free()) return;
        // install() returns error text or null; on null the system installer takes over.
        String error = AppUpdateDialog.install(activity, ready);
        if (error != null) status(error, true);
    }

    private void launch() {
        if (!free()) return;
        try {
            PackageManager pm = activity.getPackageManager();
            // The TV launcher intent is tried first, then the regular one; if neither exists, the
            // catch shows the manual hint.
            Intent intent = pm.getLeanbackLaunchIntentForPackage(TorrentUpdates.PACKAGE);
            if (intent == null) intent = pm.getLaunchIntentForPackage(TorrentUpdates.PACKAGE);
            if (intent == null) throw new ActivityNotFoundException();
            activity.startActivity(intent);
        } catch (RuntimeException error) {
            status(I18n.t("Не удалось запустить TorrServe. Откройте его из списка приложений."),
                    true);
        }
    }

    /** Called when the host is paused: running work is abandoned and a new check offered. */
    public void pause() {
        // An idle dialog keeps its offered step; only running work is interrupted.
        if (!busy) return;
        cancel();
        // After dismissal no dialog exists whose views could be updated.
        if (dialog == null) return;
        progress.setVisibility(View.GONE);
        status(I18n.t("Проверка или загрузка прервана. Можно повторить."), false);
        button(I18n.t("Повторить"), this::check, true);
    }

    /** Checks again after returning from the installer, Android settings or TorrServe. */
    public void resume() {
        // Skipped while a task runs, so returning mid-download does not restart it.
        if (dialog != null && dialog.isShowing() && !busy) check();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Raising generation makes every result the old task has posted or will post fail current();
     * cancel(true) interrupts the worker thread.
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
        closed = true;
        cancel();
        // Drops results already queued on main, including progress posts.
        main.removeCallbacksAndMessages(null);
        // The worker cannot take tasks after this, so a closed instance cannot be shown again.
        worker.shutdownNow();
        // Dismissal runs the listener, which calls cancel() once more; a second bump of generation
        // changes nothing.
        if (dialog != null) dialog.dismiss();
    }
}
