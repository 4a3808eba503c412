/*
 * Runs the dialog that pairs a phone with this TV. It asks the server to create a pairing, draws
 * the returned token as a QR image, polls the pairing status and lets the user approve a pending
 * phone. Network calls run one at a time on a background thread, and their results are posted back
 * to the main looper. Each callback checks a generation counter, so replies that belong to a
 * dismissed or replaced pairing are dropped. The host must call resume() before show() or
 * connected() will act, and pause() or close() tears the dialog down and asks the server to cancel
 * any open pairing.
 */
package ru.talralin.tvlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PhonePairingDialog implements AutoCloseable {

    /**
     * Supplies what show() and connected() read: whether the TV is set up, the server base
     * address, and the credential object that every request body starts from.
     */
    interface Host {
        boolean ready();
        String server();
        JSONObject credentials();
    }

    private final Activity activity;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Because there is a single worker thread, requests run in submission order, so the cancel
     * that create() queues for an old pairing goes out before the request for the new one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private AlertDialog dialog;
    private ImageView qr;
    private TextView message;
    private TextView countdown;
    private Button approve;
    private Button newCode;
    /**
     * This is a snapshot taken in show(), and body() copies it for each request.
     */
    private JSONObject credentials;
    private String server = "";
    /**
     * An empty string means there is no live pairing; it is set only on the main thread after a
     * create request succeeds.
     */
    private String pairId = "";
    /**
     * Holds an elapsedRealtime value in milliseconds and is used only to draw the countdown.
     */
    private long deadline;
    /**
     * create() and cancel() increment this; each background task captures its value, and current()
     * rejects the task's callbacks once it has changed.
     */
    private int generation;
    private boolean active;
    private boolean closed;
    /**
     * True while a create or approve request is in flight; it blocks repeated create/approve calls
     * and stops poll() from rescheduling itself.
     */
    private boolean loading;
    private boolean approved;

    PhonePairingDialog(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    void resume() {
        active = true;
    }

    /**
     * Clearing active first makes current() false, so callbacks still queued are dropped before
     * dismissal runs cancel().
     */
    void pause() {
        active = false;
        dismiss();
    }

    void show() {
        // A second call while the dialog is open does nothing.
        if (!active || closed || dialog != null) return;
        if (!host.ready()) {
            new AlertDialog.Builder(activity)
                .setMessage(I18n.t("Сначала подключите телевизор к компьютеру по коду с сайта."))
                .setPositiveButton(I18n.t("Закрыть"), null)
                .show();
            return;
        }
        // Pairing is offered only for one fixed server address; any other server gets an
        // explanatory alert and no dialog.
        if (!"https://remote-site.example/".equals(host.server())) {
            new AlertDialog.Builder(activity)
                .setMessage(I18n.t("Подключение телефона доступно для телевизора, привязанного к https://remote-site.example/."))
                .setPositiveButton(I18n.t("Закрыть"), null)
                .show();
            return;
        }
        // Server and credentials are frozen here, so later changes on the host do not affect this
        // pairing session.
        server = host.server();
        credentials = host.credentials();
        approved = false;
        pairId = "";

        LinearLayout content = new LinearLayout(activity);
        content.setPadding(dp(24), dp(14), dp(24), dp(16));
        content.setGravity(Gravity.CENTER_VERTICAL);
        qr = new ImageView(activity);
        qr.setBackgroundColor(Color.WHITE);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(qr, new LinearLayout.LayoutParams(dp(270), dp(270)));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 makes the text column take whatever width the QR square
        // leaves.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = dp(28);
        content.addView(text, textParams);

        text.addView(text("Телефон станет пультом для вашей библиотеки.", 22, 0xFFF0F6FF));
        TextView steps = text(
            "Откройте TVLinks Пульт на телефоне и отсканируйте этот QR-код. "
                + "Затем подтвердите телефон здесь, на телевизоре.",
            17, 0xFFB0C5DB);
        LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        spacing.topMargin = dp(14);
        text.addView(steps, spacing);
        countdown = text("", 14, 0xFF64D8FF);
        text.addView(countdown, spacing);
        message = text("Создаём QR-код…", 17, 0xFFF0F6FF);
        text.addView(message, spacing);
        approve = button("Подключить этот телефон");
        // The approve button stays hidden until poll() sees a "pending" status.
        approve.setVisibility(View.GONE);
        text.addView(approve, spacing);
        newCode = button("Новый QR-код");
        text.addView(newCode, spacing);

        approve.setOnClickListener(v -> approve());
        newCode.setOnClickListener(v -> create());

        dialog = new AlertDialog.Builder(activity)
            .setTitle(I18n.t("Подключить телефон"))
            .setView(content)
            .setNegativeButton(I18n.t("Закрыть"), null)
            .create();
        // Clearing the dialog first makes current() false for every outstanding callback, and
        // cancel() then withdraws the pairing on the server.
        dialog.setOnDismissListener(ignored -> {
            dialog = null;
            cancel();
        });
        dialog.show();
        // The width can only be set after show(), once the window exists; for example, a
        // 1920-px-wide screen gives 1689 px.
        dialog.getWindow().setLayout(
            (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88),
            ViewGroup.LayoutParams.WRAP_CONTENT);
        create();
    }

    private void create() {
        if (loading || dialog == null) return;
        // Bumping the generation drops in-flight poll replies for the previous code.
        int localGeneration = ++generation;
        loading = true;
        approved = false;
        // The old pairing is withdrawn before the new one is requested.
        cancelPair(pairId);
        pairId = "";
        qr.setImageDrawable(null);
        qr.setVisibility(View.VISIBLE);
        approve.setVisibility(View.GONE);
        approve.setEnabled(true);
        newCode.setEnabled(false);
        message.setText(I18n.t("Создаём QR-код…"));
        countdown.setText("");
        executor.submit(() -> {
            try {
                JSONObject response = ApiClient.post(
                    server, "screen/phone/create", body());
                String id = response.getString("pairId");
                // PhoneLink.create turns the server token into the text that is encoded; the
                // matrix is 640×640 modules-to-pixels and is scaled to the 270dp view.
                String code = PhoneLink.create(response.getString("token"));
                BitMatrix bits = new QRCodeWriter().encode(
                    code, BarcodeFormat.QR_CODE, 640, 640);
                // Pixels are row-major: for example, x=5, y=2 lands at 2*640+5 = 1285.
                int[] pixels = new int[640 * 640];
                for (int y = 0; y < 640; y++) {
                    for (int x = 0; x < 640; x++) {
                        pixels[y * 640 + x] = bits.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                Bitmap image = Bitmap.createBitmap(pixels, 640, 640,
                    Bitmap.Config.ARGB_8888);
                main.post(() -> {
                    // If the session moved on while this request ran, the pairing just created on
                    // the server would be left open, so it is cancelled here.
                    if (!current(localGeneration)) {
                        cancelPair(id);
                        return;
                    }
                    loading = false;
                    newCode.setEnabled(true);
                    pairId = id;
                    // The countdown runs for 120000 ms (two minutes) from the moment the image is
                    // shown, not from when the request was sent.
                    deadline = SystemClock.elapsedRealtime() + 120000L;
                    qr.setImageBitmap(image);
                    message.setText(I18n.t("Ожидаем сканирование телефоном…"));
                    poll(localGeneration);
                });
            } catch (Exception error) {
                // On failure the user can retry with the new-code button, but only if this request
                // still belongs to the current session.
                main.post(() -> {
                    if (current(localGeneration)) {
                        loading = false;
                        newCode.setEnabled(true);
                        message.setText(error(error));
                    }
                });
            }
        });
    }

    private void poll(int localGeneration) {
        // The loop stops when the session is stale, when there is no pairing, or once the phone is
        // approved.
        if (!current(localGeneration) || pairId.isEmpty() || approved) return;
        // Integer division floors the value and the result is clamped at 0; for example, 119400 ms
        // left shows 119. Polling continues at 0, because the server decides when the code
        // expires.
        long remaining = Math.max(
            0, (deadline - SystemClock.elapsedRealtime()) / 1000L);
        countdown.setText(I18n.t("QR-код действует ещё ") + remaining + I18n.t(" с"));
        // The id is captured so a reply can be matched to the pairing that was asked about, even
        // if create() has since replaced it.
        String id = pairId;
        executor.submit(() -> {
            try {
                JSONObject body = body().put("pairId", id);
                JSONObject response = ApiClient.post(
                    server, "screen/phone/status", body);
                main.post(() -> {
                    if (!current(localGeneration) || !id.equals(pairId)) return;
                    String status = response.optString("status");
                    // "pending" shows the phone's name and the approve button, "paired" ends the
                    // flow, and any other status just keeps polling.
                    if (status.equals("pending")) {
                        message.setText(I18n.t("Подключается телефон: ")
                            + response.optString("name"));
                        approve.setVisibility(View.VISIBLE);
                    } else if (status.equals("paired")) {
                        finish();
                        return;
                    }
                    // While an approve request is in flight the loop is not rescheduled; approve()
                    // either finishes or restarts polling itself.
                    if (!loading) {
                        main.postDelayed(() -> poll(localGeneration), 2000L);
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!current(localGeneration)) return;
                    message.setText(error(error));
                    // HTTP 410 (Gone) and 401 (Unauthorized) end polling for this code, and the
                    // user has to ask for a new QR code.
                    if (error instanceof ApiClient.ApiError
                        && (((ApiClient.ApiError) error).status == 410
                            || ((ApiClient.ApiError) error).status == 401)) {
                        approve.setVisibility(View.GONE);
                        countdown.setText(I18n.t("Откройте новый QR-код."));
                        return;
                    }
                    // Any other failure is retried after 3 s.
                    main.postDelayed(() -> poll(localGeneration), 3000L);
                });
            }
        });
    }

    private void approve() {
        if (loading || pairId.isEmpty() || dialog == null) return;
        loading = true;
        approve.setEnabled(false);
        newCode.setEnabled(false);
        // The current generation is reused rather than incremented, so the session's other
        // callbacks stay valid.
        int localGeneration = generation;
        String id = pairId;
        executor.submit(() -> {
            try {
                ApiClient.post(server, "screen/phone/approve",
                    body().put("pairId", id));
                main.post(() -> {
                    if (current(localGeneration)) {
                        finish();
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!current(localGeneration)) return;
                    loading = false;
                    approve.setEnabled(true);
                    newCode.setEnabled(true);
                    message.setText(error(error));
                    // Polling is restarted because it was not rescheduled while loading was true.
                    poll(localGeneration);
                });
            }
        });
    }

    /**
     * Setting approved makes any queued poll() return at once.
     */
    private void finish() {
        approved = true;
        loading = false;
        qr.setVisibility(View.GONE);
        approve.setVisibility(View.GONE);
        newCode.setEnabled(true);
        message.setText(I18n.t("Телефон подключён. Библиотека и пульт доступны в приложении."));
        countdown.setText(I18n.t("Повторно сканировать код при запуске не нужно."));
    }

    /**
     * Lists the phones already paired with this TV, independently of the pairing dialog, using the
     * host's current server and credentials rather than the snapshot; the list and a remove option
     * appear only while the activity is active.
     */
    void connected() {
        if (!active || closed || !host.ready()) return;
        String targetServer = host.server();
        JSONObject auth = host.credentials();
        int localGeneration = generation;
        executor.submit(() -> {
            try {
                JSONObject response = ApiClient.post(
                    targetServer, "screen/phone/list", auth);
                main.post(() -> {
                    // The result is dropped if the activity paused or closed, or if a pairing
                    // session started or ended while the request ran.
                    if (!active || closed || localGeneration != generation) {
                        return;
                    }
                    JSONArray phones = response.optJSONArray("phones");
                    AlertDialog.Builder list = new AlertDialog.Builder(activity);
                    if (phones == null || phones.length() == 0) {
                        list.setMessage(I18n.t("Подключённых телефонов пока нет."))
                            .setPositiveButton(I18n.t("Закрыть"), null);
                    } else {
                        String[] names = new String[phones.length()];
                        for (int i = 0; i < names.length; i++) {
                            names[i] = phones.optJSONObject(i).optString("name");
                        }
                        list.setTitle(I18n.t("Подключённые телефоны"))
                            .setItems(names, (selected, index) -> {
                            JSONObject mobile = phones.optJSONObject(index);
                            new AlertDialog.Builder(activity)
                                .setTitle(I18n.t("Отключить телефон?"))
                                .setMessage(mobile.optString("name") + "\n"
                                    + I18n.t("Библиотека и телевизоры сохранятся."))
                                .setNegativeButton(I18n.t("Отмена"), null)
                                .setPositiveButton(I18n.t("Отключить"),
                                    (confirmed, position) -> executor.submit(() -> {
                                        try {
                                            // A copy is made so that phoneId is not added to the
                                            // host's credential object.
                                            JSONObject body = new JSONObject(auth.toString())
                                                .put("phoneId", mobile.getString("id"));
                                            ApiClient.post(targetServer,
                                                "screen/phone/remove", body);
                                            main.post(() -> {
                                                if (active && !closed && localGeneration == generation) {
                                                    Toast.makeText(activity,
                                                        I18n.t("Доступ телефона отключён."),
                                                        Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        } catch (Exception error) {
                                            showError(error, localGeneration);
                                        }
                                    }))
                                .show();
                        }).setNegativeButton(I18n.t("Закрыть"), null);
                    }
                    list.show();
                });
            } catch (Exception error) {
                showError(error, localGeneration);
            }
        });
    }

    /**
     * Round-tripping through toString gives each request its own object, so put() calls never
     * change the stored snapshot.
     */
    private JSONObject body() throws JSONException {
        return new JSONObject(credentials.toString());
    }

    /**
     * Called from the worker thread; it moves to the main thread and shows nothing if the activity
     * or generation has changed.
     */
    private void showError(Exception error, int localGeneration) {
        main.post(() -> {
            if (active && !closed && localGeneration == generation) {
                new AlertDialog.Builder(activity).setMessage(error(error))
                    .setPositiveButton(I18n.t("Закрыть"), null).show();
            }
        });
    }

    private String error(Exception error) {
        // A 404 is shown as a request to update the site files, and an exception without a message
        // becomes a generic connection error.
        if (error instanceof ApiClient.ApiError && ((ApiClient.ApiError) error).status == 404) {
            return I18n.t("Обновите файлы сайта TVLinks для подключения телефона.");
        }
        return error.getMessage() == null
            ? I18n.t("Нет связи с сайтом. Повторите попытку.") : error.getMessage();
    }

    /**
     * Unlike the checks in connected(), this one also requires the dialog to be open.
     */
    private boolean current(int localGeneration) {
        return active && !closed && dialog != null && localGeneration == generation;
    }

    private void cancel() {
        generation++;
        // This removes every pending post on this handler, including scheduled polls and results
        // that worker threads have already posted.
        main.removeCallbacksAndMessages(null);
        loading = false;
        String id = pairId;
        // pairId is cleared before the request is sent, so a later cancel() finds nothing left to
        // cancel.
        pairId = "";
        cancelPair(id);
    }

    private void cancelPair(String id) {
        // After shutdown, submit() would throw RejectedExecutionException. close() calls cancel()
        // before shutdown, so the final cancel request is still queued.
        if (id == null || id.isEmpty() || credentials == null || executor.isShutdown()) {
            return;
        }
        try {
            JSONObject body = body().put("pairId", id);
            executor.submit(() -> {
                try {
                    ApiClient.post(server, "screen/phone/cancel", body);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * If a dialog is open, its dismiss listener performs cancel(); otherwise cancel() is called
     * directly.
     */
    void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        } else {
            cancel();
        }
    }

    @Override
    public void close() {
        // The order matters: setting closed first blocks new work, cancel() queues the cancel
        // request (the dialog's dismiss listener runs only later), and shutdown() lets queued
        // requests finish without accepting new ones.
        closed = true;
        dismiss();
        cancel();
        executor.shutdown();
    }

    /**
     * The value is rounded to the nearest pixel; for example, 270 at density 1.5 gives 405.5,
     * which becomes 405.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private TextView text(String value, int sp, int color) {
        TextView label = new TextView(activity);
        label.setText(I18n.t(value));
        label.setTextSize(sp);
        label.setTextColor(color);
        label.setLineSpacing(dp(3), 1f);
        return label;
    }

    private Button button(String title) {
        Button button = new Button(activity);
        button.setText(I18n.t(title));
        button.setAllCaps(false);
        button.setTextColor(0xFFEEF8FF);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF164267);
        background.setCornerRadius(dp(9));
        button.setBackground(background);
        button.setPadding(dp(18), dp(10), dp(18), dp(10));
        return button;
    }
}
