/*
 * Runs an Android TV screen that pairs with a remote web service, polls it for playback commands
 * and plays the requested media in an embedded Media3 ExoPlayer. Once the device is paired,
 * onStart schedules poll, which may first post a status report and then fetches commands; receive
 * sorts them by sequence number, acceptCommand keeps only new ones and execute dispatches play,
 * pause, resume, volume, seek and stop. A play goes through playKind, which sends torrents,
 * video-service links and web pages through asynchronous resolvers before startPlayer shows the
 * video layer. Shared preferences hold the credentials, the last command number and the last media
 * with its position, so a restarted activity picks up where it stopped. Two counters guard
 * asynchronous work: generation drops responses from a stopped session or an old pairing, and
 * playTicket drops results from an opening attempt that has been replaced.
 */
package ru.talralin.tvlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and written on the main thread: worker tasks capture local copies of the device
 * id, server address and request body, and apply their results inside runOnUiThread blocks, mostly
 * after re-checking generation or playTicket.
 */
public final class MainActivity extends Activity {
    /**
     * Palette used by the view builders below: BG for the window, inputs and text on filled
     * buttons, PANEL for cards and secondary buttons, BLUE as the accent, WHITE for main text and
     * MUTED for hints and secondary labels.
     */
    private static final int BG = Color.rgb(7, 18, 31), PANEL = Color.rgb(16, 35, 55), BLUE = Color.rgb(37, 199, 242), WHITE = Color.rgb(240, 246, 255), MUTED = Color.rgb(153, 175, 196);
    /**
     * generation is bumped by onStart, onStop and clearCredentials so captured tokens go stale;
     * playTicket is bumped by cancelOpening; since holds the last accepted command number; pending
     * means the server has not yet confirmed the pairing; resolving means a resume choice or a
     * source lookup is running; requestedAutoplay and requestedPosition carry the latest play,
     * pause and seek intent into an opening that finishes later; a lastReportAt of zero makes the
     * next poll post a report.
     */
    private SharedPreferences prefs; private final Handler handler = new Handler(Looper.getMainLooper()); private final ExecutorService network = Executors.newSingleThreadExecutor(), sourceNetwork = Executors.newSingleThreadExecutor(); private FrameLayout root, videoLayer; private LinearLayout home; private TvHomeView tvHome; private PlayerView playerView; private ExoPlayer player; private EditText serverInput, codeInput; private TextView stateText, errorText; private Button connectButton; private boolean active, polling, connecting, inPlayer, pending, resolving, requestedAutoplay = true; private long since, requestedPosition = 0, savedPosition, lastDuration, lastReportAt, playTicket = 0; private int retries, generation; private String server = "", deviceId = "", deviceKey = "", deviceName = I18n.t("Мой телевизор"), lastUrl = "", lastTitle = I18n.t("Видео"), playError = "", stage = "idle"; private AlertDialog torrentDialog, pageErrorDialog, sourceDialog, resumeDialog; private CoverLoader covers; private PhonePairingDialog phonePairing; private AppUpdateDialog updates;
    /**
     * Kept so cancelOpening can interrupt the running source or torrent task and close the page
     * finder and torrent client of the current attempt.
     */
    private Future<?> torrentFuture, sourceFuture; private WebVideoFinder webFinder; private TorrServerClient torrentClient; private TorrentSetupDialog torrentSetup;
    /**
     * Torrent resolution and the torrent server check run on their own single thread, so a slow
     * torrent server does not hold up the polls, reports and library requests queued on network.
     */
    private final ExecutorService torrentNetwork = Executors.newSingleThreadExecutor();
    /**
     * Last library snapshot received; libraryVersion -1 means nothing has been loaded yet, and
     * latestLibraryVersion is the version the last poll announced, compared in receive to decide
     * on a reload. pendingCompletion holds the end-of-playback report that report() keeps
     * re-sending until the server accepts it.
     */
    private List<TvLibrary.Item> libraryItems = new java.util.ArrayList<>(); private java.util.List<TvLibrary.Folder> libraryFolders = new java.util.ArrayList<>(); private String librarySort = "recent"; private java.util.Map<String,String> librarySorts = new java.util.HashMap<>(); private java.util.Map<String,java.util.List<String>> libraryOrders = new java.util.HashMap<>(); private long libraryVersion = -1, latestLibraryVersion = -1; private String libraryAccess = ""; private boolean libraryLoading = false, libraryStarting = false; private JSONObject pendingCompletion;
    /**
     * pollTask is one shared Runnable so schedule and onStop can remove the queued poll by
     * identity. metadataTitle is a title found by VkMetadata for the URL in metadataSource, and it
     * is reported only while that URL is still lastUrl.
     */
    private final Runnable pollTask = this::poll; private String metadataTitle = "", metadataSource = "";

    @Override
    protected void attachBaseContext(Context context) {
        // Wrapping the base context applies the language chosen through I18n before any resource
        // or string is resolved, which is why chooseLanguage ends with recreate().
        super.attachBaseContext(I18n.wrap(context));
    }

    @Override public void onCreate(Bundle state) {
        // Requests immersive full-screen mode so the status and navigation bars stay hidden on the
        // TV.
        super.onCreate(state); I18n.init(this); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        prefs = getSharedPreferences("tv_link_private", MODE_PRIVATE);
        // Restoring volumeSeq lets reports tell the server which volume command the saved level
        // came from.
        volumeSeq = prefs.getLong("remote_volume_seq", 0);
        deviceId = prefs.getString("device_id", ""); deviceKey = prefs.getString("device_key", "");
        // Protocol.preferredServer picks the server from the stored value and from whether the
        // device is paired; the choice is written back at once so later reads of "server" agree
        // with the field.
        server = Protocol.preferredServer(prefs.getString("server", null), !deviceId.isEmpty()); prefs.edit().putString("server", server).apply();
        deviceName = prefs.getString("name", I18n.t("Мой телевизор")); since = prefs.getLong("since", 0); lastUrl = prefs.getString("url", "");
        // A pairing still waiting for confirmation survives a restart: buildHome then shows the
        // device card instead of the library, and polling resumes in the confirm state.
        lastTitle = prefs.getString("title", I18n.t("Видео")); savedPosition = prefs.getLong("position", 0); lastDuration = prefs.getLong("duration", 0); pending = prefs.getBoolean("pending", false);
        covers = new CoverLoader();
        root = new FrameLayout(this); root.setBackgroundColor(BG); setContentView(root);
        // Host for the torrent setup dialog: the server address falls back to the local default
        // when none is saved, playbackBusy reports a video or an opening in progress, and ready
        // stores the default address only if the user never saved one.
        torrentSetup = new TorrentSetupDialog(this, new TorrentSetupDialog.Host() {
            public String server() {
                return prefs.getString("torrent_server", "http://127.0.0.1:8090/");
            }
            public String authorization() {
                return torrentAuthorization();
            }
            public boolean playbackBusy() {
                return inPlayer || resolving;
            }
            public void configure() {
                torrentSettings();
            }
            public void ready() {
                if (!prefs.contains("torrent_server")) {
                    prefs.edit().putString("torrent_server", "http://127.0.0.1:8090/").apply();
                }
            }
        });
        // The phone pairing dialog may act only once the device is paired and the server has
        // confirmed it, the same condition buildHome uses for the library screen.
        phonePairing = new PhonePairingDialog(this, new PhonePairingDialog.Host() {
            public JSONObject credentials() {
                return MainActivity.this.credentials();
            }
            public boolean ready() {
                return !deviceId.isEmpty() && !pending;
            }
            public String server() {
                return server;
            }
        });
        // The update dialog's callback opens the torrent setup dialog.
        updates = new AppUpdateDialog(this, () -> torrentSetup.show());
        buildHome();
    }

    @Override protected void onStart() {
        // Bumping generation makes any callback started before the last onStop ignore its result;
        // a paired device polls immediately.
        super.onStart(); active = true; generation++; if (phonePairing != null) phonePairing.resume(); if (updates != null) updates.resume(); if (torrentSetup != null) torrentSetup.resume(); if (!deviceId.isEmpty()) schedule(0);
        // Posted so it runs after the start work; the seen flag is written before the check, so
        // the torrent setup prompt is offered at most once, and only when no torrent server
        // address was saved and nothing is playing or opening.
        handler.post(() -> {
            if (active && !inPlayer && !resolving && !prefs.getBoolean("torrent_setup_seen", false)) {
                prefs.edit().putBoolean("torrent_setup_seen", true).apply();
                if (!prefs.contains("torrent_server")) torrentSetup.show();
            }
        });
    }

    @Override protected void onStop() {
        // Order matters here: the final report is built while the player still exists, because
        // report() reads its position, and it is marked paused; rememberPlayback then saves the
        // position before releasePlayer discards the player. Leaving also stops polling, cancels
        // any opening and puts the home screen back for the next start.
        active = false; generation++; if (phonePairing != null) phonePairing.pause(); if (updates != null) updates.pause(); if (torrentSetup != null) torrentSetup.pause(); handler.removeCallbacks(pollTask); polling = false; libraryLoading = false; libraryStarting = false; cancelOpening(); JSONObject leaving = report(); try { leaving.put("paused", true); } catch (JSONException ignored) {} rememberPlayback(); releasePlayer(); inPlayer = false; if (videoLayer != null) videoLayer.setVisibility(View.GONE); if (home != null) home.setVisibility(View.VISIBLE); String serverUrl = server;
        // Sent fire-and-forget to the address captured above; an unpaired or unconfirmed device
        // sends nothing, and failures are dropped.
        if (!deviceId.isEmpty() && !pending) network.submit(() -> {try {ApiClient.post(serverUrl, "screen/report", leaving);} catch (Exception ignored) {}});
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Removing every handler message also drops a queued poll; shutdownNow attempts to
        // interrupt whatever task each executor is still running.
        handler.removeCallbacksAndMessages(null); cancelOpening(); releasePlayer(); if(phonePairing!=null)phonePairing.close(); if(covers!=null)covers.close(); if(updates!=null)updates.close(); if(torrentSetup!=null)torrentSetup.close(); network.shutdownNow(); torrentNetwork.shutdownNow(); sourceNetwork.shutdownNow(); super.onDestroy();
    }

    /**
     * Converts density-independent pixels to pixels, rounding to nearest: 22 at density 1.5 gives
     * 33 + 0.5 = 33.5, truncated to 33.
     */
    private int dp(float value){return (int)(value*getResources().getDisplayMetrics().density+.5f);}
    /**
     * Size is in scaled pixels, the TextView default unit, with 3 dp of extra spacing between
     * lines.
     */
    private TextView text(String value,int size,int color){TextView label=new TextView(this);label.setText(value);label.setTextSize(size);label.setTextColor(color);label.setLineSpacing(dp(3),1);return label;}
    private LinearLayout column(){LinearLayout layout=new LinearLayout(this);layout.setOrientation(LinearLayout.VERTICAL);return layout;}
    /**
     * Spacer of the given height; a 1 px width is enough since the parent column only uses its
     * height.
     */
    private void gap(LinearLayout parent,int height){parent.addView(new View(this),new LinearLayout.LayoutParams(1,dp(height)));}
    /**
     * Rounded rectangle with 12 dp corners and a 2 dp border, shared by cards, buttons and inputs.
     */
    private GradientDrawable background(int color,int stroke){GradientDrawable drawable=new GradientDrawable();drawable.setColor(color);drawable.setCornerRadius(dp(12));drawable.setStroke(dp(2),stroke);return drawable;}
    /**
     * Focus marks the selection on a D-pad remote, so the focus listener repaints the button: a
     * focused one gets a dark blue fill, a white border, white text and a 2.5% zoom, and an
     * unfocused one returns to the accent look for primary or the panel look for secondary.
     */
    private Button button(String value,boolean primary){Button item=new Button(this);item.setText(value);item.setAllCaps(false);item.setTextSize(17);item.setTextColor(primary?BG:WHITE);item.setPadding(dp(22),dp(10),dp(22),dp(10));item.setMinHeight(dp(56));item.setBackground(background(primary?BLUE:PANEL,primary?BLUE:Color.rgb(43,63,88)));item.setOnFocusChangeListener((view,focused)->{
        item.setBackground(background(focused?Color.rgb(26,95,132):primary?BLUE:PANEL,focused?WHITE:primary?BLUE:Color.rgb(43,63,88)));
        item.setTextColor(focused||!primary?WHITE:BG)
        ;item.setScaleX(focused?1.025f:1);item.setScaleY(focused?1.025f:1);});return item;}
    /**
     * Numeric fields get the number keyboard, larger text and a 6-character limit for the pairing
     * code; text fields allow 512 characters and a URI keyboard. Select-all on focus makes typing
     * replace the old value.
     */
    private EditText input(String value,String hint,boolean numeric){EditText item=new EditText(this);item.setSingleLine(true);item.setTextColor(WHITE);item.setHintTextColor(MUTED);item.setTextSize(numeric?27:17);item.setText(value);item.setHint(hint);item.setSelectAllOnFocus(true);item.setPadding(dp(18),dp(12),dp(18),dp(12));item.setBackground(background(BG,Color.rgb(45,68,94)));item.setInputType(numeric?InputType.TYPE_CLASS_NUMBER:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);item.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numeric?6:512)});return item;}

    /**
     * Rebuilds the whole screen from current state, dropping the video layer and player view
     * references because removeAllViews detaches those views.
     */
    private void buildHome() {
        root.removeAllViews();
        videoLayer = null;
        playerView = null;
        tvHome = null;
        // A paired and confirmed device gets the library home; an unpaired or still unconfirmed
        // one gets the setup column below.
        if (!deviceId.isEmpty() && !pending) {
            tvHome = new TvHomeView(this, covers, new TvHomeView.Actions() {
                public void play(TvLibrary.Item item) {
                    playLibraryItem(item);
                }
                public void updates() {
                    updates.show();
                }
                public void settings() {
                    homeSettings();
                }
                public void phone() {
                    phonePairing.show();
                }
                public void folder(String identifier) {
                    prefs.edit().putString("library_folder_" + deviceId, identifier).apply();
                }
                public void filter(int value) {
                    prefs.edit().putInt("library_tab_" + deviceId, value).apply();
                }
                public void sort(String folderId, String value) {
                    saveLibrarySort(folderId, value);
                }
            });
            // Folder, tab and selected item are stored per device id, so another pairing starts
            // from its own defaults: the "all" folder, the first tab and no selection.
            tvHome.restore(prefs.getString("library_folder_" + deviceId, "all"), prefs.getInt("library_tab_" + deviceId, 0), prefs.getString("library_selected_" + deviceId, ""));
            home = tvHome; stateText = tvHome.status; errorText = tvHome.error;
            stateText.setText(deviceName + I18n.t(" · Подключаемся…")); errorText.setText(playError);
            root.addView(home, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The cached library is bound only after at least one load, so a first build waits for
            // loadLibrary instead of binding an empty list.
            if (libraryVersion >= 0) tvHome.bind(libraryItems, libraryFolders, librarySort, librarySorts, libraryOrders);
            tvHome.focusLibrary();
            // When not active, the load is left to the poll started in onStart, whose receive call
            // loads the library while its version is unknown.
            if (active) loadLibrary(false);
            return;
        }
        ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);home=column();home.setPadding(dp(48),dp(28),dp(48),dp(28));scroll.addView(home);root.addView(scroll,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout brand=new LinearLayout(this);brand.setGravity(Gravity.CENTER_VERTICAL);TextView logo=text("▷  TVLinks",25,WHITE);logo.setTypeface(null,Typeface.BOLD);brand.addView(logo,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        brand.addView(text("ANDROID TV  /  1.17.0",12,MUTED));home.addView(brand);gap(home,28);
        TextView heading=text(I18n.t(deviceId.isEmpty()?"Подключите телевизор":"Готов к просмотру"),34,WHITE);heading.setTypeface(null,Typeface.BOLD);home.addView(heading);gap(home,6);
        stateText=text(I18n.t(deviceId.isEmpty()?"Один раз свяжите приложение с сайтом":"Подключаемся к сайту…"),18,MUTED);home.addView(stateText);gap(home,22);
        LinearLayout card=column();card.setPadding(dp(26),dp(22),dp(26),dp(22));card.setBackground(background(PANEL,Color.rgb(38,56,80)));home.addView(card);
        // Without credentials the card asks for the server address and the six-digit code; a
        // paired but unconfirmed device takes the else branch and shows its name with the continue
        // and reconnect buttons.
        if(deviceId.isEmpty()){
            card.addView(text(I18n.t("Адрес сайта TVLinks"),14,MUTED));gap(card,7);serverInput=input(server,"https://remote-player.example/",false);card.addView(serverInput,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(58)));
            gap(card,16);card.addView(text(I18n.t("Код с компьютера"),14,MUTED));gap(card,7);codeInput=input("",I18n.t("Шесть цифр"),true);card.addView(codeInput,new LinearLayout.LayoutParams(dp(260),dp(60)));
            gap(card,18);connectButton=button(I18n.t("Подключить телевизор  →"),true);card.addView(connectButton,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));connectButton.setOnClickListener(view->connect());
            gap(home,18);home.addView(text(I18n.t("На компьютере откройте tvlinks.ru → «Подключить телевизор».\nВведите здесь код и подтвердите подключение на компьютере."),15,MUTED));connectButton.requestFocus();
        }else{
            TextView name=text(deviceName,24,WHITE);name.setTypeface(null,Typeface.BOLD);card.addView(name);gap(card,7);card.addView(text(server,14,MUTED));
            gap(card,17);card.addView(text(I18n.t("Вставьте ссылку на телефоне и нажмите «Плей».\nПриложение откроет полученную ссылку во встроенном плеере."),18,WHITE));
            // Continue is enabled only when Protocol.media accepts the last URL and is dimmed
            // otherwise; focus lands on continue when usable, else on reconnect. Continue goes
            // through play, which may ask whether to resume.
            gap(card,20);LinearLayout actions=new LinearLayout(this);actions.setOrientation(LinearLayout.HORIZONTAL);Button continueButton=button(I18n.t("Продолжить последнее"),true);continueButton.setEnabled(Protocol.media(lastUrl));continueButton.setAlpha(continueButton.isEnabled()?1:.45f);actions.addView(continueButton);continueButton.setOnClickListener(view->play(lastUrl,lastTitle,savedPosition,true));
            Button change=button(I18n.t("Переподключить"),false);LinearLayout.LayoutParams changeParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);changeParams.leftMargin=dp(16);actions.addView(change,changeParams);change.setOnClickListener(view->new AlertDialog.Builder(this).setTitle(I18n.t("Переподключить телевизор?")).setMessage(I18n.t("Привязка в приложении будет сброшена. Для нового подключения понадобится код с сайта.")).setNegativeButton(I18n.t("Отмена"),null).setPositiveButton(I18n.t("Переподключить"),(dialog,which)->clearCredentials()).show());card.addView(actions);(continueButton.isEnabled()?continueButton:change).requestFocus();
        }
        // Moving off a legacy server stores the default address and clears the credentials, which
        // rebuilds the screen with the pairing inputs for a new code.
        if(!deviceId.isEmpty()&&Protocol.legacyServer(server)){Button move=button(I18n.t("Перейти на tvlinks.ru"),false);gap(home,14);home.addView(move,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));move.setOnClickListener(view->new AlertDialog.Builder(this).setTitle(I18n.t("Подключить tvlinks.ru?")).setMessage(I18n.t("Понадобится новый код с сайта tvlinks.ru. Текущая привязка в приложении будет сброшена после подтверждения.")).setNegativeButton(I18n.t("Отмена"),null).setPositiveButton(I18n.t("Перейти"),(dialog,which)->{server="https://remote-player.example/";prefs.edit().putString("server",server).apply();clearCredentials();}).show());}
        Button appUpdates=button(I18n.t("Проверить обновления"),false);gap(home,14);home.addView(appUpdates,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));appUpdates.setOnClickListener(view->updates.show());
        Button torrents=button(I18n.t("Настроить торренты"),false);gap(home,14);home.addView(torrents,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));torrents.setOnClickListener(view->torrentSetup.show());
        Button language=button("Язык / Language",false);gap(home,14);home.addView(language);language.setOnClickListener(view->chooseLanguage());
        Button notices=button(I18n.t("О приложении"),false);gap(home,14);home.addView(notices,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));notices.setOnClickListener(view->showNotices());
        errorText=text(playError,15,Color.rgb(255,190,126));gap(home,16);home.addView(errorText);
        gap(home,20);home.addView(text(I18n.t("Видео идёт напрямую с источника  •  Назад — вернуться к этому экрану"),12,MUTED));
    }

    /**
     * values and labels share indexes; an unknown current choice gives index -1, which leaves no
     * item checked. Saving recreates the activity so attachBaseContext applies the new language.
     */
    private void chooseLanguage() {
        String[] values = {"auto", "ru", "en"};
        String[] labels = {I18n.language().equals("ru")?"Как на устройстве":"Device language", "Русский", "English"};
        int selected = java.util.Arrays.asList(values).indexOf(I18n.choice(this));
        new AlertDialog.Builder(this).setTitle("Язык / Language")
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {dialog.dismiss(); I18n.save(this, values[which]); recreate();})
                .setNegativeButton(I18n.t("Отмена"), null).show();
    }

    /**
     * Settings dialog for the library screen; each button first dismisses it and then opens its
     * own screen.
     */
    private void homeSettings() {
        LinearLayout layout=column();layout.setPadding(dp(24),dp(12),dp(24),dp(20));
        Button language=button("Язык / Language",false);layout.addView(language);gap(layout,12);
        layout.addView(text(deviceName,22,WHITE));gap(layout,5);layout.addView(text(server,14,MUTED));gap(layout,20);
        // The access code comes from the last library response and can be selected; before the
        // first load a smaller placeholder text takes its place.
        layout.addView(text(I18n.t("Код библиотеки"),18,WHITE));gap(layout,8);TextView access=text(libraryAccess.isEmpty()?I18n.t("Код ещё загружается. Закройте настройки и попробуйте снова."):libraryAccess,libraryAccess.isEmpty()?15:24,BLUE);access.setTextIsSelectable(true);layout.addView(access);gap(layout,8);layout.addView(text(I18n.t("На сайте нажмите «Мой код» и введите этот код в другом браузере. Откроются те же видео и телевизоры. Храните код в секрете: он даёт доступ к библиотеке и управлению ТВ."),15,MUTED));gap(layout,16);
        Button phone=button(I18n.t("Подключить телефон"),false);layout.addView(phone);gap(layout,9);Button phones=button(I18n.t("Подключённые телефоны"),false);layout.addView(phones);gap(layout,9);Button refreshUpdates=button(I18n.t("Проверить обновления"),false);layout.addView(refreshUpdates);
        Button refresh=button(I18n.t("Обновить библиотеку"),false);gap(layout,9);layout.addView(refresh);gap(layout,9);Button setupTorrents=button(I18n.t("Торренты · установка и обновления"),false);layout.addView(setupTorrents);
        Button notices=button(I18n.t("О приложении"),false);gap(layout,9);layout.addView(notices);
        Button reconnect=button(I18n.t("Подключить другой профиль"),false);gap(layout,9);layout.addView(reconnect);
        ScrollView scroll=new ScrollView(this);scroll.addView(layout);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle(I18n.t("Настройки TVLinks")).setView(scroll).setPositiveButton(I18n.t("Закрыть"),null).create();
        phone.setOnClickListener(view->{dialog.dismiss();phonePairing.show();});phones.setOnClickListener(view->{dialog.dismiss();phonePairing.connected();});language.setOnClickListener(view->{dialog.dismiss();chooseLanguage();});refreshUpdates.setOnClickListener(view->{dialog.dismiss();updates.show();});refresh.setOnClickListener(view->{dialog.dismiss();loadLibrary(true);});setupTorrents.setOnClickListener(view->{dialog.dismiss();torrentSetup.show();});notices.setOnClickListener(view->{dialog.dismiss();showNotices();});
        // Confirming dismisses both dialogs and clears the credentials, which returns the screen
        // to pairing.
        reconnect.setOnClickListener(view->new AlertDialog.Builder(this).setTitle(I18n.t("Сменить библиотеку?")).setMessage(I18n.t("На телевизоре нужно будет ввести новый код подключения с сайта. Текущая библиотека останется на сервере. Сохраните её постоянный код перед сменой профиля.")).setNegativeButton(I18n.t("Отмена"),null).setPositiveButton(I18n.t("Продолжить"),(confirmDialog,which)->{dialog.dismiss();clearCredentials();}).show());
        // Same legacy-server move as on the setup screen, offered from settings.
        if(Protocol.legacyServer(server)){Button move=button(I18n.t("Перейти на tvlinks.ru"),false);gap(layout,9);layout.addView(move);move.setOnClickListener(view->new AlertDialog.Builder(this).setTitle(I18n.t("Подключить tvlinks.ru?")).setMessage(I18n.t("Понадобится новый код с сайта tvlinks.ru. Сохраните код старой библиотеки перед переходом.")).setNegativeButton(I18n.t("Отмена"),null).setPositiveButton(I18n.t("Перейти"),(confirmDialog,which)->{dialog.dismiss();server="https://remote-player.example/";prefs.edit().putString("server",server).apply();clearCredentials();}).show());}
        dialog.show();
    }

    /**
     * Only one library request runs at a time. force sends version -1 to get a full list;
     * otherwise the current version is sent and the server may answer notModified, in which case
     * the items are kept but folders, sorts and orders are still replaced. When a response is
     * dropped because the session changed, libraryLoading stays set, and onStop or
     * clearCredentials resets it.
     */
    private void loadLibrary(boolean force) {
        if (!active || deviceId.isEmpty() || pending || libraryLoading) return;
        libraryLoading = true; if (tvHome != null) tvHome.loading();
        // The session token and device id are copied now; the callback compares them so a response
        // arriving after a stop or a re-pairing is discarded.
        int token = generation; String id = deviceId, serverAddress = server; JSONObject body = credentials(); try { body.put("version", force ? -1 : libraryVersion); } catch (JSONException ignored) {}
        // On failure the cached library is bound again; a 404 from the server is explained as site
        // files too old for the TV library, and other errors go through message().
        network.submit(() -> {
            try {
                // A notModified response leaves loaded null, which keeps the existing item list.
                JSONObject response = ApiClient.post(serverAddress, "screen/library", body); java.util.List<TvLibrary.Item> loaded = response.optBoolean("notModified") ? null : TvLibrary.parse(response.optJSONArray("items"));
                // A missing version reads as 0 and a missing access code keeps the old one. The
                // error text is cleared only when no playback error is waiting to be shown.
                runOnUiThread(() -> { if (!active || token != generation || !id.equals(deviceId)) return; libraryLoading = false; libraryAccess = response.optString("accessCode", libraryAccess); libraryVersion = response.optLong("version", 0); if (loaded != null) libraryItems = loaded; libraryFolders = TvLibrary.folders(response.optJSONArray("folders")); librarySort = response.optString("sort", "recent"); librarySorts = TvLibrary.sorts(response.optJSONObject("sorts"), librarySort); libraryOrders = TvLibrary.orders(response.optJSONObject("orders")); if (tvHome != null) { tvHome.bind(libraryItems, libraryFolders, librarySort, librarySorts, libraryOrders); if (playError.isEmpty()) errorText.setText(""); } });
            } catch (Exception error) { runOnUiThread(() -> { if (!active || token != generation || !id.equals(deviceId)) return; libraryLoading = false; if (tvHome != null) { tvHome.bind(libraryItems, libraryFolders, librarySort, librarySorts, libraryOrders); errorText.setText(error instanceof ApiClient.ApiError && ((ApiClient.ApiError) error).status == 404 ? I18n.t("Для библиотеки на ТВ обновите файлы сайта до TVLinks 1.7.") : message(error)); } }); }
        });
    }

    /**
     * Saves a folder's sort on the server and then reloads the full library either way, so the
     * screen shows the order the server keeps; on failure the error is shown first.
     */
    private void saveLibrarySort(String folderId, String value) {
        if (!active || deviceId.isEmpty() || pending) return;
        int token = generation; String id = deviceId, serverAddress = server; JSONObject body = credentials(); try { body.put("sort", value).put("folderId", folderId); } catch (JSONException ignored) {}
        network.submit(() -> { try { ApiClient.post(serverAddress, "screen/library/preferences", body); runOnUiThread(() -> { if (active && token == generation && id.equals(deviceId)) loadLibrary(true); }); } catch (Exception error) { runOnUiThread(() -> { if (active && token == generation) { errorText.setText(message(error)); loadLibrary(true); } }); } });
    }

    /**
     * The selected item is saved even if no play follows. When PlaybackState.ask wants a choice,
     * libraryStarting and resolving stay set while the dialog is open, which blocks other library
     * plays and stops receive from reloading the library underneath it.
     */
    private void playLibraryItem(TvLibrary.Item item) {
        if (!active || libraryStarting || deviceId.isEmpty() || pending) return;
        prefs.edit().putString("library_selected_" + deviceId, item.id).apply();
        if (PlaybackState.ask(item.position, item.live)) {
            libraryStarting = true; stage = "choosing_resume"; resolving = true;
            showPlaybackChoice(item.title, item.position, item.duration, item.completed, item.live, () -> sendLibraryPlay(item, "start"), () -> sendLibraryPlay(item, "resume"));
        } else {
            sendLibraryPlay(item, "start");
        }
    }

    /**
     * The server answers with the play command it queued for the item; if that command is newer
     * than since it is applied at once instead of waiting for the next poll, and a poll is
     * scheduled immediately either way.
     */
    private void sendLibraryPlay(TvLibrary.Item item, String startMode) {
        if (!active || deviceId.isEmpty() || pending) return;
        libraryStarting = true; errorText.setText(""); stateText.setText(I18n.t("Открываем видео…"));
        int token = generation; String id = deviceId, serverAddress = server; JSONObject body = credentials(); try { body.put("itemId", item.id).put("startMode", startMode); } catch (JSONException ignored) {}
        network.submit(() -> {
            try {
                // A response without a command counts as a failure and goes through the catch
                // branch.
                JSONObject command = ApiClient.post(serverAddress, "screen/play", body).optJSONObject("command"); if (command == null) throw new Exception("Missing command");
                // lastDuration is seeded from the library item before acceptCommand, so replaying
                // the same URL has a duration to report before the player learns one.
                runOnUiThread(() -> { if (!active || token != generation || !id.equals(deviceId)) return; libraryStarting = false; if (Protocol.newCommand(command.optLong("seq"), since)) { lastDuration = Protocol.positionMs(item.duration); acceptCommand(command); } schedule(0); });
            } catch (Exception error) { runOnUiThread(() -> { if (!active || token != generation || !id.equals(deviceId)) return; libraryStarting = false; stateText.setText(deviceName + I18n.t(" · В сети")); errorText.setText(message(error)); loadLibrary(true); }); }
        });
    }

    /**
     * Builds the resume-or-restart dialog. For a finished video, restart is the primary button and
     * resume is offered only when PlaybackState.resume gives a point above zero; otherwise resume
     * is primary and restart is neutral. Generation and playTicket are captured so a press after a
     * stop or a newer opening does nothing.
     */
    private void showPlaybackChoice(String title,double position,double duration,boolean completed,boolean live,Runnable start,Runnable resume){
        int token=generation; long ticket=playTicket; boolean finished=PlaybackState.finished(position,duration,completed,live); double at=PlaybackState.resume(position,duration,completed,live);
        AlertDialog.Builder builder=new AlertDialog.Builder(this).setTitle(I18n.t(finished?"Видео уже просмотрено":"Продолжить просмотр?"))
                .setMessage(title+"\n\n"+(finished?I18n.t(at>0?"Можно начать заново или вернуться к последним фрагментам.":"Начните с начала, чтобы посмотреть видео ещё раз."):I18n.t("Сохранена позиция ")+TvLibrary.time(position)+"."));
        if(finished){builder.setPositiveButton(I18n.t("С начала"),(dialog,which)->finishPlaybackChoice(start,token,ticket));if(at>0)builder.setNeutralButton(I18n.t("Продолжить с ")+TvLibrary.time(at),(dialog,which)->finishPlaybackChoice(resume,token,ticket));}
        else builder.setPositiveButton(I18n.t("Продолжить с ")+TvLibrary.time(at),(dialog,which)->finishPlaybackChoice(resume,token,ticket)).setNeutralButton(I18n.t("С начала"),(dialog,which)->finishPlaybackChoice(start,token,ticket));
        // The cancel button and a back-press cancel both go through cancelPlaybackChoice; focus
        // goes to the primary button so OK on the remote takes the default.
        resumeDialog=builder.setNegativeButton(I18n.t("Отмена"),(dialog,which)->cancelPlaybackChoice()).setOnCancelListener(dialog->cancelPlaybackChoice()).create();resumeDialog.show();resumeDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
    }
    // Runs the chosen action only if the dialog still belongs to the current session and playback attempt.
    private void finishPlaybackChoice(Runnable action,int token,long ticket){if(!active||token!=generation||ticket!=playTicket||resumeDialog==null)return;AlertDialog dialog=resumeDialog;resumeDialog=null;dialog.dismiss();libraryStarting=false;resolving=false;stage="idle";action.run();}
    /**
     * The null check makes the call a no-op once another path has already taken and dismissed the
     * dialog. Zeroing lastReportAt makes the next poll report the idle stage.
     */
    private void cancelPlaybackChoice(){if(resumeDialog==null)return;AlertDialog dialog=resumeDialog;resumeDialog=null;dialog.dismiss();libraryStarting=false;resolving=false;stage="idle";lastReportAt=0;if(home!=null)home.setVisibility(View.VISIBLE);}
    /**
     * A startMode of "ask", or no startMode with a saved position PlaybackState.ask wants to
     * offer, makes the TV ask. Before the dialog the current playback is stopped and the new
     * media, position and duration are stored, so reports, the continue button and both dialog
     * actions refer to it. Otherwise "start" plays from zero and any other mode resumes at
     * PlaybackState.resume's point, converted by Protocol.positionMs.
     */
    private void handlePlayCommand(JSONObject command){String url=command.optString("url"),title=command.optString("title",I18n.t("Видео")),kind=command.optString("kind",MediaHttp.kind(url));String startMode=command.optString("startMode","");double position=command.optDouble("position",0),duration=command.optDouble("duration",0);boolean completed=command.optBoolean("completed"),live=command.optBoolean("live");if("ask".equals(startMode)||(startMode.isEmpty()&&PlaybackState.ask(position,live))){cancelOpening();rememberPlayback();releasePlayer();lastUrl=url;lastTitle=title;savedPosition=Protocol.positionMs(position);lastDuration=Protocol.positionMs(duration);prefs.edit().putString("url",url).putString("title",title).putString("kind",kind).putLong("position",savedPosition).putLong("duration",lastDuration).putBoolean("live",live).apply();if(home!=null)home.setVisibility(View.VISIBLE);stage="choosing_resume";resolving=true;showPlaybackChoice(title,position,duration,completed,live,()->playKind(url,title,0,true,kind),()->playKind(url,title,Protocol.positionMs(PlaybackState.resume(position,duration,completed,live)),true,kind));return;}
        // The command's duration is applied after playKind because playKind resets lastDuration
        // for a new URL and fills it from the library; a duration in the command then takes
        // precedence.
        playKind(url,title,"start".equals(startMode)?0:Protocol.positionMs(PlaybackState.resume(position,duration,completed,live)),true,kind);if(command.has("duration")){lastDuration=Protocol.positionMs(duration);prefs.edit().putLong("duration",lastDuration).apply();}prefs.edit().putBoolean("live",live).apply();}
    /**
     * Commands Protocol.newCommand rejects are dropped; since is advanced and saved before
     * execute, so the command is not run again after a restart.
     */
    private void acceptCommand(JSONObject command){long seq=command.optLong("seq");if(!Protocol.newCommand(seq,since))return;since=seq;prefs.edit().putLong("since",since).apply();execute(command);}

    /**
     * Reads the notices asset fully into memory and shows it in a scrolling dialog; if the asset
     * cannot be read, a short fixed notice is shown instead.
     */
    private void showNotices(){
        try(java.io.InputStream input=getAssets().open("THIRD_PARTY_NOTICES.txt")){
            java.io.ByteArrayOutputStream output=new java.io.ByteArrayOutputStream();
            byte[] buffer=new byte[4096];
            int count;
            while((count=input.read(buffer))>0)output.write(buffer,0,count);
            ScrollView scroll=new ScrollView(this);
            TextView content=text(output.toString("UTF-8"),12,WHITE);
            content.setPadding(dp(22),dp(16),dp(22),dp(16));
            scroll.addView(content);
            new AlertDialog.Builder(this).setTitle("TVLinks 1.17.0 · "+I18n.t("О приложении")).setView(scroll).setPositiveButton(I18n.t("Закрыть"),null).show();
        }catch(Exception ignored){new AlertDialog.Builder(this).setMessage("TVLinks 1.12 · AndroidX Media3 · Apache License 2.0").setPositiveButton(I18n.t("Закрыть"),null).show();}
    }

    /**
     * connecting blocks a second press while a pairing request runs. Protocol.server and
     * Protocol.code validate the inputs, and their exception message is shown as is.
     */
    private void connect(){
        if(connecting)return;final String address;final String code;
        try{address=Protocol.server(serverInput.getText().toString());code=Protocol.code(codeInput.getText().toString());}catch(IllegalArgumentException error){errorText.setText(error.getMessage());return;}
        connecting=true;connectButton.setEnabled(false);stateText.setText(I18n.t("Проверяем сайт и код…"));errorText.setText("");
        // The worker checks that the site reports protocol 1, joins with the code and saves the
        // new credentials with pending set, since reset to 0 and the old media removed before the
        // UI adopts them. When the activity has stopped meanwhile, only the fields are updated and
        // polling begins at the next onStart.
        network.submit(()->{try{JSONObject info=ApiClient.post(address,"info",new JSONObject());if(info.optInt("protocol")!=1)throw new Exception("protocol");JSONObject result=ApiClient.post(address,"pair/join",new JSONObject().put("code",code));String id=result.getString("deviceId"),key=result.getString("deviceKey");prefs.edit().putString("server",address).putString("device_id",id).putString("device_key",key).putLong("since",0).remove("url").remove("position").remove("duration").putBoolean("pending",true).apply();runOnUiThread(()->{server=address;deviceId=id;deviceKey=key;since=0;lastUrl="";savedPosition=0;lastDuration=0;pending=true;connecting=false;if(active){buildHome();stateText.setText(I18n.t("Подтвердите подключение на телефоне"));schedule(0);}});}catch(Exception error){runOnUiThread(()->{connecting=false;if(active){connectButton.setEnabled(true);stateText.setText(I18n.t("Не удалось подключиться"));errorText.setText(message(error));}});}});
    }

    /**
     * Returns a new object on each call, so callers can add request fields without touching
     * another request's body.
     */
    private JSONObject credentials(){JSONObject body=new JSONObject();try{body.put("deviceId",deviceId).put("deviceKey",deviceKey);}catch(JSONException ignored){}return body;}
    /**
     * While a completion report for the current command is pending, a copy of it is sent instead
     * of live state, so the server keeps seeing the ended video; copying through toString keeps
     * volumeReport from adding fields to the stored object. Otherwise positions go out in seconds
     * (92500 ms becomes 92.5), duration falls back to lastDuration when the player has none, and
     * both are left out while the resume dialog is open.
     */
    private JSONObject report(){JSONObject completion=pendingCompletion;if(completion!=null&&completion.optLong("commandSeq")==since){try{return volumeReport(new JSONObject(pendingCompletion.toString()));}catch(JSONException ignored){}}JSONObject body=credentials();try{body.put("commandSeq",since).put("paused",player==null||!player.isPlaying()).put("error",playError).put("stage",stage);if(!stage.equals("choosing_resume")){long position=player!=null?Math.max(0,player.getCurrentPosition()):savedPosition;long duration=player!=null&&player.getDuration()>0?player.getDuration():lastDuration;body.put("position",position/1000.0).put("duration",duration>0?duration/1000.0:0.0);if(player!=null)body.put("ended",player.getPlaybackState()==Player.STATE_ENDED).put("live",player.isCurrentMediaItemLive());}}catch(JSONException ignored){}return volumeReport(body);}
    /**
     * Metadata is attached only while it still belongs to lastUrl; the reported volume is the
     * saved percent, default 100, clamped by VolumeLevel, with the number of the command that set
     * it.
     */
    private JSONObject volumeReport(JSONObject body){try{if(!metadataTitle.isEmpty()&&metadataSource.equals(lastUrl))body.put("metadataSource",metadataSource).put("metadataTitle",metadataTitle);body.put("volume",VolumeLevel.clamp(prefs.getInt("remote_volume_percent",100))).put("volumeSeq",volumeSeq);}catch(JSONException ignored){}return body;}
    /**
     * Removing the queued poll first keeps at most one pending poll; nothing is queued when
     * stopped or unpaired.
     */
    private void schedule(long delay){handler.removeCallbacks(pollTask);if(active&&!deviceId.isEmpty())handler.postDelayed(pollTask,delay);}

    /**
     * polling blocks overlapping rounds. A report is posted at most every 9000 ms unless something
     * zeroed lastReportAt, and never while the pairing is unconfirmed. The request carries the
     * last command number held and the list of capabilities the TV supports.
     */
    private void poll(){
        if(!active||polling||deviceId.isEmpty())return;polling=true;final int token=generation;final String id=deviceId,address=server;final JSONObject credentials=credentials(),status=report();final boolean shouldReport=!pending&&System.currentTimeMillis()-lastReportAt>=9000;try{credentials.put("since",since).put("capabilities",new JSONArray().put("torrent-v1").put("web-v1").put("resolve-v1").put("resume-choice-v1").put("volume-v1"));}catch(JSONException ignored){}
        // The report goes before the poll on the same worker, and volumeClock is read just before
        // the poll request so receive can pair it with the server time. After a successful report
        // of an ended video, the matching pendingCompletion is cleared. The next poll follows
        // pollAfterMs clamped to 800..3000 ms (500 becomes 800, 10000 becomes 3000). A 401 removes
        // the pairing; other failures retry after retries × 3000 ms with retries capped at 5, so
        // 3000, 6000 and so on up to 15000 ms.
        network.submit(()->{try{if(shouldReport)ApiClient.post(address,"screen/report",status);long volumeClock=SystemClock.elapsedRealtime();JSONObject response=ApiClient.post(address,"screen/poll",credentials);runOnUiThread(()->{if(!active||token!=generation||!id.equals(deviceId))return;polling=false;retries=0;if(shouldReport){lastReportAt=System.currentTimeMillis();if(pendingCompletion!=null&&status.optBoolean("ended")&&pendingCompletion.optLong("commandSeq")==status.optLong("commandSeq"))pendingCompletion=null;}receive(response,volumeClock);schedule(Math.max(800,Math.min(3000,response.optLong("pollAfterMs",3000))));});}catch(Exception error){runOnUiThread(()->{if(!active||token!=generation||!id.equals(deviceId))return;polling=false;if(error instanceof ApiClient.ApiError&&((ApiClient.ApiError)error).status==401){clearCredentials();errorText.setText(I18n.t("Привязка удалена. Подключите телевизор заново."));return;}retries=Math.min(5,retries+1);stateText.setText(I18n.t("Связь с сайтом прервана. Повторяем…"));errorText.setText(message(error));schedule(Math.min(15000,retries*3000));});}});
    }

    /**
     * Server clock from the last poll, the elapsed-realtime reading taken when that poll was sent,
     * and the command number of the last applied volume change.
     */
    private long volumeServerTime,volumeRequestElapsed,volumeSeq;
    /**
     * A pending device only shows the confirmation prompt. The first poll after confirmation
     * rebuilds the screen into the library view. Commands are sorted by seq before acceptCommand,
     * because each accepted one raises since and an earlier one handled later would be rejected:
     * an array holding seq 9 then 8 runs 8, then 9. When idle with no saved media, the device's
     * current URL from the server is adopted so continue has something to play.
     */
    private void receive(JSONObject response,long volumeClock){volumeServerTime=response.optLong("serverTime",System.currentTimeMillis());volumeRequestElapsed=volumeClock;boolean wasPending=pending;pending=response.optBoolean("pending",false);prefs.edit().putBoolean("pending",pending).apply();latestLibraryVersion=response.optLong("libraryVersion",0);if(pending){stateText.setText(I18n.t("Подтвердите подключение на телефоне"));return;}JSONObject device=response.optJSONObject("device");if(device!=null){deviceName=device.optString("name",deviceName);prefs.edit().putString("name",deviceName).apply();}if(wasPending)buildHome();stateText.setText(deviceName+I18n.t(" · В сети"));if(playError.isEmpty())errorText.setText("");JSONArray array=response.optJSONArray("commands");java.util.ArrayList<JSONObject> ordered=new java.util.ArrayList<>();if(array!=null)for(int index=0;index<array.length();index++){JSONObject item=array.optJSONObject(index);if(item!=null)ordered.add(item);}java.util.Collections.sort(ordered,(first,second)->Long.compare(first.optLong("seq"),second.optLong("seq")));for(JSONObject command:ordered)acceptCommand(command);if(!inPlayer&&device!=null&&Protocol.media(device.optString("url"))&&lastUrl.isEmpty()){prefs.edit().putString("kind",device.optString("kind",MediaHttp.kind(device.optString("url")))).apply();lastUrl=device.optString("url");lastTitle=device.optString("title",I18n.t("Видео"));savedPosition=Protocol.positionMs(device.optDouble("position",0));lastDuration=Protocol.positionMs(device.optDouble("duration",0));prefs.edit().putString("url",lastUrl).putString("title",lastTitle).putLong("position",savedPosition).putLong("duration",lastDuration).apply();buildHome();stateText.setText(deviceName + I18n.t(" · В сети"));}
        // The library is reloaded when never loaded or when the poll announces another version,
        // but not during playback or an opening.
        if (!inPlayer && !resolving && (libraryVersion < 0 || latestLibraryVersion != libraryVersion)) loadLibrary(false);}

    /**
     * A completion report left from an older command survives a volume command, which re-tags it
     * with the current number, and is dropped by any other command. pause and resume also set
     * requestedAutoplay so an opening still in progress starts in that state; resume with no
     * player or after the end reopens lastUrl from savedPosition when nothing is opening. Volume
     * applies only when the level parses and VolumeLevel.fresh accepts its expiry against the
     * estimated server time. Every command zeroes lastReportAt so the next poll reports the new
     * state.
     */
    private void execute(JSONObject command){String action=command.optString("action");if(pendingCompletion!=null&&pendingCompletion.optLong("commandSeq")!=since){if(action.equals("volume")){try{pendingCompletion.put("commandSeq",since);}catch(JSONException ignored){}}else pendingCompletion=null;}switch(action){case"play":handlePlayCommand(command);break;case"pause":requestedAutoplay=false;if(player!=null)player.pause();break;case"resume":requestedAutoplay=true;if(player!=null&&player.getPlaybackState()!=Player.STATE_ENDED)player.play();else if(!resolving&&Protocol.media(lastUrl)){if(player!=null)rememberPlayback();play(lastUrl,lastTitle,savedPosition,true);}break;case"volume":int volumePercent=VolumeLevel.parse(command.opt("level"));if(volumePercent>=0&&VolumeLevel.fresh(command.optLong("expires"),VolumeLevel.serverNow(volumeServerTime,volumeRequestElapsed,SystemClock.elapsedRealtime()))){prefs.edit().putInt("remote_volume_percent",volumePercent).putLong("remote_volume_seq",since).apply();volumeSeq=since;if(player!=null)player.setVolume(VolumeLevel.gain(volumePercent));}break;case"seek":if(resolving)requestedPosition=Protocol.positionMs(command.optDouble("position",0));if(player!=null&&player.isCurrentMediaItemSeekable())player.seekTo(Protocol.positionMs(command.optDouble("position",0)));break;case"stop":cancelOpening();rememberPlayback();releasePlayer();lastUrl="";savedPosition=0;lastDuration=0;playError="";prefs.edit().remove("url").remove("position").remove("duration").apply();inPlayer=false;buildHome();break;}lastReportAt=0;}

    /**
     * Plays a URL from the continue button or a resume command. The stored kind is reused only for
     * the same URL, and a matching library item overrides the stored live flag. When
     * PlaybackState.ask wants a choice, the dialog offers the start or the resume point; otherwise
     * playback starts from zero.
     */
    private void play(String url,String title,long position,boolean autoplay){
        String kind=url.equals(lastUrl)?prefs.getString("kind",MediaHttp.kind(url)):MediaHttp.kind(url);double seconds=position/1000.0,length=lastDuration/1000.0;boolean live=prefs.getBoolean("live",false);for(TvLibrary.Item item:libraryItems)if(item.url.equals(url))live=item.live;if(PlaybackState.ask(seconds,live)){cancelOpening();rememberPlayback();releasePlayer();stage="choosing_resume";resolving=true;if(home!=null)home.setVisibility(View.VISIBLE);boolean finalLive=live;showPlaybackChoice(title,seconds,length,false,live,()->playKind(url,title,0,autoplay,kind),()->playKind(url,title,Protocol.positionMs(PlaybackState.resume(seconds,length,false,finalLive)),autoplay,kind));}else playKind(url,title,0,autoplay,kind);
    }
    /**
     * Rejects anything Protocol.media does not accept. Otherwise it tears down the previous
     * attempt, takes the duration of a new URL from the library, stores the new media, and sets
     * requestedAutoplay and requestedPosition before routing, since the asynchronous openers read
     * them only when they finish and pause or seek commands may update them meanwhile.
     */
    private void playKind(String url,String title,long position,boolean autoplay,String kind){
        if(!Protocol.media(url)){playError=I18n.t("Нужна HTTP(S)-ссылка на видео, файл .torrent или magnet с btih.");errorText.setText(playError);return;}pendingCompletion=null;if(torrentSetup!=null)torrentSetup.dismiss();cancelOpening();rememberPlayback();releasePlayer();if(!url.equals(lastUrl)){lastDuration=0;for(TvLibrary.Item item:libraryItems)if(item.url.equals(url)){lastDuration=Protocol.positionMs(item.duration);break;}}lastUrl=url;lastTitle=title;metadataTitle="";metadataSource="";savedPosition=position;playError="";prefs.edit().putString("kind",kind).putString("url",url).putString("title",title).putLong("position",position).putLong("duration",lastDuration).apply();requestedAutoplay=autoplay;requestedPosition=position;
        // Routing order: torrent links first, then links VkVideo.target recognises, then pages and
        // signed links through the generic opener, and everything else straight to the player.
        if(TorrentLinks.torrent(url)){stage="loading_torrent";resolveTorrent(url,title);}else if(VkVideo.target(url)!=null){openVkVideo(url,title);}else if("page".equals(kind)||MediaOpening.signedVkMedia(url)){openUnknownSource(url,title);}else startPlayer(url,title,position,autoplay,"");
    }

    private void openVkVideo(String url,String title){
        // Links VkMetadata does not accept go straight to the page finder.
        if(!VkMetadata.eligible(url)){openWebPage(url,title);return;}
        // Zeroing lastReportAt makes the next poll report the opening_page stage; the captured
        // ticket is checked by every callback below.
        resolving=true;stage="opening_page";lastReportAt=0;long ticket=playTicket;
        sourceDialog=new AlertDialog.Builder(this).setTitle(I18n.t("Открываем видео VK…")).setMessage(I18n.t("Получаем свежий видеопоток на телевизоре.")).setNegativeButton(I18n.t("Отмена"),(dialog,which)->cancelOpening()).setOnCancelListener(dialog->cancelOpening()).create();sourceDialog.show();
        // A title found while resolving is reported at once, through a zeroed lastReportAt and an
        // immediate poll, if this attempt is still current and still for the same URL.
        sourceFuture=sourceNetwork.submit(()->{VkMetadata.Playback media=null;Exception failure=null;try{media=VkMetadata.open(url,name->runOnUiThread(()->{if(currentOpening(ticket)&&url.equals(lastUrl)){metadataSource=url;metadataTitle=name;lastReportAt=0;schedule(0);}}));}catch(Exception error){failure=error;}VkMetadata.Playback result=media;Exception error=failure;runOnUiThread(()->{if(!currentOpening(ticket))return;sourceFuture=null;if(sourceDialog!=null){sourceDialog.dismiss();sourceDialog=null;}
            // A stream plays with its probe and headers at the position and autoplay state
            // requested by then; a non-terminal VkMetadata.Failure falls back to the page finder
            // carrying its message, and any other failure ends on the error screen.
            if(result!=null){resolving=false;startPlayer(result.url,title,requestedPosition,requestedAutoplay,"",new WebVideoFinder.Media(result.url,result.probe,result.headers));}else if(error instanceof VkMetadata.Failure&&!((VkMetadata.Failure)error).terminal)openWebPage(url,title,error.getMessage());else showSourceFailure(error instanceof VkMetadata.Failure?error.getMessage():"VK: "+MediaOpening.failure(error));});});
    }

    private void openUnknownSource(String url,String title){
        // The WebView default user agent is used when the platform provides one, with the app's
        // own string as the fallback.
        resolving=true;stage="opening_page";lastReportAt=0;long ticket=playTicket;String agent="TVLinks/1.17.0";try{agent=WebSettings.getDefaultUserAgent(this);}catch(Exception ignored){}final String userAgent=agent;
        sourceDialog=new AlertDialog.Builder(this).setTitle(I18n.t("Открываем видео…")).setMessage(I18n.t("Получаем видеопоток.")).setNegativeButton(I18n.t("Отмена"),(dialog,which)->cancelOpening()).setOnCancelListener(dialog->cancelOpening()).create();sourceDialog.show();
        sourceFuture=sourceNetwork.submit(()->{MediaOpening.Prepared media=null;Exception failure=null;try{media=MediaOpening.prepare(url,userAgent);}catch(Exception error){failure=error;}MediaOpening.Prepared result=media;Exception error=failure;runOnUiThread(()->{if(!currentOpening(ticket))return;sourceFuture=null;if(sourceDialog!=null){sourceDialog.dismiss();sourceDialog=null;}
            // Only media the player can open natively is played directly. A signed link that
            // yields none ends on the error screen; other links fall back to the page finder.
            if(result!=null&&result.nativeMedia()){resolving=false;startPlayer(result.url,title,requestedPosition,requestedAutoplay,"",new WebVideoFinder.Media(result.url,result.probe,result.headers));}else if(MediaOpening.signedVkMedia(url))showSourceFailure(error==null?I18n.t("Источник не вернул видеопоток."):MediaOpening.failure(error));else openWebPage(url,title);});});
    }

    /**
     * cancelOpening runs first so earlier dialogs and the ticket are cleared; the message stays in
     * playError so the rebuilt home screen shows it and the next poll reports it.
     */
    private void showSourceFailure(String message){cancelOpening();playError=I18n.t("Не воспроизводится. ")+message;lastReportAt=0;buildHome();pageErrorDialog=new AlertDialog.Builder(this).setTitle(I18n.t("Не воспроизводится")).setMessage(message).setPositiveButton(I18n.t("Закрыть"),null).create();pageErrorDialog.show();}

    private void openWebPage(String url,String title){openWebPage(url,title,"");}
    /**
     * The page finder works inside root with the home screen hidden, and each listener callback
     * checks the ticket. When the finder's generic no-stream message follows a metadata failure,
     * both explanations are joined. ready closes the finder before starting the player, using the
     * position and autoplay state requested by then.
     */
    private void openWebPage(String url,String title,String metadataMessage){
        resolving=true;long ticket=playTicket;home.setVisibility(View.GONE);
        // If the finder cannot be created, the error shown asks to check the system WebView.
        try{webFinder=new WebVideoFinder(this,root,url,new WebVideoFinder.Listener(){public void stage(String value){if(currentOpening(ticket)){stage=value;lastReportAt=0;}}public void cancel(){if(currentOpening(ticket)){cancelOpening();buildHome();}}
            public void failed(String message){if(currentOpening(ticket))showSourceFailure(!metadataMessage.isEmpty()&&message.equals(I18n.t("Не удалось получить доступный видеопоток. Источник может не поддерживаться."))?metadataMessage+I18n.t(" Фоновый поиск на странице также не нашёл видеопоток."):message);}public void ready(WebVideoFinder.Media media){if(!currentOpening(ticket))return;long target=requestedPosition;boolean autoplay=requestedAutoplay;if(webFinder!=null){webFinder.close();webFinder=null;}resolving=false;startPlayer(media.url,title,target,autoplay,"",media);}});
        }catch(Exception error){cancelOpening();playError=I18n.t("Не воспроизводится. Проверьте Android System WebView на телевизоре.");buildHome();}
    }

    private void startPlayer(String url,String title,long position,boolean autoplay,String authorization){startPlayer(url,title,position,autoplay,authorization,null);}

    /**
     * Builds a new player and its full-screen layer on top of the home screen. Torrent streams get
     * a 60 s read timeout instead of 12 s. Media found by a page or service resolver is fetched
     * through PageMediaDataSource with the headers and cookie host the resolver captured.
     */
    private void startPlayer(String url,String title,long position,boolean autoplay,String authorization,WebVideoFinder.Media pageMedia){
        DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent("TVLinks/1.17.0").setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(8000).setReadTimeoutMs(TorrentLinks.torrent(lastUrl)?60000:12000);
        // With an Authorization header set, redirects that switch between http and https are not
        // followed.
        DataSource.Factory source=http;if(!authorization.isEmpty()){http.setAllowCrossProtocolRedirects(false);http.setDefaultRequestProperties(java.util.Collections.singletonMap("Authorization",authorization));}
        if(pageMedia!=null)source=() -> new PageMediaDataSource(pageMedia.headers,pageMedia.cookieHost);
        // The saved remote volume is applied to the new player; passing true lets the player
        // handle audio focus for movie content.
        player=new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(source)).build();player.setVolume(VolumeLevel.gain(prefs.getInt("remote_volume_percent",100)));stage="playing";player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),true);
        // The controller stays hidden until a key is pressed and hides again after 3 s; the
        // buffering spinner shows only while playback is meant to run.
        videoLayer=new FrameLayout(this);videoLayer.setBackgroundColor(Color.BLACK);playerView=new PlayerView(this);playerView.setPlayer(player);playerView.setUseController(true);playerView.setControllerAutoShow(false);playerView.setControllerShowTimeoutMs(3000);playerView.hideController();playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);playerView.setKeepScreenOn(true);videoLayer.addView(playerView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // The overlay text stays empty until a playback error; initialPosition is an array so the
        // listener can clear it after its single seek.
        TextView error=text("",18,Color.rgb(255,200,150));error.setPadding(dp(30),dp(14),dp(30),dp(14));error.setGravity(Gravity.CENTER);videoLayer.addView(error,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));root.addView(videoLayer,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));home.setVisibility(View.GONE);inPlayer=true;playerView.requestFocus();final long[] initialPosition={position};
        // Callbacks from a player that has since been replaced are ignored.
        final ExoPlayer playback=player;
        // The start position is applied once, at the first READY state, and only to seekable
        // non-live media; with a known length it is clamped to one second before the end, so
        // 600000 ms on a 590000 ms video seeks to 589000. Reaching the end hands over to
        // finishPlayback.
        playback.addListener(new Player.Listener(){@Override public void onPlaybackStateChanged(int state){if(MainActivity.this.player!=playback)return;if(state==Player.STATE_ENDED){finishPlayback(playback);return;}if(state==Player.STATE_READY&&initialPosition[0]>0){long wanted=initialPosition[0];initialPosition[0]=0;if(playback.isCurrentMediaItemSeekable()&&!playback.isCurrentMediaItemLive()){long length=playback.getDuration();playback.seekTo(length>0?Math.min(wanted,Math.max(0,length-1000)):wanted);}}}
        // The cause chain is searched for an HTTP status so a rejected stream gets a
        // status-specific message; the player stays on screen with the text and the error code
        // name, and the next poll reports the error. The keep-screen-on flag follows whether video
        // is actually playing.
        @Override public void onPlayerError(PlaybackException playbackError){if(MainActivity.this.player!=playback)return;stage="idle";lastReportAt=0;String message=MediaOpening.failure(playbackError);for(Throwable cause=playbackError;cause!=null;cause=cause.getCause())if(cause instanceof HttpDataSource.InvalidResponseCodeException){message=MediaOpening.httpFailure(((HttpDataSource.InvalidResponseCodeException)cause).responseCode);break;}playError=I18n.t("Не воспроизводится. ")+message;error.setText(playError+I18n.t("\nНазад — вернуться. Код: ")+playbackError.getErrorCodeName());}@Override public void onIsPlayingChanged(boolean playing){if(MainActivity.this.player!=playback)return;getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);if(playing)getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}});
        // The MIME type found by the resolver is set on the item when present; playback starts
        // after preparing only if autoplay was requested.
        MediaItem.Builder item=new MediaItem.Builder().setUri(url);if(pageMedia!=null)item.setMimeType(pageMedia.mime);player.setMediaItem(item.build());player.prepare();player.setPlayWhenReady(autoplay);
    }

    /**
     * Live streams are skipped. The ended report is stored in pendingCompletion before it is
     * posted, so if the post fails later polls keep re-sending it through report(). On success,
     * for the same device and command, it is cleared and the library is reloaded in full so the
     * finished state shows there.
     */
    private void finishPlayback(ExoPlayer owner){if(player!=owner||player.isCurrentMediaItemLive())return;rememberPlayback();JSONObject done=report();try{done.put("ended",true).put("paused",true).put("stage","idle");}catch(JSONException ignored){}pendingCompletion=done;String id=deviceId,address=server;long commandSeq=since;releasePlayer();stage="idle";playError="";lastReportAt=0;network.submit(()->{try{ApiClient.post(address,"screen/report",done);runOnUiThread(()->{if(active&&id.equals(deviceId)&&since==commandSeq){if(pendingCompletion==done)pendingCompletion=null;lastReportAt=System.currentTimeMillis();libraryVersion=-1;if(!inPlayer&&!resolving)loadLibrary(true);}});}catch(Exception ignored){}});buildHome();schedule(0);}

    // Advancing playTicket invalidates every callback of the opening attempt in progress.
    private void cancelOpening(){if(resumeDialog!=null){AlertDialog dialog=resumeDialog;resumeDialog=null;dialog.dismiss();libraryStarting=false;}if(sourceFuture!=null){sourceFuture.cancel(true);sourceFuture=null;}if(sourceDialog!=null){sourceDialog.dismiss();sourceDialog=null;}if(pageErrorDialog!=null){pageErrorDialog.dismiss();pageErrorDialog=null;}playTicket++;resolving=false;stage="idle";if(webFinder!=null){webFinder.close();webFinder=null;}if(torrentClient!=null){torrentClient.close();torrentClient=null;}if(torrentFuture!=null){torrentFuture.cancel(true);torrentFuture=null;}if(torrentDialog!=null){torrentDialog.dismiss();torrentDialog=null;}}
    /**
     * An attempt is current only while the activity is started, an opening is running and no later
     * cancelOpening has advanced the ticket.
     */
    private boolean currentOpening(long ticket){return active&&resolving&&ticket==playTicket;}
    /**
     * Builds an HTTP Basic header from the saved torrent login; an empty login means no header.
     * The settings dialog rejects logins containing a colon, the separator between login and
     * password.
     */
    private String torrentAuthorization(){String user=prefs.getString("torrent_user",""),password=prefs.getString("torrent_password","");return user.isEmpty()?"":"Basic "+Base64.encodeToString((user+":"+password).getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP);}

    /**
     * Resolves the torrent on torrentNetwork while a cancellable dialog shows progress messages
     * from the client. Success leads to the file choice; failure cancels the attempt, rebuilds
     * home with the error and offers the torrent setup.
     */
    private void resolveTorrent(String source,String title){
        resolving=true;long ticket=playTicket;
        TorrServerClient client=torrentClient=new TorrServerClient(prefs.getString("torrent_server","http://127.0.0.1:8090/"),torrentAuthorization());
        torrentDialog=new AlertDialog.Builder(this).setTitle(I18n.t("Открываем торрент")).setMessage(I18n.t("Проверяем TorrServer…")).setNegativeButton(I18n.t("Отмена"),(dialog,which)->cancelOpening()).setOnCancelListener(dialog->cancelOpening()).create();torrentDialog.show();
        torrentFuture=torrentNetwork.submit(()->{try{TorrServerClient.Torrent torrent=client.resolve(source,status->runOnUiThread(()->{if(currentOpening(ticket)&&torrentDialog!=null)torrentDialog.setMessage(status);}));runOnUiThread(()->{if(!currentOpening(ticket))return;torrentFuture=null;if(torrentDialog!=null)torrentDialog.dismiss();chooseTorrentFile(ticket,source,title,client,torrent);});}catch(Exception error){runOnUiThread(()->{if(!currentOpening(ticket))return;cancelOpening();playError=error.getMessage()==null?I18n.t("Не удалось открыть торрент. Проверьте TorrServer и ссылку."):error.getMessage();buildHome();pageErrorDialog=new AlertDialog.Builder(this).setTitle(I18n.t("Торрент не открыт")).setMessage(playError).setNegativeButton(I18n.t("Закрыть"),null).setPositiveButton(I18n.t("Настроить торренты"),(dialog,which)->torrentSetup.show()).create();pageErrorDialog.show();});}});
    }

    private void chooseTorrentFile(long ticket,String source,String title,TorrServerClient client,TorrServerClient.Torrent torrent){
        // Preselects the file saved for this torrent; with duplicate paths the last match wins,
        // and no match selects the first file.
        String preferenceKey=TorrentLinks.preferenceKey(source),savedPath=prefs.getString(preferenceKey,"");int selectedIndex=-1;for(int index=0;index<torrent.files.size();index++)if(torrent.files.get(index).path.equals(savedPath))selectedIndex=index;
        // The requested position applies only to a single-file torrent or to the file picked last
        // time; with file 2 saved and file 3 picked, target is 0 and the episode starts from the
        // beginning.
        final int[] selected={selectedIndex<0?0:selectedIndex};final int initialIndex=selectedIndex;Runnable start=()->{if(!currentOpening(ticket))return;TorrServerClient.FileEntry entry=torrent.files.get(selected[0]);long target=torrent.files.size()==1||initialIndex==selected[0]?requestedPosition:0;
            // The chosen path and start position are saved before the stream starts. torrentDialog
            // is only cleared here because the dialog is already gone: a button press closes the
            // list, and the progress dialog was dismissed before the choice.
            try{String streamUrl=client.stream(torrent,entry);prefs.edit().putString(preferenceKey,entry.path).apply();savedPosition=target;prefs.edit().putLong("position",savedPosition).apply();resolving=false;torrentDialog=null;startPlayer(streamUrl,torrent.files.size()>1?title+" · "+entry.path:title,target,requestedAutoplay,client.authorization());}catch(Exception error){cancelOpening();playError=I18n.t("Не удалось открыть выбранный файл.");buildHome();}};
        // A single file plays without asking.
        if(torrent.files.size()==1){start.run();return;}String[] names=new String[torrent.files.size()];for(int index=0;index<names.length;index++)names[index]=torrent.files.get(index).label();
        torrentDialog=new AlertDialog.Builder(this).setTitle(I18n.t("Выберите видео или серию")).setSingleChoiceItems(names,selected[0],(dialog,which)->selected[0]=which).setPositiveButton(I18n.t("Смотреть"),(dialog,which)->start.run()).setNegativeButton(I18n.t("Отмена"),(dialog,which)->cancelOpening()).setOnCancelListener(dialog->cancelOpening()).create();torrentDialog.show();
    }

    /**
     * The buttons get their listeners after show() so a validation error stays in the open dialog
     * instead of closing it.
     */
    private void torrentSettings(){
        LinearLayout layout=column();layout.setPadding(dp(24),dp(12),dp(24),dp(12));layout.addView(text(I18n.t("Для своего сервера укажите адрес и, при необходимости, пароль. Для сервера на этом ТВ оставьте http://127.0.0.1:8090/."),16,WHITE));gap(layout,12);
        layout.addView(text(I18n.t("Адрес TorrServer"),14,MUTED));EditText address=input(prefs.getString("torrent_server","http://127.0.0.1:8090/"),"http://127.0.0.1:8090/",false);layout.addView(address);gap(layout,10);layout.addView(text(I18n.t("Логин и пароль, если включены в TorrServer"),14,MUTED));EditText user=input(prefs.getString("torrent_user",""),I18n.t("Логин · необязательно"),false);user.setInputType(InputType.TYPE_CLASS_TEXT);layout.addView(user);EditText password=input(prefs.getString("torrent_password",""),I18n.t("Пароль"),false);password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);layout.addView(password);gap(layout,10);
        TextView status=text(I18n.t("Видео получает телевизор. Объём кэша задаётся в TorrServe."),14,MUTED);layout.addView(status);
        ScrollView scroll=new ScrollView(this);scroll.addView(layout);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(I18n.t("Торренты · TorrServer")).setView(scroll).setNegativeButton(I18n.t("Отмена"),null).setPositiveButton(I18n.t("Сохранить"),null).setNeutralButton(I18n.t("Проверить"),null).create();dialog.show();
        // Save accepts only an address TorrentLinks.endpoint accepts and a login without a colon;
        // errors appear in the status line.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->{try{String endpoint=TorrentLinks.endpoint(address.getText().toString());String login=user.getText().toString();if(login.contains(":"))throw new IllegalArgumentException(I18n.t("Логин не должен содержать двоеточие."));prefs.edit().putString("torrent_server",endpoint).putString("torrent_user",login).putString("torrent_password",password.getText().toString()).apply();dialog.dismiss();}catch(IllegalArgumentException error){status.setText(error.getMessage());}});
        // The check uses the entered values without saving them. It first cancels any opening
        // because it reuses torrentClient and torrentFuture, which also lets cancelOpening stop
        // the check. The result is shown only if the dialog is still open in the same session.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view->{try{String endpoint=TorrentLinks.endpoint(address.getText().toString());String login=user.getText().toString();if(login.contains(":"))throw new IllegalArgumentException(I18n.t("Логин не должен содержать двоеточие."));String authorization=login.isEmpty()?"":"Basic "+Base64.encodeToString((login+":"+password.getText()).getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP);cancelOpening();TorrServerClient client=torrentClient=new TorrServerClient(endpoint,authorization);int token=generation;status.setText(I18n.t("Проверяем подключение…"));dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);torrentFuture=torrentNetwork.submit(()->{String result;try{result=I18n.t("Подключён: ")+client.check()+I18n.t(". Нажмите «Сохранить».");}catch(Exception error){result=error.getMessage()==null?I18n.t("Нет связи с TorrServer."):error.getMessage();}client.close();String message=result;runOnUiThread(()->{if(active&&token==generation&&dialog.isShowing()){status.setText(message);dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);}});});}catch(IllegalArgumentException error){status.setText(error.getMessage());}});
    }

    /**
     * Does nothing without a player; otherwise keeps the position, the duration when the player
     * knows one, and the live flag, in fields and in preferences.
     */
    private void rememberPlayback(){if(player!=null){savedPosition=Math.max(0,player.getCurrentPosition());if(player.getDuration()>0)lastDuration=player.getDuration();prefs.edit().putLong("position",savedPosition).putLong("duration",lastDuration).putBoolean("live",player.isCurrentMediaItemLive()).apply();}}
    /**
     * The view is detached first, and the player field is cleared before release so callbacks of
     * the old player fail their ownership check.
     */
    private void releasePlayer(){inPlayer=false;if(playerView!=null)playerView.setPlayer(null);if(player!=null){ExoPlayer old=player;player=null;old.release();}playerView=null;if(videoLayer!=null){root.removeView(videoLayer);videoLayer=null;}getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
    /**
     * Drops the pairing and every cache tied to it; bumping generation discards responses still in
     * flight for the old device. The server address stays in preferences, so the pairing screen
     * opens with it filled in.
     */
    private void clearCredentials(){if(phonePairing!=null)phonePairing.dismiss();pendingCompletion=null;libraryLoading=false;libraryStarting=false;libraryItems=new java.util.ArrayList<>();libraryFolders=new java.util.ArrayList<>();librarySort="recent";librarySorts=new java.util.HashMap<>();libraryOrders=new java.util.HashMap<>();libraryVersion=-1;latestLibraryVersion=-1;libraryAccess="";lastDuration=0;cancelOpening();generation++;handler.removeCallbacks(pollTask);polling=false;pending=false;releasePlayer();deviceId="";deviceKey="";since=0;lastUrl="";savedPosition=0;playError="";prefs.edit().remove("device_id").remove("device_key").remove("since").remove("url").remove("position").remove("duration").remove("pending").apply();inPlayer=false;buildHome();}
    /**
     * Server errors carry their own message; TLS failures point at the TV clock and the site
     * certificate, and anything else at the connection and address.
     */
    private String message(Exception error){if(error instanceof ApiClient.ApiError)return error.getMessage();return I18n.t(error instanceof SSLException?"Ошибка HTTPS. Проверьте дату на телевизоре и сертификат сайта.":"Нет связи с сайтом. Проверьте интернет и адрес TVLinks.");}
    /**
     * While the player is shown, keys go to PlayerView first so they reach its controller;
     * whatever it leaves unhandled reaches the activity.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){if(inPlayer&&playerView!=null&&playerView.dispatchKeyEvent(event))return true;return super.dispatchKeyEvent(event);}
    /**
     * Back cancels an opening, or leaves the player after saving the position and forces an
     * immediate report and poll; only on the home screen does it reach the default handling.
     */
    @Override public void onBackPressed(){if(resolving){cancelOpening();buildHome();}else if(inPlayer){rememberPlayback();releasePlayer();inPlayer=false;lastReportAt=0;buildHome();stateText.setText(deviceName+I18n.t(" · В сети"));schedule(0);}else super.onBackPressed();}
}
