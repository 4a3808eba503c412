/*
 * Builds a television home screen entirely in code: a left rail with four filter tabs and phone,
 * updates and settings buttons, and a content column with a heading, an item count, folder and
 * sort buttons, a poster grid and a caption for the selected item. The host calls restore and then
 * bind; bind copies the items, folders, per-folder sorts and saved orders and calls render. Render
 * asks TvLibrary.arrange for the list in shown, and the adapter reads only that list. The fields
 * tab, folder, sort and selectedId are shared by every path: tab clicks and the two dialogs change
 * them, report the change through Actions and render again. The grid's column count follows the
 * size of its host.
 */
package ru.talralin.tvlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Large-screen poster-wall library. */
public final class TvHomeView extends LinearLayout {
    /**
     * Callbacks to the host: filter, folder and sort are sent after this view has already updated
     * its own state, while play and the three rail buttons only pass the request on.
     */
    public interface Actions {
        void filter(int index);
        void folder(String id);
        void sort(String folder, String mode);
        void play(TvLibrary.Item item);
        void phone();
        void settings();
        void updates();
    }

    /**
     * Colours are ARGB literals with full alpha, shared by the rail, the buttons and the poster
     * cards.
     */
    private static final int BG = 0xFF07121F;
    private static final int PANEL = 0xFF102337;
    private static final int LINE = 0xFF29445B;
    private static final int BLUE = 0xFF25C7F2;
    private static final int WHITE = 0xFFF0F6FF;
    private static final int MUTED = 0xFF99AFC4;

    private final Activity activity;
    private final CoverLoader covers;
    private final Actions actions;
    /**
     * The tab index 0 to 3 matches filterNames and the icon names, and the same number is the tab
     * value passed to TvLibrary.arrange and used to pick the empty-wall message.
     */
    private final Button[] tabs = new Button[4];
    private final String[] filterNames = new String[] {"Библиотека", "Избранное", "Продолжить", "Просмотрено"};
    private final TextView heading, count, selectionTitle, selectionHint, empty;
    /**
     * Public so the host can set their text; error hides itself whenever its text becomes empty,
     * through the watcher added in the constructor.
     */
    public final TextView status, error;
    private final Button folderButton, sortButton;
    private final GridView grid;
    private final LibraryAdapter adapter;
    private List<TvLibrary.Folder> folders = new ArrayList<>();
    /**
     * all holds the full copy from the last bind, and shown holds the arranged subset; the adapter
     * reads shown, so it must be replaced before notifyDataSetChanged.
     */
    private List<TvLibrary.Item> all = new ArrayList<>(), shown = new ArrayList<>();
    /**
     * Keyed by folder id, with "all" and "" as keys for the two pseudo folders; render falls back
     * to "recent" when a folder has no entry.
     */
    private Map<String, String> folderSorts = new HashMap<>();
    private Map<String, List<String>> folderOrders = new HashMap<>();
    /**
     * columns stays 5 until the first layout pass of the grid host reports a real size.
     */
    private int tab, columns = 5;
    /**
     * folder "all" means every folder and the empty string means items without a folder; the
     * folder dialog and the empty-message choice both rely on these two values.
     */
    private String folder = "all", sort = "recent", selectedId = "";
    /**
     * Starts true so the empty view shows the loading text until the first bind clears it.
     */
    private boolean loading = true;

    public TvHomeView(Activity activity, CoverLoader covers, Actions actions) {
        super(activity);
        this.activity = activity; this.covers = covers; this.actions = actions;
        setOrientation(HORIZONTAL);
        setPadding(dp(28), dp(20), dp(28), dp(18));
        setBackgroundColor(BG);
        setTag("tv-home");

        LinearLayout rail = column();
        rail.setTag("tv-rail");
        rail.setPadding(0, 0, dp(22), 0);
        // A font scale above 1.2 widens the rail from 164 dp to 184 dp so the tab labels keep more
        // room.
        boolean largeFont = getResources().getConfiguration().fontScale > 1.2f;
        addView(rail, new LayoutParams(dp(largeFont ? 184 : 164), LayoutParams.MATCH_PARENT));
        LinearLayout brand = new LinearLayout(activity);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(activity); mark.setImageDrawable(new UiIcon("brand", BLUE));
        brand.addView(mark, new LayoutParams(dp(24), dp(24)));
        TextView name = text("TVLinks", 23, WHITE); name.setTypeface(null, Typeface.BOLD);
        LayoutParams nameLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); nameLp.leftMargin = dp(8);
        brand.addView(name, nameLp);
        rail.addView(brand, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        space(rail, 24);

        String[] icons = new String[] {"library", "star", "play", "bookmark"};
        for (int i = 0; i < 4; i++) {
            Button tab = action(I18n.t(filterNames[i]), icons[i]);
            tabs[i] = tab; tab.setTag("tv-filter-" + i);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(46)); lp.bottomMargin = dp(8);
            rail.addView(tab, lp);
            final int index = i;
            tab.setOnClickListener(v -> activateFilter(index));
        }
        // A zero-height view with weight 1 takes the spare height, pushing the phone, updates and
        // settings buttons to the bottom of the rail.
        rail.addView(new View(activity), new LayoutParams(1, 0, 1));
        Button phone = action(I18n.t("Телефон · QR"), "remote");
        phone.setContentDescription(I18n.t("Подключить телефон")); phone.setTag("tv-phone");
        rail.addView(phone, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44))); phone.setOnClickListener(v -> actions.phone());
        space(rail, 6);
        Button updates = action(I18n.t("Обновления"), "add"); updates.setTag("tv-updates");
        rail.addView(updates, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44))); updates.setOnClickListener(v -> actions.updates());
        space(rail, 6);
        Button settings = action(I18n.t("Настройки"), "settings"); settings.setTag("tv-settings");
        rail.addView(settings, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44))); settings.setOnClickListener(v -> actions.settings());

        LinearLayout content = column(); addView(content, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        LinearLayout titleRow = new LinearLayout(activity); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        heading = text(I18n.t("Библиотека"), 27, WHITE); heading.setTypeface(null, Typeface.BOLD);
        heading.setSingleLine(true); heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setTag("tv-heading");
        titleRow.addView(heading, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        count = text("0", 13, WHITE); count.setGravity(Gravity.CENTER);
        count.setPadding(dp(9), dp(4), dp(9), dp(4)); count.setBackground(box(0xFF16394C, 0, 8));
        count.setTag("tv-count");
        titleRow.addView(count);
        status = text(I18n.t("Подключаемся…"), 12, MUTED); status.setSingleLine(true);
        status.setMaxWidth(dp(200)); status.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams statusLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); statusLp.leftMargin = dp(20);
        titleRow.addView(status, statusLp);
        content.addView(titleRow, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));

        LinearLayout controls = new LinearLayout(activity); controls.setGravity(Gravity.CENTER_VERTICAL);
        folderButton = action(I18n.t("Все папки"), "folder"); folderButton.setTag("tv-folder");
        controls.addView(folderButton, new LayoutParams(0, dp(42), 1)); folderButton.setOnClickListener(v -> chooseFolder());
        sortButton = action(I18n.t("Сортировка"), "sort"); sortButton.setTag("tv-sort");
        LayoutParams sortLp = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(42)); sortLp.leftMargin = dp(12);
        controls.addView(sortButton, sortLp); sortButton.setOnClickListener(v -> chooseSort());
        LayoutParams controlsLp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(50)); controlsLp.bottomMargin = dp(6);
        content.addView(controls, controlsLp);

        FrameLayout wallHost = new FrameLayout(activity);
        content.addView(wallHost, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        grid = new GridView(activity);
        grid.setId(View.generateViewId()); grid.setTag("tv-poster-grid"); grid.setNumColumns(columns);
        grid.setHorizontalSpacing(dp(18)); grid.setVerticalSpacing(dp(18));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setPadding(dp(5), dp(5), dp(5), dp(10)); grid.setClipToPadding(false);
        grid.setSelector(box(0, BLUE, 14)); grid.setDrawSelectorOnTop(true);
        grid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wallHost.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Recompute the column count from the host size in dp, keeping the current selection.
        wallHost.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Pixel sizes are turned into dp before asking PosterLayout; for example a 1600 px
            // wide host at density 2 is passed as 800.
            int next = PosterLayout.columns(Math.round((right - left) / getResources().getDisplayMetrics().density),
                    Math.round((bottom - top) / getResources().getDisplayMetrics().density));
            if (next != columns) {
                // The selected position is read before setNumColumns changes the layout; it is -1
                // when nothing is selected, and then no selection is restored.
                int keep = grid.getSelectedItemPosition();
                columns = next; grid.setNumColumns(columns);
                if (keep >= 0) grid.setSelection(keep);
            }
        });
        empty = text(I18n.t("Загружаем библиотеку…"), 19, MUTED); empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(20), dp(16), dp(20), dp(16));
        wallHost.addView(empty, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The AdapterView shows this text instead of the grid whenever the adapter count is zero.
        grid.setEmptyView(empty);
        adapter = new LibraryAdapter(); grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, index, id) -> {
            // The bounds check guards against a click arriving after shown has shrunk; selectedId
            // is recorded so a later render(true) returns to this item.
            if (index < shown.size()) { selectedId = shown.get(index).id; actions.play(shown.get(index)); }
        });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                // D-pad moves update the caption below the grid and the remembered id;
                // refreshFocus then repaints the cell backgrounds.
                if (index < shown.size()) { selectedId = shown.get(index).id; describeSelection(shown.get(index)); }
                refreshFocus();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { refreshFocus(); }
        });
        grid.setOnFocusChangeListener((view, focus) -> refreshFocus());

        LinearLayout selection = column(); selection.setPadding(dp(5), dp(8), dp(5), 0);
        selectionTitle = text("", 16, WHITE); selectionTitle.setTypeface(null, Typeface.BOLD);
        selectionTitle.setSingleLine(true); selectionTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 loops the marquee forever, and setSelected(true) lets it scroll
        // without the view holding focus.
        selectionTitle.setMarqueeRepeatLimit(-1); selectionTitle.setSelected(true);
        selectionTitle.setTag("tv-selection-title");
        selection.addView(selectionTitle, new LayoutParams(LayoutParams.MATCH_PARENT, dp(25)));
        selectionHint = text(I18n.t("OK — смотреть · Назад — выход"), 11, MUTED);
        selectionHint.setSingleLine(true); selectionHint.setEllipsize(TextUtils.TruncateAt.END);
        selection.addView(selectionHint);
        content.addView(selection, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        error = text("", 12, 0xFFFFBE8A); error.setPadding(dp(5), dp(5), 0, 0); content.addView(error);
        error.setVisibility(GONE);
        error.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { error.setVisibility(s.length() == 0 ? GONE : VISIBLE); }
            public void afterTextChanged(Editable s) {}
        });

        // D-pad right from any rail button jumps to the grid, and up from the grid lands on the
        // folder button; this works because action gives each button a generated id.
        for (Button tab : tabs) tab.setNextFocusRightId(grid.getId());
        phone.setNextFocusRightId(grid.getId()); settings.setNextFocusRightId(grid.getId());
        updates.setNextFocusRightId(grid.getId()); grid.setNextFocusUpId(folderButton.getId());
        // The first render runs with empty lists and loading still true, so the wall shows the
        // loading text.
        render(false);
    }

    /**
     * Clearing selectedId and rendering without keeping the selection starts the new filter at its
     * first poster; focusLibrary then falls back to the tab itself if the filter is empty.
     */
    private void activateFilter(int index) { tab = index; actions.filter(index); selectedId = ""; render(false); grid.setSelection(0); focusLibrary(); }
    /**
     * Rounds to whole pixels; for example 18 dp at density 1.5 gives 27 px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(activity); l.setOrientation(VERTICAL); return l; }
    private void space(LinearLayout target, int height) { target.addView(new View(activity), new LayoutParams(1, dp(height))); }
    private TextView text(String value, int size, int color) { TextView t = new TextView(activity); t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setFontFeatureSettings("kern"); return t; }
    /**
     * A stroke colour of 0 means no border, and any border is always 2 dp wide whatever the
     * radius.
     */
    private GradientDrawable box(int color, int stroke, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); if (stroke != 0) d.setStroke(dp(2), stroke); return d; }
    /**
     * Every button gets a generated id so the setNextFocus calls can target it; minimum sizes are
     * zeroed so the layout params alone decide the size.
     */
    private Button action(String label, String iconName) {
        Button b = new Button(activity); b.setId(View.generateViewId()); b.setAllCaps(false); b.setText(label); b.setTextSize(13); b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END); b.setTextColor(WHITE); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(dp(12), 0, dp(12), 0); b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        b.setStateListAnimator(null);
        UiIcon icon = new UiIcon(iconName, MUTED); icon.setBounds(0, 0, dp(18), dp(18));
        b.setCompoundDrawables(icon, null, null, null); b.setCompoundDrawablePadding(dp(9));
        style(b); b.setOnFocusChangeListener((view, focus) -> style(b)); return b;
    }
    /**
     * Focus wins over activation: a focused tab gets the brighter fill with a blue border, an
     * activated but unfocused one a darker fill with a LINE border, and any other gets PANEL with
     * no border. Render must call this after setActivated, because only focus changes restyle a
     * button on their own.
     */
    private void style(Button b) {
        boolean active = b.isActivated(), focus = b.hasFocus();
        b.setBackground(box(focus ? 0xFF164159 : active ? 0xFF12364A : PANEL, focus ? BLUE : active ? LINE : 0, 10));
        b.setTextColor(active || focus ? BLUE : WHITE);
    }
    private void refreshFocus() {
        // Child i shows adapter position getFirstVisiblePosition() + i, so with the first visible
        // at 10 and the selection at 12, only child 2 gets the highlight, and only while the grid
        // has focus; the others are painted with the background colour.
        for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).setBackground(box(grid.hasFocus() && grid.getFirstVisiblePosition() + i == grid.getSelectedItemPosition() ? 0xFF12364A : BG, 0, 14));
    }
    private void describeSelection(TvLibrary.Item item) {
        selectionTitle.setText(item.title);
        // Checks are ordered: live first, then finished, then unfinished with the resume time from
        // TvLibrary.time, otherwise not watched; the watch hint is appended to each.
        selectionHint.setText((item.live ? I18n.t("Прямой эфир") : item.finished() ? I18n.t("Просмотрено") : item.unfinished() ? I18n.t("Продолжить с ") + TvLibrary.time(item.position) : I18n.t("Не просмотрено")) + "   ·   " + I18n.t("OK — смотреть"));
    }

    public void restore(String savedFolder, int savedTab, String savedId) {
        // Only sets fields and does not render, so the saved state takes effect on the next bind.
        // A null folder becomes "all", a null id becomes empty, and the tab is clamped, so 7
        // becomes 3 and -1 becomes 0.
        folder = savedFolder == null ? "all" : savedFolder; tab = Math.max(0, Math.min(3, savedTab)); selectedId = savedId == null ? "" : savedId;
    }
    /**
     * Reuses the current folders, sort and maps, so only the item list changes.
     */
    public void bind(List<TvLibrary.Item> items) { bind(items, folders, sort, folderSorts, folderOrders); }
    public void bind(List<TvLibrary.Item> items, List<TvLibrary.Folder> newFolders, String savedSort) {
        // Folder sorts come from TvLibrary.sorts(null, savedSort), and no manual orders are
        // passed.
        bind(items, newFolders, savedSort, TvLibrary.sorts(null, savedSort), Collections.emptyMap());
    }
    public void bind(List<TvLibrary.Item> items, List<TvLibrary.Folder> newFolders, String savedSort, Map<String, String> savedFolderSorts, Map<String, List<String>> savedOrders) {
        // Copies every input into new collections, so later changes by the caller do not reach
        // this view.
        folderSorts = new HashMap<>(savedFolderSorts); folderOrders = new HashMap<>(savedOrders);
        this.all = new ArrayList<>(items); this.folders = new ArrayList<>(newFolders); sort = savedSort;
        // "all" and "" are skipped because they are not entries in the folder list. A saved folder
        // missing from newFolders resets the view to all folders on the first tab, and both
        // changes are reported to the host.
        if (!folder.equals("all") && !folder.isEmpty()) {
            boolean exists = false; for (TvLibrary.Folder item : newFolders) if (item.id.equals(folder)) exists = true;
            if (!exists) { folder = "all"; tab = 0; actions.folder(folder); actions.filter(tab); }
        }
        // Clearing loading first makes render choose a real empty message, and true keeps
        // selectedId so a refresh stays on the same poster.
        loading = false; render(true);
    }

    private void chooseFolder() {
        // ids and names are parallel lists whose first two entries are the pseudo folders "all"
        // and "". Each real folder is listed with its item count from all, for example a folder
        // holding three items is shown with "(3)".
        final List<String> ids = new ArrayList<>(), names = new ArrayList<>();
        ids.add("all"); names.add(I18n.t("Все папки")); ids.add(""); names.add(I18n.t("Без папки"));
        for (TvLibrary.Folder item : folders) {
            ids.add(item.id); int count = 0;
            for (TvLibrary.Item entry : all) if (entry.folderId.equals(item.id)) count++;
            names.add(item.name + " (" + count + ")");
        }
        new AlertDialog.Builder(activity).setTitle(I18n.t("Папки библиотеки"))
            .setSingleChoiceItems(names.toArray(new String[0]), ids.indexOf(folder), (dialog, index) -> {
                // Choosing a folder resets to the first tab and clears the selection, so the wall
                // starts at its first poster before focus moves back to it.
                folder = ids.get(index); tab = 0; selectedId = ""; actions.folder(folder); actions.filter(tab); render(false);
                grid.setSelection(0); dialog.dismiss(); focusLibrary();
            }).setNegativeButton(I18n.t("Закрыть"), null).show();
    }
    private void chooseSort() {
        // values and titles are parallel by index; the stored sort value is looked up in values to
        // check the current row.
        final String[] values = new String[] {"recent", "added", "title", "title-desc", "progress", "manual"};
        final String[] titles = new String[] {I18n.t("Недавно открытые"), I18n.t("Недавно добавленные"), I18n.t("Название А–Я"), I18n.t("Название Я–А"), I18n.t("Статус просмотра"), I18n.t("Мой порядок")};
        new AlertDialog.Builder(activity).setTitle(I18n.t("Сортировка видео") + " · " + folderButton.getText())
            .setSingleChoiceItems(titles, Arrays.asList(values).indexOf(sort), (dialog, index) -> {
                // The choice is stored under the current folder, so each folder keeps its own
                // sort, and render(true) keeps the same poster selected in the new order.
                sort = values[index]; folderSorts.put(folder, sort); render(true); actions.sort(folder, sort); dialog.dismiss(); focusLibrary();
            }).setNegativeButton(I18n.t("Закрыть"), null).show();
    }
    /**
     * The empty text is replaced only when nothing has been loaded, so a wall that already has
     * items stays as it is during a reload.
     */
    public void loading() { loading = true; if (all.isEmpty()) empty.setText(I18n.t("Загружаем библиотеку…")); }
    /**
     * An empty wall cannot take focus usefully, so focus goes to the active tab instead.
     */
    public void focusLibrary() { (shown.isEmpty() ? tabs[tab] : grid).requestFocusFromTouch(); }

    private void render(boolean keepSelection) {
        // The sort field is always rederived from the current folder's entry, with "recent" when
        // none is stored.
        sort = folderSorts.containsKey(folder) ? folderSorts.get(folder) : "recent";
        String selected = keepSelection ? selectedId : "";
        // The saved manual order for the folder is null when none exists.
        shown = TvLibrary.arrange(all, tab, folder, sort, folderOrders.get(folder));
        heading.setText(I18n.t(filterNames[tab])); count.setText(String.valueOf(shown.size()));
        for (int i = 0; i < 4; i++) { tabs[i].setActivated(i == tab); style(tabs[i]); }
        // D-pad left from the grid goes to the tab that is active now.
        grid.setNextFocusLeftId(tabs[tab].getId());
        String label = I18n.t(folder.equals("all") ? "Все папки" : folder.isEmpty() ? "Без папки" : "Папка");
        // A matching folder name replaces the generic label; an id that is neither a pseudo folder
        // nor in the list keeps the generic folder label.
        for (TvLibrary.Folder item : folders) if (item.id.equals(folder)) label = item.name;
        folderButton.setText(label);
        // Priority runs: loading with nothing loaded, then the favourite, continue and watched
        // tabs, then a specific folder, and last the empty library.
        empty.setText(I18n.t(loading && all.isEmpty() ? "Загружаем библиотеку…" : tab == 1 ? "Избранных видео пока нет.\nОтметьте их на сайте." : tab == 2 ? "Здесь появятся начатые видео." : tab == 3 ? "Просмотренных видео пока нет." : !folder.equals("all") ? "В этой папке пока нет видео.\nДобавьте их на сайте или выберите другую папку." : "Ваша библиотека пока пуста.\nОтправьте первую ссылку с сайта TVLinks."));
        adapter.notifyDataSetChanged();
        // Finds the remembered id in the new list; when it is absent, or keepSelection was false,
        // the first poster is selected.
        int selection = 0; for (int i = 0; i < shown.size(); i++) if (shown.get(i).id.equals(selected)) { selection = i; break; }
        // selectedId is reset to whatever ended up selected, so it never points at an item that is
        // no longer shown.
        if (!shown.isEmpty()) { selectedId = shown.get(selection).id; grid.setSelection(selection); describeSelection(shown.get(selection)); }
        else { selectedId = ""; selectionTitle.setText(""); selectionHint.setText(I18n.t("Отправьте видео с компьютера или телефона")); }
        // Posted so the highlight is painted after the grid has laid out its new children.
        grid.post(this::refreshFocus);
    }

    private final class LibraryAdapter extends BaseAdapter {
        public int getCount() { return shown.size(); }
        public Object getItem(int index) { return shown.get(index); }
        /**
         * Ids come from the item id's hashCode, which is what lets hasStableIds report true across
         * renders.
         */
        public long getItemId(int index) { return index < shown.size() ? shown.get(index).id.hashCode() : AdapterView.INVALID_ROW_ID; }
        public boolean hasStableIds() { return true; }
        public View getView(int index, View reused, ViewGroup parent) {
            // Recycled cards are rebound rather than rebuilt; any other view type is replaced with
            // a new card.
            PosterCard card = reused instanceof PosterCard ? (PosterCard) reused : new PosterCard();
            card.bind(shown.get(index)); return card;
        }
    }

    /**
     * One grid cell: a rounded poster frame with a play placeholder under the cover image, a star
     * badge in the top right and a thin progress bar at the bottom, with a title of up to two
     * lines below.
     */
    private final class PosterCard extends LinearLayout {
        final ImageView image;
        final FrameLayout poster;
        final TextView title, badge;
        final ProgressBar progress;
        PosterCard() {
            super(activity); setOrientation(VERTICAL); setPadding(dp(6), dp(6), dp(6), dp(5));
            // Blocks focus from inner views so the grid cell, not its children, takes D-pad focus.
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            poster = new FrameLayout(activity); poster.setBackground(box(PANEL, 0, 10));
            poster.setClipToOutline(true); addView(poster, new LayoutParams(LayoutParams.MATCH_PARENT, dp(190)));
            ImageView placeholder = new ImageView(activity);
            placeholder.setImageDrawable(new UiIcon("play", 0xFF2D5368));
            placeholder.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            placeholder.setPadding(dp(30), dp(50), dp(30), dp(50));
            poster.addView(placeholder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            image = new ImageView(activity); poster.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            badge = text("★", 13, BLUE); badge.setPadding(dp(7), dp(3), dp(7), dp(3)); badge.setBackground(box(0xDD07121F, 0, 6));
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
            badgeLp.setMargins(0, dp(6), dp(6), 0); poster.addView(badge, badgeLp);
            // With a maximum of 1000, the value from item.progress() is shown as a fraction of
            // 1000.
            progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(1000);
            progress.setProgressTintList(ColorStateList.valueOf(BLUE));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(LINE));
            poster.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(3), Gravity.BOTTOM));
            title = text("", 14, WHITE); title.setTypeface(null, Typeface.BOLD); title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(0, dp(8), 0, 0);
            // The title height scales with the font scale; for example at 1.3 it is 48 × 1.3 =
            // 62.4, rounded to 62 dp.
            addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, dp(Math.round(48 * getResources().getConfiguration().fontScale))));
        }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Keeps a 2:3 poster: the inner width (total minus 12 dp of side padding) times 1.5,
            // so 212 px at density 1 gives 300 px. It is set before super.onMeasure so this pass
            // already uses it.
            if (width > 0) poster.getLayoutParams().height = Math.round((width - dp(12)) * 1.5f);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        void bind(TvLibrary.Item item) {
            title.setText(item.title);
            // "fill" stretches the cover, "cover" crops it to fill the frame, and any other value
            // fits it whole inside the frame.
            image.setScaleType(item.coverFit.equals("fill") ? ImageView.ScaleType.FIT_XY : item.coverFit.equals("cover") ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            badge.setVisibility(item.favorite ? VISIBLE : GONE); progress.setProgress(item.progress());
            progress.setVisibility(item.unfinished() ? VISIBLE : GONE);
            setContentDescription(item.title + (item.favorite ? I18n.t(", избранное") : ""));
            // The cover is requested last, after the scale type is set for this item.
            covers.load(item.cover, image);
        }
    }
}
