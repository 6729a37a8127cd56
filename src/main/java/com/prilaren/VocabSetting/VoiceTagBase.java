/*
 * Activity that lists voice tags from DatabaseManager for one category and lets the user play,
 * record, delete and check them. The category field picks the list: 0 contacts, 1 applications, 2
 * media, where a spinner chooses songs, albums, artists or playlists. getTagList caches each
 * sorted list, and menus and listeners all reach a row through selectedPos into that list.
 * Recording runs through VoiceRecorder, whose messages arrive on the TrainHandler, and
 * dialogShowing tracks whether its dialog is up. The static loadAllTags and setTrainedTags read
 * and write trained tags without needing an activity instance.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.voicecommander.PlaybackController;
import com.prilaren.voicecommander.RUS.R;
import com.prilaren.voicecommander.VoiceCommanderApplication;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as its own StringFilter (accept) and ListSelection (toggleSelection) and listens to the tag
 * list's scrolling; onCreate passes this activity three times to the TagListAdapter constructor.
 */
public class VoiceTagBase extends Activity implements AbsListView.OnScrollListener,
        StringFilter, com.prilaren.utility.ListSelection {

    /**
     * Dialog IDs shared by showDialog and onCreateDialog: 0 is the recorder dialog, 1 the category
     * spinner's choice dialog, which SpinnerEx is told to use through setDialogId.
     */
    static final int RECORD_DIALOG = 0;
    private static final int SPINNER_DIALOG = 1;

    /**
     * Context menu item IDs, added in onCreateContextMenu and dispatched in handleContextItem.
     */
    private static final int MENU_PLY = 0;
    private static final int MENU_TRN = 1;
    private static final int MENU_PLY_VTAG = 2;
    private static final int MENU_DEL = 3;

    /**
     * MENU_SEL is the single-row toggle in the context menu; IDs 5 to 7 are options menu entries
     * dispatched in onOptionsItemSelected.
     */
    private static final int MENU_SEL = 4;
    private static final int MENU_SELALL = 5;
    private static final int MENU_UNSELALL = 6;
    private static final int MENU_SEL_PHONE = 7;

    // Options menu
    private static final int GROUPID_BATCH = 1;
    /**
     * Select all and unselect all go in group 1 with order 2; the phone-only entry goes in group 2
     * with order 1.
     */
    private static final int GROUPID_BATCH_2 = 2;

    /**
     * Bundle keys under which onSaveInstanceState stores the spinner position and the first
     * visible list row.
     */
    private static final String VOTAG_SPIN_IDX = "com.prilaren.VocabSetting.VoiceTagPage.Cate_idx";
    private static final String VOTAG_LIST_IDX = "com.prilaren.VocabSetting.VoiceTagPage.VoTag_idx";

    /**
     * onDestroy removes positionIndicator through this window manager.
     */
    WindowManager windowManager;
    TextView positionIndicator;
    /**
     * Records whether positionIndicator is shown, so onScroll and hideIndicator change its
     * visibility only on a transition.
     */
    private boolean indicatorVisible;

    /**
     * Per-category tag lists cached by getTagList; null means not loaded yet, and getTagList(true)
     * reloads and re-sorts the current one.
     */
    private ArrayList contactTags = null;
    private ArrayList cachedApps = null;
    private ArrayList cachedSongs = null;
    private ArrayList cachedAlbums = null;
    private ArrayList cachedArtists = null;
    private ArrayList cachedPlaylists = null;

    // Layout controls
    com.prilaren.utility.TagListAdapter tagAdapter = null;
    private ArrayAdapter categoryAdapter = null;
    /**
     * Visible only when category is 2; its selected position then decides which media list
     * getTagList returns.
     */
    private SpinnerEx categorySpinner = null;
    ListView tagListView = null;
    /**
     * Shown in place of tagListView when the current list is empty, with a contacts-specific
     * message for category 0.
     */
    private TextView emptyText = null;
    /**
     * Search box, hidden while the list is empty; each text change goes to a SearchTextWatcher.
     */
    EditText queryInput = null;

    // Database manager
    com.prilaren.cvc.config2.DatabaseManager dbManager = null;

    // Voice recorder and playback
    com.prilaren.utility.VoiceRecorder recorder = null;
    /**
     * Set to 0 together with trainingPass when training starts.
     */
    int frameCount = -1;
    int trainingPass = 0;
    short[] shortBuffer = null;
    int bufferPosition = 0;

    // Category of the voice tags shown in this page
    protected int category = -1;

    // Index of voice tag in list view that is selected in context menu,
    // or selected in other way
    int selectedPos = -1;
    // Current spinner selected position
    int spinnerSelection = 0;
    // Pending selected position of spinner or listview
    int pendingScrollPos = -1;

    // Dialog is visible.
    private boolean dialogShowing = false;
    // True while the page is resumed
    protected boolean resumed = false;

    // Task to hide the list item position text
    private HideIndicatorTask hideIndicatorTask = new HideIndicatorTask(this);

    // True if this page is in the foreground
    boolean active = false;
    // Scroll state of the list
    private int scrollState = 0;

    // For inquiring database update.
    DatabaseReceiver databaseReceiver = null;

    // Bluetooth
    private com.prilaren.utility.HeadsetConnector bluetoothHelper = null;
    boolean btWaiting = false;

    // Record flag
    boolean recordEnabled = true;

    // Listeners
    private AdapterView.OnItemSelectedListener spinnerSelectListener =
            new SpinnerSelectionListener(this);
    private AdapterView.OnItemLongClickListener itemLongClickListener =
            new LongClickSelectionListener(this);
    private AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);
    private AdapterView.OnItemSelectedListener listSelectListener = new ItemSelectedListener(this);

    /**
     * Posted from onResume so a pending spinner or list position is applied after the activity is
     * resumed.
     */
    private Runnable selectionTask = new DelayedSelectionTask(this);
    
    /**
     * Passed to VoiceRecorder, so it receives the recorder's messages. It also gets the delayed
     * message 10 for the headset wait, plus the posted popup, selection and hide-indicator tasks.
     */
    public Handler handler = new TrainHandler(this);
    private com.prilaren.utility.HeadsetListener btCallback = new BtCallbackListener(this);

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        // Check box and voice tag drawables are registered with TagListIcons before the adapter is
        // created. The eight check box icons are off and on, each in disabled, enabled,
        // disabled-focused and pressed forms.
        com.prilaren.utility.TagListIcons.setCheckBoxIcons(new Drawable[]{
            this.getResources().getDrawable(R.drawable.btn_check_off_disable),
            this.getResources().getDrawable(R.drawable.btn_check_off),
            this.getResources().getDrawable(R.drawable.btn_check_on_disable),
            this.getResources().getDrawable(R.drawable.btn_check_on),
            this.getResources().getDrawable(R.drawable.btn_check_off_disable_focused),
            this.getResources().getDrawable(R.drawable.btn_check_off_pressed),
            this.getResources().getDrawable(R.drawable.btn_check_on_disable_focused),
            this.getResources().getDrawable(R.drawable.btn_check_on_pressed)
        });
        com.prilaren.utility.TagListIcons.setVoiceTagIcon(this.getResources().getDrawable(R.drawable.voicetag));
        super.onCreate(savedInstanceState);
        // Volume keys on this page adjust the application's audio stream.
        this.setVolumeControlStream(VoiceCommanderApplication.audioStream);
        setContentView(R.layout.page_voicetag);

        // Create adapter for tag list
        this.tagAdapter = new com.prilaren.utility.TagListAdapter(this, this, this);
        this.dbManager = new com.prilaren.cvc.config2.DatabaseManager(this);

        // Connect category combo box and adapter
        this.categoryAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item);
        this.categoryAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Spinner entries in this order match getTagList and onOptionsItemSelected: 0 songs (type
        // 4), 1 albums (8), 2 artists (16), 3 playlists (32).
        this.categoryAdapter.add(VocabSetting.getSettingString("IDS_SONGS"));
        this.categoryAdapter.add(VocabSetting.getSettingString("IDS_ALBUMS"));
        this.categoryAdapter.add(VocabSetting.getSettingString("IDS_ARTISTS"));
        this.categoryAdapter.add(VocabSetting.getSettingString("IDS_PLAYLIST"));
        this.categorySpinner = (SpinnerEx) this.findViewById(R.id.spinCategory);
        this.categorySpinner.setOnItemSelectedListener(this.spinnerSelectListener);
        this.categorySpinner.setNextFocusRightId(R.id.listVoiceTag);
        this.categorySpinner.setAdapter(this.categoryAdapter);
        // spinnerSelection starts at 0, so songs is selected when the page is created.
        this.categorySpinner.setSelection(this.spinnerSelection);
        // The spinner opens its list as activity dialog 1, which onCreateDialog builds through the
        // spinner's createDialog.
        this.categorySpinner.setDialogId(SPINNER_DIALOG);
        this.categorySpinner.setNegativeButtonText(VocabSetting.getSettingString("IDS_CANCEL"));
        // Only the media page (category 2) has sub-lists to choose between; on other pages the
        // spinner takes no space.
        if (this.category == 2)
            this.categorySpinner.setVisibility(View.VISIBLE);
        else
            this.categorySpinner.setVisibility(View.GONE);

        // Find ListView and set adapter
        this.tagListView = (ListView) this.findViewById(R.id.listVoiceTag);
        this.tagListView.setOnItemLongClickListener(this.itemLongClickListener);
        this.tagListView.setOnItemClickListener(this.itemClickListener);
        this.tagListView.setOnItemSelectedListener(this.listSelectListener);
        this.tagListView.setNextFocusLeftId(R.id.spinCategory);
        this.tagListView.setAdapter(this.tagAdapter);
        this.tagListView.setOnScrollListener(this);

        this.tagListView.setFastScrollEnabled(true);

        // Create text position indicator
        this.windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater)
                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The indicator is inflated without a parent and starts invisible; onScroll shows it with
        // the first letter of the top visible row.
        this.positionIndicator = (TextView)
                inflater.inflate(R.layout.list_position, null);
        this.positionIndicator.setVisibility(View.INVISIBLE);
        final ShowPopupTask showPopup = new ShowPopupTask(this);
        this.handler.post(showPopup);

        // Create context menu for list view
        this.registerForContextMenu(this.tagListView);

        // Get 'empty' text view
        this.emptyText = (TextView) this.findViewById(R.id.emptyView);

        // Initialize title
        Intent intent = this.getIntent();
        // The page title comes from the launching intent; without that extra, getStringExtra
        // returns null.
        String title = intent.getStringExtra("com.prilaren.VocabSetting.TIT_PAGE");
        this.setTitle(title);

        Logger.debug("[onCreate] initiate recorder");
        // Both recorder rates are REC_16K when is16kEngineSupported() is true and REC_8K
        // otherwise; recorder messages go to handler.
        if (LangResourceHelper.is16kEngineSupported()) {
            recorder = new com.prilaren.utility.VoiceRecorder(this,
                    this.handler, com.prilaren.utility.SampleRate.REC_16K,
                    com.prilaren.utility.SampleRate.REC_16K);
        }
        else {
            recorder = new com.prilaren.utility.VoiceRecorder(this,
                    this.handler, com.prilaren.utility.SampleRate.REC_8K,
                    com.prilaren.utility.SampleRate.REC_8K);
        }
        recorder.setTitle(VocabSetting.getSettingString("IDS_RECORD"));

        // The first call fills the category cache; the second returns that same cached list for
        // the adapter, since force is false.
        this.getTagList(false);
        this.tagAdapter.setItems(this.getTagList(false));
        // An empty list hides the list view and shows emptyText, with the contacts message for
        // category 0 and the generic message otherwise.
        boolean isListEmpty = this.tagAdapter.getCount() <= 0;
        if (isListEmpty) {
            this.tagListView.setVisibility(View.GONE);
            if (this.category == 0)
                this.emptyText.setText(VocabSetting.getSettingString("IDS_NO_CONTACTS"));
            else
                this.emptyText.setText(VocabSetting.getSettingString("IDS_NO_DATA"));
            this.emptyText.setVisibility(View.VISIBLE);
        } else {
            this.emptyText.setVisibility(View.GONE);
        }
        
        // Registered here and unregistered in onDestroy.
        this.databaseReceiver = new DatabaseReceiver(this);
        this.databaseReceiver.register(this);

        // Search box
        this.queryInput = (EditText) this.findViewById(R.id.QueryInput);
        this.queryInput.addTextChangedListener(new SearchTextWatcher(this));
        this.queryInput.setVisibility(this.tagAdapter.isEmpty() ? View.GONE : View.VISIBLE);

        // Create bluetooth object
        Logger.debug("recoverBluetooth()");
        // create may return null; then no wait is started, no timeout message is queued, and
        // releaseBluetooth does nothing.
        this.bluetoothHelper = com.prilaren.utility.HeadsetConnector.create(this, this.btCallback);
        if (this.bluetoothHelper != null) {
            // Stays true until releaseBluetooth or the callback clears it. Message 10 is posted
            // to the handler after 5000 ms.
            this.btWaiting = true;
            Logger.debug("Wait BT state callback.");
            this.handler.sendMessageDelayed(
                    this.handler.obtainMessage(10, 0, 0), 5000);
        }
    }

    // Called after onCreate() or onRestart() is called when page comes on screen.
    protected void onStart() {
        super.onStart();
    }

    protected void onPause() {
        Logger.debug("[onPause]");
        // resumed and active are both cleared here and set again in onResume.
        this.resumed = false;
        // During a phone call the application is told at pause that the activity is hidden;
        // otherwise onStop does this.
        if (SystemUtils.isPhoneInCall(this))
            ((VoiceCommanderApplication) this.getApplication()).onActivityHidden();
        
        this.hideIndicator();
        this.active = false;
        // An open record dialog is torn down: the recorder stops and the dialog is removed rather
        // than dismissed, so the next showDialog(RECORD_DIALOG) makes onCreateDialog build a fresh
        // one.
        if (this.dialogShowing) {
            this.recorder.stop();
            this.removeDialog(RECORD_DIALOG);
            this.dialogShowing = false;
        }
        // The headset connection is released on each pause.
        this.releaseBluetooth();        
        super.onPause();
    }

    // Called after onPause() or onStop() is called when page goes off screen.
    protected void onStop() {                
        Logger.debug("[onStop]");
        // The application is told the activity is hidden only when LangResourceHelper reports no
        // page active.
        if ( !LangResourceHelper.anyPageActive()) {
            ((VoiceCommanderApplication) this.getApplication()).onActivityHidden();
        }
        super.onStop();
    }

    // Called by system when page is about to be destroyed.
    protected void onDestroy() {
        Logger.debug("[onDestroy]");
        // clean up database manger
        com.prilaren.cvc.config2.DatabaseManager.initialize();
        // unregister broadcast reciever
        this.databaseReceiver.unregister();
        this.windowManager.removeView(this.positionIndicator);
        this.active = false;
        // Repeating the onPause release does nothing, because the helper is already null.
        this.releaseBluetooth();        
        super.onDestroy();
    }

    protected void onResume() {
        
        this.resumed = true;
        ((VoiceCommanderApplication) this.getApplication()).onActivityShown();
        this.active = true;
        
        Logger.debug("[onResume]");
        super.onResume();
        // spinnerSelection starts at 0, so unless it was set negative, the selection task is
        // posted on every resume.
        if (this.spinnerSelection >= 0 || this.pendingScrollPos >= 0)
            this.handler.post(this.selectionTask);
    }

    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug("[onSaveInstanceState]");        
        // Same teardown as in onPause: stop the recorder and drop the record dialog before state
        // is saved.
        if (this.dialogShowing) {
            this.recorder.stop();
            this.removeDialog(RECORD_DIALOG);
            this.dialogShowing = false;
        }
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // If either view is missing, the two keys are left out of the bundle.
            if (this.categorySpinner == null || this.tagListView == null)		return;
            outState.putInt(VOTAG_SPIN_IDX,
                    this.categorySpinner.getSelectedItemPosition());
            outState.putInt(VOTAG_LIST_IDX,
                    this.tagListView.getFirstVisiblePosition());
        }
    }

    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id){
        case RECORD_DIALOG:
            // An already tracked record dialog is removed first. dialogShowing then stays true
            // until onPause or onSaveInstanceState clears it.
            if (this.dialogShowing)
                this.removeDialog(id);
            this.dialogShowing = true;
            result = this.recorder.createDialog();
            break;
        case SPINNER_DIALOG:
            // SpinnerEx builds its own choice dialog for ID 1; any other ID returns null.
            result = this.categorySpinner.createDialog(id);
            break;
        }
        return result;
    }

    // ******************* Option menu *******************

    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are rebuilt from scratch after clearing anything the superclass added.
        super.onCreateOptionsMenu(menu);
        menu.clear();

        // Create menu
        ArrayList list = this.getTagList(false);
        // Batch entries are disabled when the current list is null or empty.
        boolean enableIt = list != null && list.size() > 0;
        menu.add(GROUPID_BATCH, MENU_SELALL, 2, VocabSetting.getSettingString("IDS_SELECT_ALL"))
        .setIcon(R.drawable.ic_menu_multiselect).setEnabled(enableIt);
        menu.add(GROUPID_BATCH, MENU_UNSELALL, 2,
                VocabSetting.getSettingString("IDS_UNSELECT_ALL"))
                .setIcon(R.drawable.ic_menu_unselect_all).setEnabled(enableIt);

        String string = VocabSetting.getSettingString("IDS_UNSEL_NOPHONE");
        // The phone-only entry appears only on the contacts page, and only when its label string
        // is non-empty.
        if (this.category == 0 && string != null && string.length() > 0) {
            menu.add(GROUPID_BATCH_2, MENU_SEL_PHONE, 1, string).
                    setIcon(R.drawable.ic_menu_select_phone_only).
                    setEnabled(enableIt);
        }

        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // On the media page the list depends on the spinner, so the first two items (select all,
        // unselect all) are re-enabled before each showing. Other pages keep the state set in
        // onCreateOptionsMenu.
        if (this.category == 2) {
            ArrayList list = this.getTagList(false);
            boolean enableIt = list != null && list.size() > 0;
            if (menu.size() > 0)
                menu.getItem(0).setEnabled(enableIt);
            if (menu.size() >= 2)
                menu.getItem(1).setEnabled(enableIt);
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug("[onOptionsItemSelected] Item %d clicked", item.getItemId());
        
        boolean flag;
        int type;
        // Select all sets flag to true and unselect all to false; phone-only is handled apart, and
        // other IDs return false.
        switch (item.getItemId()) {
        case MENU_SELALL:                
            flag = true;
            break;
        case MENU_UNSELALL:                
            flag = false;
            break;
        case MENU_SEL_PHONE:
            this.dealSelectPhoneOnly();
            return true;
        default:
            return false;
        }
        
        // Use current category to construct combination type
        switch (this.category) {
        // Type codes are powers of two: contacts 1, applications 2, songs 4, albums 8, artists 16,
        // playlists 32; 1048576 is used when nothing matches. Example: media page with the spinner
        // on albums gives type 8.
        case 0: type = 1; break;
        case 1: type = 2; break;
        case 2:
            switch (this.categorySpinner.getSelectedItemPosition()) {
            case 0: type = 4; break;
            case 1: type = 8; break;
            case 2: type = 16; break;
            case 3: type = 32; break;
            default: type = 1048576; break;
            }
            break;
        default: type = 1048576; break;
        }
        
        // Update database
        this.tagAdapter.setAllChecked(flag);
        // The adapter's checks are updated for display, then the database flags for that type are
        // set to the same value.
        this.dbManager.setAllFlags(type, flag);
        return true;
    }

    private void dealSelectPhoneOnly() {
        // Get list of contacts and check index
        ArrayList list = this.getTagList(false);
        // Only the contacts page has the phone-only action; a null or empty list does nothing.
        if (list == null || this.category != 0) return;
        int size = list.size();
        if (size <= 0) return;

        // Sized for the case where every row is cleared; count tracks how many IDs were actually
        // stored.
        int[] idBuffer = new int[size];
        int count = 0;
        for (int i = 0; i < size; ++i) {
            // For "read only" item, leave it selected
            com.prilaren.cvc.config2.SearchState obj =
                    (com.prilaren.cvc.config2.SearchState) list.get(i);
            // Read-only rows keep their check, and rows already unselected are skipped; every
            // other row is unchecked and its position collected. Example: rows A (read-only), B
            // (enabled), C (disabled) give count 1 with B's position.
            if (obj.readOnly || !obj.enabled) continue;

            // Add into a buffer for storing, and save database ID
            idBuffer[count++] = obj.position;
            this.tagAdapter.setChecked(false, i);
        }

        
        if (count <= 0) return;
        // The IDs are copied into an exact-length array, and their flags are cleared in the
        // database in one call.
        int[] idBufferFinal = new int[count];
        System.arraycopy(idBuffer, 0, idBufferFinal, 0, count);
        this.dbManager.clearObjectFlags(idBufferFinal);
        
    }

    // ******************* Context menu *******************

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo elemInfo) {
        // Only the tag list has a context menu; for other views nothing is added.
        if (view != this.tagListView)
            return;

        // Get voice tag according to ID
        com.prilaren.cvc.config2.SearchState dbObj = this.getSelectedTag();

        menu.clear();
        // Create menu
        if (dbObj != null) {
            String temp = VocabSetting.getSettingString("IDS_RECORD_VTAG");
            // Play speaks the row's text, so it is enabled only when VocabSetting.isReadable
            // accepts that text.
            menu.add(0, MENU_PLY, 0, VocabSetting.getSettingString("IDS_PLAY")).setEnabled(
                    VocabSetting.isReadable(dbObj.text));
            // The record entry is omitted when its label is empty, so findItem(MENU_TRN) below may
            // return null.
            if (temp != null && temp.length() > 0)
                menu.add(0, MENU_TRN, 0, temp);
            // Playing and deleting a recorded tag are offered only when hidden is true, which
            // setTrainedTags sets on tags with trained data.
            if (dbObj.hidden) {
                menu.add(0, MENU_PLY_VTAG, 0, VocabSetting.getSettingString("IDS_PLAY_VTAG"));
                menu.add(0, MENU_DEL, 0, VocabSetting.getSettingString("IDS_DELETE_VTAG"));
            }
            // The toggle label follows the current enabled flag; the item is disabled for rows the
            // adapter marks unselectable.
            menu.add(0, MENU_SEL, 0,
                    VocabSetting.getSettingString(dbObj.enabled ?
                            "IDS_UNSELECT":"IDS_SELECT")).setEnabled(
                                    this.tagAdapter.isSelectable(this.selectedPos));
        }
        else
            Logger.error("DBObjectInfo is null");
        MenuItem record = menu.findItem(MENU_TRN);
        // Record is enabled or disabled according to recordEnabled, which starts as true.
        if (record != null)
            record.setEnabled(this.recordEnabled);
    }

    // ******************* Position indicator *******************

    public void onScroll(AbsListView view, int first, int visible, int total) {
        // The indicator follows only real scrolling: nothing happens before onResume sets active,
        // or while the scroll state is idle (0).
        if (!this.active || this.scrollState == 0)
            return;

        // Get initial char of item at given position
        String s = this.tagAdapter.getTagAt(first).text;
        // Rows with empty text leave the indicator unchanged.
        if (s.length() <= 0)
            return;
        char initial = s.charAt(0);

        // Update position indicator
        // Make it visible
        if (!this.indicatorVisible) {
            this.indicatorVisible = true;
            this.positionIndicator.setVisibility(View.VISIBLE);
        }
        // Set the initial of current item
        this.positionIndicator.setText(Character.valueOf(initial).toString());

        // Reset timer
        this.handler.removeCallbacks(this.hideIndicatorTask);
        // Each scroll event restarts the 2000 ms delay before hideIndicatorTask runs.
        this.handler.postDelayed(this.hideIndicatorTask, 2000);
    }

    // Remember the scroll state
    public void onScrollStateChanged(AbsListView view, int state) {
        this.scrollState = state;
    }

    // Hide position indicator
    void hideIndicator() {
        if (!this.indicatorVisible)
            return;

        // Make it invisible
        this.indicatorVisible = false;
        this.positionIndicator.setVisibility(View.INVISIBLE);
    }

    // ******************* Context menu *******************

    public boolean onContextItemSelected(MenuItem item) {
        Logger.debug("[onContextItemSelected] Menu item %d clicked at %d", item.getItemId(),
                this.selectedPos);
        return this.handleContextItem(item.getItemId());
    }

    // Handles the context menu item with the given ID
    private boolean handleContextItem(int itemID) {
        PlaybackController playback;
        com.prilaren.cvc.config2.SearchState dbObj;

        boolean result = true;
        switch (itemID) {
        case MENU_PLY:
            // Every action below except MENU_SEL needs a row in selectedPos. With -1 it does
            // nothing, but it still reports the item as handled.
            if (this.selectedPos < 0)
                break;
            dbObj = this.getSelectedTag();
            // Playback needs the shared controller from LangResourceHelper; if none is returned,
            // nothing is queued.
            playback = LangResourceHelper.getCallback();
            if (dbObj != null && playback != null) {
                // The queue is cleared first, so only this row's text is played.
                playback.clearQueue();
                // Add the text of the selected item
                playback.addSpeech(dbObj.text, 1);
                playback.startPlayback(false, false);
            }
            break;
        case MENU_TRN:
            if (this.selectedPos < 0)
                break;
            dbObj = this.getSelectedTag();
            if (dbObj == null || this.recorder == null)
                break;
            // Start recorder
            this.frameCount = 0;this.trainingPass = 0;
            // Training start: both counters are reset to 0 and the prompt shows the quoted tag
            // text plus the first-pass instruction. The duration is set to 10.0, and results then
            // arrive as handler messages.
            this.recorder.setMessage("\""+dbObj.text+"\"\n"+
                    VocabSetting.getSettingString("IDS_FIRST_TAG"));
            this.recorder.setDuration(10.0f);
            // The dialog is shown before start, so onCreateDialog has already set dialogShowing
            // and onPause can stop the recorder.
            this.showDialog(RECORD_DIALOG);
            this.recorder.start();
            // Wait for message of recorder
            break;
        case MENU_PLY_VTAG:
            if (this.selectedPos < 0)
                break;
            dbObj = this.getSelectedTag();
            // Only rows with a recorded tag (hidden true) have voice data to load.
            if (dbObj == null || !dbObj.hidden)
                break;
            try {
                // Load errors are logged and swallowed, and a null data field also plays nothing.
                this.dbManager.loadVoiceData(dbObj);
                // Play voice tag
                playback = LangResourceHelper.getCallback();
                if (dbObj.data != null && playback != null) {
                    playback.clearQueue();
                    // Add the audio that is loaded from database according to ID
                    playback.addAudio(dbObj.data);
                    playback.startPlayback(false, false);
                }
            } catch (Exception e) {
                Logger.error("[onContextItemSelected] MENU_PLY: ", e);
            }
            break;
        case MENU_DEL:
            if (this.selectedPos < 0)
                break;
            dbObj = this.getSelectedTag();
            if (dbObj == null || this.tagAdapter == null || this.dbManager == null)
                break;
            // Deleting clears hidden and the trained mark; a row whose text isReadable rejects
            // also becomes unselectable.
            dbObj.hidden = false;
            if (!VocabSetting.isReadable(dbObj.text))
                this.tagAdapter.setSelectable(false, this.selectedPos);
            this.tagAdapter.setTrained(false, this.selectedPos);
            // A failed delete is only logged; the in-memory row and adapter have already been
            // changed.
            if (this.dbManager.deleteTrainedData(dbObj.bufferSize, dbObj.position))
                Logger.debug("[onContextItemSelected] MENU_DEL -> Delete %d", dbObj.position);
            else
                Logger.warn("[onContextItemSelected] MENU_DEL -> deleteTrainedData fail: %d",
                        dbObj.position);
            break;
        case MENU_SEL:
            // toggleSelection itself deals with an invalid selectedPos.
            this.toggleSelection(this.selectedPos);
            break;
        default:
            result = false;break;
        }
        return result;
    }

    // ******************* Interfaces *******************
    // StringFilter interface
    @Override
    public final boolean accept(String word) {
        // Words are filtered by the same readability check that enables the Play entry.
        return VocabSetting.isReadable(word);
    }

    // ListSelection interface
    @Override
    public final void toggleSelection(int position) {
        // When the position is out of range, getSelectedTag returns null and selectedPos is reset
        // to -1. Otherwise a selectable row flips enabled in both the database and the adapter.
        // Example: enabled true becomes false, setObjectFlag gets false and the box is unchecked.
        this.selectedPos = position;
        com.prilaren.cvc.config2.SearchState dbObj = this.getSelectedTag();
        if (dbObj == null)
            this.selectedPos = -1;
        // Set state
        else if (this.tagAdapter.isSelectable(this.selectedPos)) {
            dbObj.enabled = !dbObj.enabled;
            this.dbManager.setObjectFlag(dbObj.bufferSize, dbObj.position, dbObj.enabled);
            this.tagAdapter.setChecked(dbObj.enabled, this.selectedPos);
        }
    }

    // ******************* Database *******************

    // Read trained voice tags from the database
    protected static ArrayList loadAllTags(Context caller) {
        // A fresh DatabaseManager means callers need no activity instance; addLocked true keeps
        // only tags whose hidden flag is set.
        com.prilaren.cvc.config2.DatabaseManager manager = new
                com.prilaren.cvc.config2.DatabaseManager(caller);
        return VoiceTagBase.collectTags(manager, true);
    }

    // Use DB Manager to get all data objects to the given data storage
    private static ArrayList collectTags(com.prilaren.cvc.config2.DatabaseManager dbMng,
            boolean addLocked) {
        // Create list
        ArrayList dataStore = new ArrayList<com.prilaren.cvc.config2.SearchState>();
        // Define non-specific type IDs
        int typeList[] = new int[]{
                1,
                2,
                4,
                8,
                16,
                32
        };

        // A null manager yields an empty list. Otherwise each of the six type codes is queried
        // with true; with addLocked set only hidden objects are kept, and with it false every
        // returned object is kept.
        if (dbMng == null)
            Logger.error("[getData] Error: DatabaseMgr is null");
        else
            for (int type : typeList) {
                // All tags
                ArrayList temp = dbMng.getObjectsOfType(type, true);
                // Add storable object into list
                for (Object item : temp) {
                    com.prilaren.cvc.config2.SearchState obj =
                            (com.prilaren.cvc.config2.SearchState) item;
                    if (!addLocked || obj.hidden)
                        dataStore.add(obj);
                }
            }

        // Return restored list
        return dataStore;
    }

    /** Returns list of voice tags according to current category. */
    ArrayList getTagList(boolean force) {
        // Returns the current category's cached list, loading and sorting it with TextComparator
        // on first use or when force is true. An unknown category or spinner position returns a
        // new empty list.
        ArrayList result = new ArrayList();
        switch (this.category) {
        case 0:
            if (force || this.contactTags == null) {
                // Contacts
                this.contactTags = this.dbManager.getObjectsOfType(
                        1, false);
                Collections.sort(this.contactTags,
                        new com.prilaren.cvc.config2.TextComparator());
            }
            // The cached list itself is returned, so selectedPos indexes into this same sorted
            // order.
            result = this.contactTags;
            break;
        case 1:
            if (force || this.cachedApps == null) {
                // Application/activities
                this.cachedApps = this.dbManager.getObjectsOfType(
                        2, false);
                Collections.sort(this.cachedApps,
                        new com.prilaren.cvc.config2.TextComparator());
            }
            result = this.cachedApps;
            break;
        case 2:
            // The spinner position picks the media sub-list, in the order the entries were added
            // in onCreate.
            switch (this.categorySpinner.getSelectedItemPosition()) {
            case 0:
                if (force || this.cachedSongs == null) {
                    // Songs
                    this.cachedSongs = this.dbManager.getObjectsOfType(
                            4, false);
                    Collections.sort(this.cachedSongs,
                            new com.prilaren.cvc.config2.TextComparator());
                }
                result = this.cachedSongs;
                break;
            case 1:
                if (force || this.cachedAlbums == null) {
                    // Albums
                    this.cachedAlbums = this.dbManager
                            .getObjectsOfType(8, false);
                    Collections.sort(this.cachedAlbums,
                            new com.prilaren.cvc.config2.TextComparator());
                }
                result = this.cachedAlbums;
                break;
            case 2:
                if (force || this.cachedArtists == null) {
                    // Artists
                    this.cachedArtists = this.dbManager.getObjectsOfType(
                            16, false);
                    Collections.sort(this.cachedArtists,
                            new com.prilaren.cvc.config2.TextComparator());
                }
                result = this.cachedArtists;
                break;
            case 3:
                if (force || this.cachedPlaylists == null) {
                    // Play lists
                    this.cachedPlaylists = this.dbManager
                            .getObjectsOfType(32, false);
                    Collections.sort(this.cachedPlaylists,
                            new com.prilaren.cvc.config2.TextComparator());
                }
                result = this.cachedPlaylists;
                break;
            }
            break;
        }
        return result;
    }

    /** Returns voice tag according to current category and tag ID */
    com.prilaren.cvc.config2.SearchState getSelectedTag() {
        // Return null if buffer or voice tag is unknown.
        com.prilaren.cvc.config2.SearchState result = null;

        // Get list of current category
        ArrayList tagList = this.getTagList(false);
        if (tagList != null) {
            // Positions outside the current list, including the default -1, are logged and give
            // null.
            if (this.selectedPos >= 0 && this.selectedPos < tagList.size())
                result = (com.prilaren.cvc.config2.SearchState) tagList.get(
                        this.selectedPos);
            else Logger.error("Invalid index: %d", this.selectedPos);
        }
        return result;
    }

    // After a reload: shows the list, or the empty text when there are no tags, and hides the
    // search box when there is nothing to search (as onCreate does).
    void refreshEmptyView() {
        ArrayList list = this.getTagList(false);
        // A null list counts as empty.
        boolean isListEmpty = list == null || list.size() <= 0;
        if (isListEmpty) {
            this.tagListView.setVisibility(View.GONE);
            if (this.category == 0)
                this.emptyText.setText(VocabSetting.getSettingString("IDS_NO_CONTACTS"));
            else
                this.emptyText.setText(VocabSetting.getSettingString("IDS_NO_DATA"));
            this.emptyText.setVisibility(View.VISIBLE);
        } else {
            this.tagListView.setVisibility(View.VISIBLE);
            this.emptyText.setVisibility(View.GONE);
        }
        this.queryInput.setVisibility(isListEmpty ? View.GONE : View.VISIBLE);
    }

    // Write the list of trained voice tags into database.
    protected static boolean setTrainedTags(Context ctx, ArrayList trainedTags) {
        // Marks stored tags as trained and saves their recordings. Each input tag is matched to a
        // stored object by bufferSize, text and position, and inputs with no match are skipped.
        com.prilaren.cvc.config2.DatabaseManager manager =
                new com.prilaren.cvc.config2.DatabaseManager(ctx);
        com.prilaren.cvc.config2.SearchState trained;
        // Associate existing DBObjectInfo and newly created one
        ArrayList storedObjects = VoiceTagBase.collectTags(manager, false);
        // collectTags was called with false, so stored objects are matched whether or not they
        // were trained before.
        for (Object item : trainedTags) {
            com.prilaren.cvc.config2.SearchState dbObj =
                    (com.prilaren.cvc.config2.SearchState) item;

            // Find stored object with the same buffer size, text, and DB ID in the stored list
            trained = null;
            for (Object item2 : storedObjects) {
                com.prilaren.cvc.config2.SearchState stored =
                        (com.prilaren.cvc.config2.SearchState) item2;
                // compareTo equal to 0 requires identical text, case included.
                if (dbObj.bufferSize == stored.bufferSize &&
                        dbObj.text.compareTo(stored.text) == 0 &&
                        dbObj.position == stored.position) {
                    trained = stored;
                    break;
                }
            }

            if (trained != null) {
                // Set flag to mark hide
                trained.hidden = true;
                // The write uses the stored object's bufferSize and position with the input tag's
                // indices and data. The first failed write returns false, and earlier writes are
                // left in place.
                if (manager.addTrainedData(trained.bufferSize, trained.position, dbObj.indices,
                        dbObj.data) == false) {
                    Logger.error("[setTrainedTags] addTrainedData() fail");
                    return false;
                }
            }
        }
        // Also returns true when trainedTags is empty or nothing matched.
        return true;
    }

    // ******************* Bluetooth *******************
    public final void releaseBluetooth() {
        // Repeat calls do nothing, because the helper is set to null after release; btWaiting is
        // cleared along with it.
        if (this.bluetoothHelper != null) {
            Logger.debug("releaseBluetooth()");
            this.btWaiting = false;
            com.prilaren.utility.HeadsetConnector.release(this.bluetoothHelper);
            this.bluetoothHelper = null;
        }
    }

}
