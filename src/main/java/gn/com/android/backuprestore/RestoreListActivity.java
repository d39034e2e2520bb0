/*
 * Shows the backup files found on storage as a list, lets the user pick one and start a restore,
 * and offers delete, rename and details actions on the files. The list comes from
 * GBKStorageManager, sorted by the comparator below, and the same fileItemList field is reloaded
 * by updateData, deleteOver and onCreateView and then read by updateViews. Normal mode picks one
 * file through the adapter's radio choice, while a long press on the ListView starts a modal
 * action mode. Entering and leaving that mode is announced through ListModeChangeNotifier to both
 * the adapter and modeChangeObserver, which swaps the bottom panels. Deletes run on a worker
 * thread that reports back through the handler, and storage broadcasts trigger a reload.
 */
package gn.com.android.backuprestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gn.com.android.backuprestore.business.TaskManager.BackupOperationType;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.StopFlag;
import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.storage.FileItem;
import gn.com.android.backuprestore.storage.GBKStorageManager;
import gn.com.android.backuprestore.util.CountListenHashSet;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This activity is the select-list of backup file,
 * every item is a directory,which contains subdirectory
 * for different backup data
 */

public class RestoreListActivity extends Fragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        View.OnClickListener {

    /**
     * Log tag passed to every LogUtils call in this fragment.
     */
    private static final String TAG = "RestoreListActivity2";
    private LinearLayout dividerLayout, dividerLayoutBottom;
    private ListView listView;
    private RestoreFileListAdapter adapter;
    private Button btnRestore;
    private StorageChangeReceiver storageChangeReceiver;
    /**
     * Guards the restore button: set to 1 once a restore is launched so later taps are ignored,
     * and put back to 0 in onResume.
     */
    private int RestoreButtonClickCount = 0;
    /**
     * Current sorted list of backup files; replaced wholesale on each reload and handed to the
     * adapter, and its size decides whether the empty placeholder is shown.
     */
    private List<FileItem> fileItemList = new ArrayList<FileItem>();
    /**
     * Progress dialog shown while files are deleted; deleteOver dismisses it and clears this
     * field.
     */
    private AlertDialog dialog;
    // UI
    private Button selectCountTextView;
    private ImageButton deleteButton;
    private ImageButton renameButton;
    private ImageButton cancelMultiSelectModeButton;
    private LinearLayout normalBottomPanel;
    private RelativeLayout multiSelectBottomPanel;
    private RelativeLayout noFileOrSdcardLayout;
    private RelativeLayout mainLayout;

    // data
    private int mSelectCount = 0;
    /**
     * The multi-select action mode while it is open, or null; exitMultiMode and deleteOver use it
     * to close the mode from outside the callback.
     */
    private ActionMode mActionMode = null;
    /**
     * Largest allowed new file name, counted in bytes by the rename input filter.
     */
    private int FILENAME_MAX_LENGTH = 60;
    private Activity mActivity;
    private View mRootView;
    /**
     * Message codes the delete thread sends to the handler; both lead to the same refresh.
     */
    private static final int DELETE_DONE = 578;
    private static final int DELETE_ERR = 579;
    private CustomMenu.DropDownMenu mSelectionMenu;
    private MenuItem menuItem;
    private View mMultiSelectActionBarView;
    /**
     * Auto backups sort before manual ones, and within each kind newer files come first. Ties
     * return 0. For example, timeA=2000 and timeB=1000 give timeB - timeA = -1000, so A (the
     * newer) sorts first.
     */
    private Comparator<FileItem> comparator = new Comparator<FileItem>() {
        public int compare(FileItem file1, FileItem file2) {
            long timeA = 0;
            long timeB = 0;
            // If getLastModified throws, any time not yet read stays 0 and the comparison goes on
            // with that value.
            try {
                timeA = file1.getLastModified();
                timeB = file2.getLastModified();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // getActivity() is called on every comparison, so sorting only works while the
            // fragment is attached; Utils.isAutoTask classifies each file from its timestamp
            // alone.
            boolean isAutoBackupA = Utils.isAutoTask(getActivity(), timeA);
            boolean isAutoBackupB = Utils.isAutoTask(getActivity(), timeB);
            if (isAutoBackupA) {
                if (!isAutoBackupB) {
                    return -1;
                } else { // both are auto,so compare modify time
                    long compareValue = timeB - timeA;
                    if (compareValue <= 0) {
                        return compareValue < 0 ? -1 : 0;
                    }
                }
            } else {
                if (!isAutoBackupB) { // both are manual
                    long compareValue = timeB - timeA;
                    if (compareValue <= 0) {
                        return compareValue < 0 ? -1 : 0;
                    }
                }
            }

            // Reached when A is manual and B is auto, or when both are the same kind and B is
            // newer, so A sorts after B.
            return 1;

        }
    };

    /**
     * A Handler built with no arguments is bound to the looper of the thread that creates the
     * fragment, so deleteOver runs there even though the delete thread posts the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Success and failure share one path: the list is reloaded from storage either way, so
            // files that did get deleted disappear and the rest stay.
            switch (msg.what) {
            case DELETE_DONE:
                deleteOver();
                break;
            case DELETE_ERR:
                deleteOver();
                break;
            default:
                break;
            }
        }

    };

    /**
     * Listen for the mode change
     */
    private ListModeChangeNotifier.ModeChangeObserver modeChangeObserver = new ListModeChangeNotifier.ModeChangeObserver() {

        // Called by ListModeChangeNotifier; the adapter is registered with the same notifier and
        // receives the same mode flag.
        @Override
        public void modeChange(boolean multiSelectMode) {
            if (multiSelectMode) { // Multi select
                LogUtils.logd(TAG,
                        Utils.getFunctionName()
                                + " multiSelect mode ,multiSelectMode = "
                                + multiSelectMode);
                multiSelectBottomPanel.setVisibility(View.VISIBLE);
                normalBottomPanel.setVisibility(View.GONE);
            } else { // Normal mode
                LogUtils.logd(TAG,
                        Utils.getFunctionName()
                                + " normal mode "
                                + "  ,multiSelectMode = " + multiSelectMode);
                multiSelectBottomPanel.setVisibility(View.GONE);
                normalBottomPanel.setVisibility(View.VISIBLE);
                // Leaving multi-select reloads the files from storage so the list reflects any
                // delete or rename made while the mode was open.
                updateData();
                updateViews();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogUtils.log(TAG, Utils.getFunctionName());
        // The root view must be inflated and initViews run before anything below, since
        // updateViews and the listeners read the view fields it sets.
        mRootView = inflater.inflate(R.layout.restore_file_list, container,
                false);
        mActivity = getActivity();
        initViews(mRootView);
        multiSelectBottomPanel
                .setBackgroundResource(R.drawable.cab_background_bottom_holo_dark);
        if (dividerLayout != null)
            dividerLayout.setVisibility(View.GONE);
        if (dividerLayoutBottom != null)
            dividerLayoutBottom.setVisibility(View.GONE);

        // First load of the file list; the adapter below is built on this list.
        fileItemList = GBKStorageManager.getInstance(mActivity).getFilesList(
                comparator);

        adapter = new RestoreFileListAdapter(mActivity, fileItemList);
        // The adapter reports every change in its multi-select set size here, which keeps the
        // action bar title and the delete and rename buttons in step with the selection.
        adapter.setSelectedCountChangeListener(new CountListenHashSet.OnSetCountChangeListener() {

            @Override
            public void onSetCountChange(int size) {
                updateUI();

            }

        });
        // Runs after the adapter exists because updateViews reads adapter.getFileSelected().
        updateViews();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Modal multiple choice makes a long press open the action mode handled by
        // MultiChoiceModeCallback.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new MultiChoiceModeCallback());
        // The receiver and both observers registered here are released in onDestroyView, one
        // registration for each created view.
        registerStorageChangeReceiver();
        ListModeChangeNotifier.getInstance().registerObserver(adapter);
        ListModeChangeNotifier.getInstance().registerObserver(modeChangeObserver);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        LogUtils.log(TAG, Utils.getFunctionName());
        // Closing the action mode first lets onDestroyActionMode announce normal mode while the
        // observers are still registered.
        exitMultiMode();
        getActivity().unregisterReceiver(storageChangeReceiver);

        // clear the listener ref, or the memory leak will happen
        ListModeChangeNotifier.getInstance().unRegisterObserver(adapter);
        ListModeChangeNotifier.getInstance().unRegisterObserver(modeChangeObserver);
        super.onDestroyView();

    }

    /**
     * Runs on the handler's thread after the delete thread finishes. It closes the progress
     * dialog, reloads the list, empties the adapter's multi-select set and then closes the action
     * mode, which in turn announces normal mode and reloads once more through modeChangeObserver.
     */
    private void deleteOver() {

        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            fileItemList = GBKStorageManager.getInstance(mActivity)
                    .getFilesList(comparator);
            adapter.updateData(fileItemList);
            adapter.clearFileItemsHashSet();
            updateViews();
            if (adapter != null && adapter.isMultiSelectMode()) {
                ActionMode actionMode = getActionMode();
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        } catch (Exception e) {
            // Any failure during the refresh is only logged, so the progress dialog may already be
            // gone while the list is stale.
            Log.e(TAG, "", e);
        }

    }
    /**
     * Only acts in multi-select mode. The title shows the selected count, and the select-all item
     * reads select all while fewer than all rows are chosen, otherwise unselect all; for example 2
     * of 5 selected shows select all, 5 of 5 shows unselect all.
     */
    public void updateUI(){
        if(adapter != null && adapter.isMultiSelectMode()) {
            mSelectCount = adapter.getMultiCount();
            if(mSelectionMenu!=null)
            mSelectionMenu.setTitle(getActivity().getString(R.string.gn_select_backuprestore_more,mSelectCount));
            if(menuItem!=null){
                int all = adapter.getCount();
                int current = adapter.getMultiCount();
                if(current<all){
                    menuItem.setTitle(getResources().getString(R.string.select_all));
                }else{
                    menuItem.setTitle(getResources().getString(R.string.unselect_all));
                }
            }
            // Delete needs at least one selected file and rename exactly one, so 0 disables both,
            // 1 enables both and 2 or more enables only delete.
            if (mSelectCount == 0) {
                deleteButton.setEnabled(false);
                renameButton.setEnabled(false);
                deleteButton
                        .setImageResource(R.drawable.delete_icon_disable);
                renameButton
                        .setImageResource(R.drawable.rename_icon_disable);
            } else if (mSelectCount == 1) {
                deleteButton.setEnabled(true);
                renameButton.setEnabled(true);
                deleteButton
                        .setImageResource(R.drawable.delete_icon);
                renameButton.setImageResource(R.drawable.rename_icon);
            } else {
                deleteButton.setEnabled(true);
                renameButton.setEnabled(false);
                deleteButton
                        .setImageResource(R.drawable.delete_icon);
                renameButton
                        .setImageResource(R.drawable.rename_icon_disable);
            }
        }
    }
    @Override
    public void onResume() {
        LogUtils.log(TAG, Utils.getFunctionName());
        super.onResume();
        // Returning from the restore progress screen re-arms the restore button.
        RestoreButtonClickCount = 0;
        // Files may have changed while the fragment was in the background, so the list is reloaded
        // each time it resumes.
        updateData();
        updateViews();
        // If the adapter is no longer in multi-select, any stored action mode left open is
        // finished so the UI and adapter agree.
        if (adapter != null && !adapter.isMultiSelectMode()) {
            LogUtils.log(TAG, Utils.getFunctionName() + "exitMultiMode");
            exitMultiMode();
        }

    }


    /**
     * Update views when list is empty or not,like ONLY adjust UI
     */
    private void updateViews() {

        LogUtils.log(TAG, Utils.getFunctionName());

        // An empty list shows the placeholder; its icon and text tell apart no usable storage from
        // storage with no backup files.
        if (fileItemList.size() == 0) {
            LogUtils.log(TAG, Utils.getFunctionName()
                    + "fileItemList.size() == 0");

            noFileOrSdcardLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
            // no storage available
            if (!GBKStorageManager.getInstance(getActivity().getApplication())
                    .isAnyStorageCanUse()) {
                ImageView emptyFileImageView = (ImageView) noFileOrSdcardLayout
                        .findViewById(R.id.no_file_or_sdcard_imageview);
                emptyFileImageView.setImageResource(R.drawable.ic_mp_sd_card);
                TextView textView = (TextView) noFileOrSdcardLayout
                        .findViewById(R.id.no_file_or_sdcard_text);
                textView.setText(R.string.no_storage);

                // can not find sdcard,exit multi-mode if any
                exitMultiMode();

            } else {
                ImageView emptyFileImageView = (ImageView) noFileOrSdcardLayout
                        .findViewById(R.id.no_file_or_sdcard_imageview);
                emptyFileImageView.setImageResource(R.drawable.no_file);
                TextView textView = (TextView) noFileOrSdcardLayout
                        .findViewById(R.id.no_file_or_sdcard_text);
                textView.setText(R.string.no_backup_file);
            }

        } else {
            noFileOrSdcardLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }
        // Restore is enabled only while the adapter reports a single selected file.
        btnRestore.setEnabled(!(adapter.getFileSelected() == null));
    }

    /**
     * Refresh our data in views
     */
    private void updateData() {
        fileItemList = GBKStorageManager.getInstance(mActivity).getFilesList(
                comparator);
        adapter.updateData(fileItemList);
    }

    @Override
    public void onPause() {
        LogUtils.log(TAG, Utils.getFunctionName());
        super.onPause();
    }

    /**
     * Finds every view used by the fragment and wires the click and long-click handlers; must run
     * before any method that touches these fields.
     */
    private void initViews(View view) {
        LogUtils.log(TAG, Utils.getFunctionName());

        dividerLayout = (LinearLayout) view.findViewById(R.id.divider);
        dividerLayoutBottom = (LinearLayout) view
                .findViewById(R.id.bottom_restore_layout_divider);
        listView = (ListView) view.findViewById(R.id.backup_file_list);
        btnRestore = (Button) view.findViewById(R.id.restore_button);
        btnRestore.setOnClickListener(this);

        selectCountTextView = (Button) view.findViewById(R.id.tip_text);
        selectCountTextView.setOnClickListener(this);

        multiSelectBottomPanel = (RelativeLayout) view
                .findViewById(R.id.bottom_tools_panel);
        normalBottomPanel = (LinearLayout) view
                .findViewById(R.id.bottom_restore_layout);

        cancelMultiSelectModeButton = (ImageButton) view
                .findViewById(R.id.cancel_button);

        deleteButton = (ImageButton) view.findViewById(R.id.delete_button);
        renameButton = (ImageButton) view.findViewById(R.id.rename_button);
        mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);
        noFileOrSdcardLayout = (RelativeLayout) view
                .findViewById(R.id.no_file_or_sdcard_layout);

        cancelMultiSelectModeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                exitMultiMode();

            }

        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delete acts on the adapter's multi-select set; an empty set only shows a tip.
                final Set<FileItem> files = adapter
                        .getFileSelectedInMultiMode();
                if (files.size() == 0) {
                    showTips(R.string.delete_file_select_none);

                } else {
                    showDeleteDialog(files);
                }
            }

        });

        renameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Collects every file's name with its last four characters, the length of .gbk,
                // cut off, so the dialog can compare bare names for clashes.
                List<FileItem> allFiles = adapter.getAllFiles();
                Iterator<FileItem> iterator = allFiles.iterator();
                HashSet<String> allFileNames = new HashSet<String>();
                while (iterator.hasNext()) {
                    FileItem next = iterator.next();
                    String fileName = next.getFileName();
                    fileName = fileName.substring(0, fileName.length() - ".gbk".length());
                    allFileNames.add(fileName);
                }

                String fileNeedRename = "";
                Set<FileItem> files = adapter
                        .getFileSelectedInMultiMode();
                // Rename needs exactly one selected file; zero or several only show a tip.
                if (files.size() == 0) {
                    showTips(R.string.rename_select_none);
                } else if (files.size() > 1) {
                    showTips(R.string.rename_select_multi);
                } else { // renameTextInputDialog
                    if(files.iterator().hasNext()){
                        FileItem next = files.iterator().next();
                        fileNeedRename =  next.getFileName() ;
                    }
                    // Cuts four characters again so the dialog edits the name without its .gbk
                    // suffix.
                    fileNeedRename = fileNeedRename.substring(0, fileNeedRename.length()-4);
                    TextInputDialog dialog;
                    dialog = new TextInputDialog(mActivity,
                            getString(R.string.rename_title),
                            fileNeedRename,allFileNames, new OnFinishListener() {

                                @Override
                                public boolean onFinish(String text) {

                                    // The item is taken out of the selection set before it is
                                    // renamed and put back after, so the set never holds it while
                                    // its name changes; the list is then reloaded from storage.
                                    Set<FileItem> files = adapter
                                            .getFileSelectedInMultiMode();
                                    Iterator<FileItem> iterator = files.iterator();
                                    if (iterator.hasNext()) {
                                        FileItem next = iterator.next();
                                        adapter.removeFileItemFromHashSet(next);
                                        boolean res = next.rename(text +".gbk"); // complete the file name
                                        adapter.addFileItemToHashSet(next);
                                        updateData();
                                        // The action mode is closed only when the rename
                                        // succeeded; a failed rename leaves multi-select open.
                                        if (res && adapter != null
                                                && adapter.isMultiSelectMode()) { // finish
                                            ActionMode actionMode = getActionMode();
                                            if (actionMode != null) {
                                                actionMode.finish();
                                            }
                                        }
                                    }
                                 // Returning true tells the dialog to dismiss itself whatever the
                                 // rename result.
                                 return true;
                                }
                            });
                    dialog.show();
                    // Must follow show(), because the edit text and the done button are created in
                    // the dialog's onCreate, which runs during show().
                    dialog.setTextChangedCallbackForInputDlg();

                }

            }
        });
        
        // Long presses on the tool buttons only show a toast naming the action.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mActivity, "   "+getString(R.string.long_click_delete_icon), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        renameButton.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mActivity, " "+getString(R.string.long_click_rename_icon), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Show delete dialog
     */
    public void showDeleteDialog(final Set<FileItem> files) {
        // The OK button first shows the progress dialog and then starts the delete thread; cancel
        // does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, 6);
        builder.create();
        builder.setTitle(R.string.delete_file_title);
        builder.setMessage(R.string.delete_file_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                showDeleteProgressDialog();
                DeleteFileThread deleteThread = new DeleteFileThread(handler,
                        files);
                deleteThread.start();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * The dialog cannot be cancelled by touch or back, so it stays up until deleteOver dismisses
     * it through the shared dialog field.
     */
    private void showDeleteProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        View view = LayoutInflater.from(mActivity).inflate(
                R.layout.progress_dialog, null);
        builder.setView(view);
        TextView textView = (TextView) view
                .findViewById(R.id.textview_progress);
        textView.setText(R.string.delete_progress);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Menu for one file with two entries: delete, which wraps the file in a one-element set and
     * reuses the delete confirmation, and details, which opens FileDetailActivity with the file's
     * path.
     */
    private void showOPerateDialog(final FileItem file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.create();
        String title = file.getWorkedFileName();
        // Titles longer than 19 characters are cut to their first 19; a 25-character name shows
        // only its first 19.
        if (title.length() > 19) {
            title = title.substring(0, 19);
        }
        builder.setTitle(title);

        String[] items = {
                getString(R.string.delete),
                getString(R.string.details),
        };
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                switch (arg1) {
                case 0: {
                    CountListenHashSet<FileItem> fileItems = new CountListenHashSet<FileItem>();
                    fileItems.add(file);
                    showDeleteDialog(fileItems);
                    break;
                }
                case 1: {
                    Intent intent = new Intent(mActivity,
                            FileDetailActivity.class);
                    String path = null;
                    if (file != null) {
                        path = file.getPath();
                    }
                    intent.putExtra("path", path);
                    startActivity(intent);
                    break;
                }
                default:
                    break;
                }
            }
        });
        builder.show();
    }

    /**
     * Callback for the rename dialog; a true result makes the dialog dismiss itself.
     */
    public static interface OnFinishListener {
        // When sure is clicked ,onFinish will execute
        public boolean onFinish(String text);
    }

    /**
     * Rename dialog that edits a bare file name, checks it against the names of all listed files,
     * and limits typed input by byte length and allowed characters.
     */
    public class TextInputDialog extends AlertDialog {

        private String mTitle;
        private String mInputText;
        private OnFinishListener mListener;
        private View mView;
        private Context mContext;
        private EditText mEditText;
        private Button mDlgBtnDone = null;
        private String originalFileName;
        /**
         * Bare names of every listed file, used to reject a new name that clashes with another
         * file.
         */
        private Set<String> fileNameSet = new HashSet<String>();

        public TextInputDialog(Context context, String title, String text,HashSet<String> allFileNames,
                OnFinishListener listener) {
            super(context);
            mTitle = title;
            mListener = listener;
            mInputText = text;
            mContext = context;
            // Kept apart from mInputText, which is overwritten with the user's entry, so the
            // file's own name is never reported as a clash.
            originalFileName = text;
            fileNameSet = allFileNames;
        }

        public String getInputText() {
            return mInputText;
        }
        /**
         * True only when the new name matches some listed name and differs from the original, so
         * keeping the same name is accepted; for example with files a and b, renaming a to b is a
         * clash but a to a is not.
         */
        public boolean existSameFileName(String newFileName) {
            for (String aName : fileNameSet) {
                if(newFileName.equals(aName) && (!newFileName.equals(originalFileName))){
                    return true;
                }
            }
            return false;
        }
        /**
         * The view and buttons are set before super.onCreate, which builds the dialog's content
         * from them; the positive button can only be fetched afterwards.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            LayoutInflater inflater = getLayoutInflater();
            mView = inflater.inflate(R.layout.rename_alertdialog, null);
            setTitle(mTitle);
            mEditText = (EditText) mView.findViewById(R.id.edittext_newfilename);
            mEditText.setText(mInputText);
            // The whole current name starts selected, so typing replaces it.
            mEditText.setSelection(0, mInputText.length());
            mEditText.setTextColor(Color.WHITE); 
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            setView(mView);
            setButton(DialogInterface.BUTTON_POSITIVE,
                    mContext.getString(android.R.string.ok),
                    new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Leading and trailing spaces are trimmed before the clash check
                                // and before the name reaches the listener.
                                mInputText = mEditText.getText().toString()
                                        .trim();

                                // The name is duplicated in the same folder or
                                // not
                                if (existSameFileName(mInputText)) {
                                    showTips(R.string.rename_filename_exists);
                                } else {
                                    if (mListener.onFinish(mInputText)) {
                                        dismiss();
                                    }
                                }
                            }
                        }
                    });
            setButton(DialogInterface.BUTTON_NEGATIVE,
                    mContext.getString(android.R.string.cancel), (OnClickListener) null);
            super.onCreate(savedInstanceState);
            this.mDlgBtnDone = getButton(DialogInterface.BUTTON_POSITIVE);
        }

        /**
         * Installs the byte-length filter and a watcher that keeps the done button in step with
         * the text; needs mEditText and mDlgBtnDone, so it must run after the dialog is shown.
         */
        public void setTextChangedCallbackForInputDlg() {

            setEditTextFilter(mEditText);

            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                    // Done is enabled only for text that is non-empty, not only spaces and free of
                    // / \ : * ? " < > |; for example "ab" enables it, "   " disables it, and "a:b"
                    // shows a toast and disables it.
                    if (s.toString().length() > 0 && !s.toString().matches(".*[/\\\\:*?\"<>|].*")) {
                        if (s.toString().trim().length() == 0) {
                            mDlgBtnDone.setEnabled(false);
                        } else {
                            mDlgBtnDone.setEnabled(true);
                        }
                    } else {
                        // empty text or invalid characters
                        if (s.toString().matches(".*[/\\\\:*?\"<>|].*")) {
                            Toast.makeText(
                                    mContext,
                                    mContext.getString(R.string.invalid_char_prompt),
                                    Toast.LENGTH_SHORT).show();
                        }
                        mDlgBtnDone.setEnabled(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });
        }

        private void setEditTextFilter(final EditText edit) {

            InputFilter filter = new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start,
                        int end, Spanned dest, int dstart, int dend) {

                    // Sizes are byte counts in the platform default charset, not character counts,
                    // so a multi-byte character uses up more of the limit than an ASCII one. The
                    // range that the edit replaces is left out of the current text.
                    String name = dest.subSequence(0, dstart).toString()
                            + dest.subSequence(dend, dest.length()); // name is the
                                                             // original name less the range
                    int oldNameSize = name.getBytes().length;
                    String seq = source.subSequence(start, end).toString();
                    int changedNameSize = seq.getBytes().length; // the add
                                                                 // value
                    int newFileNameSize = oldNameSize + changedNameSize;
                    // The filter returns null to accept the typed text and "" to reject it. It
                    // rejects when the new name would exceed FILENAME_MAX_LENGTH bytes. For
                    // example, a 58-byte name plus a 3-byte insert is 61 bytes and is rejected,
                    // and a 50-byte name plus a 20-byte paste is 70 bytes and is rejected too. A
                    // 10-byte name typed over a selected 58-byte one is 10 bytes and is accepted.
                    String result = null; // return null ,which means allows
                                          // change
                    if (newFileNameSize > FILENAME_MAX_LENGTH) { // result == ""
                                                                 // which
                                                                 // means
                                                                 // disallow
                        result = "";
                        Toast.makeText(
                                mContext,
                                mContext.getString(R.string.filename_maximum_prompt),
                                Toast.LENGTH_SHORT).show();
                    }

                    return result;
                }
            };
            // setFilters replaces any filters already on the edit text, leaving this one as the
            // only filter.
            edit.setFilters(new InputFilter[] { filter });
        }
    }

    /**
     * Short toast with a string resource, shared by the list actions and the rename dialog.
     */
    public void showTips(int tipsString) {
        Toast.makeText(mActivity, tipsString, Toast.LENGTH_SHORT).show();

    }

    /**
     * Deletes each selected file on its own thread and sends the handler exactly one message when
     * done.
     */
    public class DeleteFileThread extends Thread {

        private Set<FileItem> files;
        private Handler handler;

        public DeleteFileThread(Handler handler, Set<FileItem> files) {
            this.handler = handler;
            this.files = files;
        }

        @Override
        public void run() {
            Message msg = new Message();

            try {
                // The first exception ends the loop, so later files in the set are left in place
                // and the message becomes DELETE_ERR.
                for (FileItem fileItem : files) {
                    fileItem.deleteWholeDir();
                }
                msg.what = DELETE_DONE;
            } catch (Exception e) {
                Log.e(TAG, "DeleteFileThread.run()", e);
                msg.what = DELETE_ERR;
            }

            handler.sendMessage(msg);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.restore_button:

            // Only the first tap after onResume starts a restore; later taps fall through to the
            // break until the fragment resumes again.
            if (RestoreButtonClickCount == 0) {
                // check task is running or not
                if(ProgressCenter.getInstance().isRunning()){

                        // Picks the toast text from the running task's mode; the fragment then
                        // stops without starting anything.
                        int backuprestoreStatus=ProgressCenter.getInstance().getCurrentMode();
                        String is_running=getString(R.string.auto_backup_is_running);
                        // Any other mode keeps the auto-backup text.
                        if(backuprestoreStatus==BackupOperationType.MANUAL_BACKUP){
                            is_running=getString(R.string.backup_is_running);
                        }
                        else if(backuprestoreStatus==BackupOperationType.MANUAL_RESTORE){
                            is_running=getString(R.string.restore_is_running);
                        }
                        else if(backuprestoreStatus==BackupOperationType.AUTO_BACKUP){
                            is_running=getString(R.string.auto_backup_is_running);
                        }
                        Toast.makeText(getActivity(), is_running, Toast.LENGTH_SHORT).show();
                        break;
                  
                }

                // path stays null when no file is selected and is passed on unchanged to the
                // checks.
                String path = null;
                FileItem fileItem = adapter.getFileSelected();
                if (fileItem != null) {
                    path = fileItem.getPath();
                }

                // check num and the MD5 abstract
                if (CommonUtil.checkMD5(path)) {
                    LogUtils.logv(TAG, Utils.getThreadName()
                            + "verify md5 pass ");

                    // The data check returns a count of tasks; zero or less means the file holds
                    // no usable data and the restore is refused.
                    long tasks = CommonUtil.checkFileDate(path);
                    if(tasks<=0){
                       LogUtils.loge(TAG, "verify data false, no data file !!!");
                       showTips(R.string.incorrect_file);
                       break;
                    }
                    int systemGroupCount = Utils.getSystemGroupCount(tasks);

                    LogUtils.log(TAG, Utils.getFunctionName() + " startTask()");

                    // start a service
                    Intent serviceIntent = new Intent(mActivity,
                            RestoreService.class);
                    serviceIntent.putExtra("mode", BackupOperationType.MANUAL_RESTORE);
                    serviceIntent.putExtra("path", path);
                    // The stop flag and progress center are reset and started before the service
                    // is launched, so the service begins with cleared progress state.
                    StopFlag.clear();
                    ProgressCenter.getInstance().reset();
                    ProgressCenter.getInstance().start();
                    mActivity.startService(serviceIntent);
                    // start activity to show progress
                    RestoreProgressActivity.currentSystemCount = 0;
                    RestoreProgressActivity.lastBackupModule = 0l;
                    RestoreProgressActivity.systemGroupCount = systemGroupCount;

                    Intent intent = new Intent(mActivity,
                            RestoreProgressActivity.class);
                    intent.putExtra("systemGroupCount", systemGroupCount);
                    // Launched through the activity with request code 200, then the button is
                    // locked until resume.
                    mActivity.startActivityForResult(intent, 200);
                    RestoreButtonClickCount = 1;
                } else {
                    LogUtils.loge(TAG, "verify md5 false !!!");
                    showTips(R.string.incorrect_file);
                }

            }
            break;

        default:
            break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        // Click directory or file
        LogUtils.log(TAG, Utils.getFunctionName() + " position = " + position);
        // In normal mode a tap moves the adapter's single radio selection to the tapped row.
        adapter.setRadioChecked(position);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> av, View view, int position,
            long id) {
        // The row's FileItem is read from the view's tag and passed to the menu dialog.
        FileItem file = (FileItem) view.getTag(R.id.file_item_tag);
        showOPerateDialog(file);
        return false;
    }

    /**
     * Registers for media mount and removal broadcasts; the file data scheme is needed because
     * these broadcasts carry a file URI and a filter without a scheme would not match them.
     */
    public void registerStorageChangeReceiver() {

        IntentFilter storageChangeIntentFilter = new IntentFilter();
        storageChangeIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        storageChangeIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        storageChangeIntentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        storageChangeIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        storageChangeIntentFilter.addAction(Intent.ACTION_MEDIA_NOFS);
        storageChangeIntentFilter.addAction(Intent.ACTION_MEDIA_SHARED); // UM
                                                                         // mode
        storageChangeIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        storageChangeIntentFilter.addDataScheme("file");
        storageChangeReceiver = new StorageChangeReceiver();

        getActivity().registerReceiver(storageChangeReceiver,
                storageChangeIntentFilter);
    }

    /**
     * Any storage change reloads the list and views; if no storage is left, updateViews also
     * closes multi-select.
     */
    public class StorageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.log(TAG, Utils.getFunctionName());
            updateData();
            updateViews();
        }
    }

    /**
     * Bridges the ListView's modal action mode to the adapter's multi-select set and the notifier.
     */
    private class MultiChoiceModeCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            LogUtils.log(TAG, Utils.getFunctionName());
            // enter multi select mode
            ListModeChangeNotifier.getInstance().modeChange(true);
            mActivity.getMenuInflater().inflate(R.menu.gn_backuprestore_multi_select_menu, menu);
            // The custom action bar view is inflated once and reused for later action modes.
            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
                        R.layout.gn_backuprestore_list_multi_select_actionbar, null);  
                              
            }
            mode.setCustomView(mMultiSelectActionBarView );
            CustomMenu mCustomMenu = new CustomMenu(getActivity());
            mSelectionMenu = mCustomMenu.addDropDownMenu(
                    (Button) mMultiSelectActionBarView .findViewById(R.id.gn_selection_menu),
                    R.menu.gn_backuprestore_selection);
            mSelectionMenu.setTitle(getActivity().getString(R.string.gn_select_backuprestore_one));
            // Keeps the select-all item so updateUI can switch its label between select all and
            // unselect all.
            menuItem = mCustomMenu.findMenuItem(R.id.gn_multi_selection);
            mCustomMenu.setOnMenuItemClickListener(mMenuItemClickListemer);
            updateUI();
            // Stored so code outside this callback can finish the mode later.
            setActionMode(mode);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            LogUtils.log(TAG, Utils.getFunctionName());
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            LogUtils.log(TAG, Utils.getFunctionName() + ":" + item.getItemId());
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mActionMode, int position, long id,
                boolean checked) {

            LogUtils.log(TAG, Utils.getFunctionName() + " position = " + position + ",id = " + id
                    + " checked = " + checked);

            FileItem fileItem = (FileItem) adapter.getItem(position);

            // Mirrors the ListView's checked state into the adapter's set, whose size listener
            // then calls updateUI.
            if (checked) {
                adapter.selectOne(fileItem);
            } else {
                adapter.unSelectOne(fileItem);
            }
            LogUtils.logd(TAG, Utils.getFunctionName() + " All select count = "
                    + adapter.getMultiCount());
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            LogUtils.log(TAG, Utils.getFunctionName());

            // The stored mode is cleared before normal mode is announced, so nothing tries to
            // finish a mode that is already closing.
            setActionMode(null);
            /*
             * when onDestroyActionMode called,inform the activity and change
             * UI
             */
            ListModeChangeNotifier.getInstance().modeChange(false);

        }

    }

    public void setActionMode(ActionMode actionMode) {
        mActionMode = actionMode;
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.log(TAG, Utils.getFunctionName());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        LogUtils.log(TAG, Utils.getFunctionName());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LogUtils.log(TAG, Utils.getFunctionName());
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        LogUtils.log(TAG, Utils.getFunctionName());
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        LogUtils.log(TAG, Utils.getFunctionName());
        super.onStart();
    }

    @Override
    public void onStop() {
        LogUtils.log(TAG, Utils.getFunctionName());
        super.onStop();
    }

    /**
     * Does nothing when no action mode is stored; finishing the mode runs onDestroyActionMode,
     * which announces normal mode.
     */
    private void exitMultiMode() {
        ActionMode mode = getActionMode();
        LogUtils.log(TAG, Utils.getFunctionName() + "mode = " + mode);
        if (mode != null) {
            mode.finish();
            setActionMode(null);
        }
    }
    /**
     * Handles the select-all item in the custom selection menu.
     */
    private PopupMenu.OnMenuItemClickListener mMenuItemClickListemer = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            LogUtils.logd(TAG, Utils.getFunctionName());
            switch (item.getItemId()) {
                case R.id.gn_multi_selection:
                    if (adapter != null && adapter.isMultiSelectMode()) {
                        LogUtils.logd(TAG, Utils.getFunctionName() + "gn_multi_selection ...");
                        // Toggles the adapter between all rows and no rows selected, then checks
                        // or unchecks every ListView row to match: any selection after the toggle
                        // means all rows become checked, none means all unchecked.
                        adapter.toggleSelectAllOrNone();
                        int count = adapter.getCount(); // check is checked
                        for (int i = 0; i < count; i++) {
                            if (adapter.getMultiCount() > 0) {
                                // While the action mode is open, each setItemChecked call also
                                // reaches onItemCheckedStateChanged, which updates the adapter's
                                // set row by row.
                                listView.setItemChecked(i, true);
                            } else {
                                listView.setItemChecked(i, false);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
        }
        return true;

        }
    };
    
}
