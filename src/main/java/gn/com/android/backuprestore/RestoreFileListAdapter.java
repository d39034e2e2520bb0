/*
 * Backs the restore file list, which shows either a single-choice layout with radio buttons or a
 * multi-choice layout with check boxes, switched by modeChange. In single mode the choice is held
 * in fileSelected. It defaults to the first file whenever a list is set and moves when a radio
 * button is checked. In multi mode the choices are held in a counting hash set, and a count
 * listener can be registered on it. getView gets a row from createView, which tags each row with
 * the mode it was inflated for, then binds the name, a parsed summary and an auto-backup marker.
 * Most selection methods end in notifyDataSetChanged, so rows are rebound from this state rather
 * than from widget state.
 */
package gn.com.android.backuprestore;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import gn.com.android.backuprestore.storage.FileItem;
import gn.com.android.backuprestore.util.CountListenHashSet;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 *
 * 由于RestoreActivity采用的对话框中的list，在开启多选和关闭多选模式下的布局不同，
 *
 * 考虑加入setTag方式重用convertView。
 *
 *
 */
public class RestoreFileListAdapter extends BaseAdapter implements ListModeChangeNotifier.ModeChangeObserver {

    private static final String TAG = "RestoreFileListAdapter";
    private LayoutInflater inflater;
    private List<FileItem> files;
    private Context context;
    private boolean isMultiSelect = false;
    /**
     * Items checked in multi mode; cleared each time multi mode is entered, and its size is what
     * getMultiCount reports.
     */
    private CountListenHashSet<FileItem> filesSet = new CountListenHashSet<FileItem>();
    /**
     * Reached only by user taps, because getView detaches it while setting the checked state; the
     * row's FileItem comes from the button tag. An uncheck is ignored, and the refresh that
     * follows unchecks every radio except the newly recorded one.
     */
    private CompoundButton.OnCheckedChangeListener normalModeRadioChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            FileItem fileItemStorage = (FileItem) buttonView.getTag();
            if (isChecked) {
                fileSelected = fileItemStorage;
            }
            notifyDataSetChanged();

        }
    };
    
    /**
     * Single-mode choice, set to the first file by ensureOneSelected each time a non-empty list
     * arrives.
     */
    private FileItem fileSelected;

    public RestoreFileListAdapter(Context context, List<FileItem> files) {

        inflater = LayoutInflater.from(context);
        this.files = files;
        this.context = context;
        // With a null or empty list fileSelected keeps its old value, null on first construction.
        ensureOneSelected();
    }

    /*
     *
     * 是否处于多选模式下
     */
    public boolean isMultiSelectMode() {
        return this.isMultiSelect;
    }

    /**
     * Replaces the list and resets the radio choice to its first file; the multi-select set is
     * left as it was.
     */
    public void updateData(List<FileItem> files) {

        this.files = files;
        ensureOneSelected();
        this.notifyDataSetChanged();
    }

    public void removeFileItemFromHashSet(FileItem fileItem) {

        if (filesSet.contains(fileItem)) {
            filesSet.remove(fileItem);
        }

    }

    /**
     * These three set methods do not call notifyDataSetChanged, so shown check boxes change only
     * at the next refresh.
     */
    public void addFileItemToHashSet(FileItem fileItem) {
        if (!filesSet.contains(fileItem)) {
            filesSet.add(fileItem);
        }
    }

    public void clearFileItemsHashSet() {
        filesSet.clear();
    }

    public FileItem getFileSelected() {
        return fileSelected;
    }

    /**
     * Returns the adapter's own set, so changes a caller makes are seen by getView and isSelected.
     */
    public Set<FileItem> getFileSelectedInMultiMode() {

        return this.filesSet;
    }

    public int getMultiCount() {
        return filesSet.size();
    }

    public List<FileItem> getAllFiles() {

        return files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {

        return files.get(position);
    }

    /**
     * The row position serves as the ID.
     */
    @Override
    public long getItemId(int id) {

        return id;
    }

    /*
     * 如果当前已经全部选择，反选全部, 否则全部选择
     */
    public void toggleSelectAllOrNone() {

        // Decides by size alone: with 3 files and 3 set entries everything is cleared, with 2 of 3
        // all files are added, giving 3. Outside multi mode it only refreshes.
        if (isMultiSelectMode()) {
            if (files.size() == filesSet.size()) {
                filesSet.clear();
            } else {
                filesSet.addAll(files);
            }
        }
        this.notifyDataSetChanged();
    }

    public void toggleOne(FileItem item) {

        // A null item or single mode leaves the set unchanged, but the list is still refreshed.
        if (isMultiSelectMode() && item != null) {
            if (filesSet.contains(item)) {
                filesSet.remove(item);
            } else {
                filesSet.add(item);
            }
        }
        this.notifyDataSetChanged();
    }

    public void selectOne(FileItem item) {

        if (isMultiSelectMode() && item != null) {
            filesSet.add(item);
        }
        this.notifyDataSetChanged();
    }

    public void unSelectOne(FileItem item) {

        if (isMultiSelectMode() && item != null) {
            if (filesSet.contains(item)) {
                filesSet.remove(item);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Always false in single mode, even for fileSelected.
     */
    public boolean isSelected(FileItem item) {

        if (isMultiSelectMode() && item != null) {
            if (filesSet.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * position must be a valid index into files; a list index out of range throws from get.
     */
    public void setRadioChecked(int position) {

        this.fileSelected = files.get(position);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FileItem file = files.get(position);
        
        // createView returns a row whose layout matches the current mode, so the ids looked up
        // below exist in it.
        View view = createView(convertView, parent);
        TextView fileNameTextView;
        TextView summaryTextView;
        if (!isMultiSelect) {
            fileNameTextView = (TextView) view.findViewById(R.id.tvfilename);
            summaryTextView = (TextView) view.findViewById(R.id.tvsummary);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.btnradio);
            radioButton.setTag(file);
            // Without this, setChecked on a reused row would fire the listener, which could record
            // this row's item as fileSelected and start another refresh.
            radioButton.setOnCheckedChangeListener(null);

            // 当进入单选模式时，在初始状态下，是默认选中第一项，然后在点选下面的radioButton时，
            // 此时就确保当前只有一个radio是被选中
            if (file.equals(fileSelected)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            radioButton.setOnCheckedChangeListener(normalModeRadioChangeListener);
        } else {
            fileNameTextView = (TextView) view.findViewById(R.id.tvfile);
            summaryTextView = (TextView) view.findViewById(R.id.tvsum);
            // No listener is set on the check box here; its shown state comes only from filesSet
            // at each bind.
            CheckBox checkbox = (CheckBox) view.findViewById(R.id.chbitem);

            // 在多选模式下，始终根据filesSet中的状态来决定CheckBox是否被选中
            if (filesSet.contains(file)) {
                checkbox.setChecked(true);
            } else {
                checkbox.setChecked(false);
            }
            checkbox.setTag(file);
        }

        fileNameTextView.setText(file.getWorkedFileName());

        // parse runs on every bind, before the length and system count are read.
        file.parse(); // 获取其中的内容
        StringBuilder sb = new StringBuilder(Utils.formatFileLength(file.getFileLength()));
        sb.append("  ");
        sb.append(file.getSystemCount());
        sb.append(context.getString(R.string.system_data_count));
        
        File sdfile = new File(file.getPath());
        // File.lastModified gives 0 when the file does not exist; that value is still passed to
        // isAutoTask.
        long mtime = sdfile.lastModified();
        if (Utils.isAutoTask(context, mtime)) {
            sb.append("\n");
            sb.append(context.getString(R.string.autobackup));
            SpannableString sString = new SpannableString(sb.toString());
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
            // The span covers only the appended auto-backup label: with a 20-character text and a
            // 4-character label it runs from 16 to 20.
            sString.setSpan(foregroundColorSpan, sb.length() - context.getString(R.string.autobackup).length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            summaryTextView.setText(sString);
        } else {
            summaryTextView.setText(sb.toString());
        }

        // Stored under its own key, apart from the mode tag, so both survive row reuse.
        view.setTag(R.id.file_item_tag, file);

        return view;
    }

    public void setSelectedCountChangeListener(CountListenHashSet.OnSetCountChangeListener l) {

        filesSet.addOnSetCountChangeListener(l);
    }
    
    private void ensureOneSelected(){
        if(files!=null&&!files.isEmpty())
            fileSelected = files.get(0);
    }

    /**
     * Reuses convertView only when its mode tag matches the current mode; otherwise inflates the
     * other layout. Each view inflated here is tagged with its mode.
     */
    private View createView(View convertView, ViewGroup parent) {

        View view = convertView;
        if (view != null) {
            boolean isMultiSelectView = (Boolean) view.getTag(R.id.is_multi_select_mode_tag);

            if (isMultiSelectView && !isMultiSelectMode()) {
                view = inflater.inflate(R.layout.restore_file_list_item, parent, false);
                // 此时只需要重新设置当前项的tag值即可，下次调getTag获取时，得到的
                // 就是当前布局的类型，以便于重用时再进行与当前模式
                // 是否相同的比较(调用isMultiSelectView = (Boolean)
                // view.getTag()即可)
                view.setTag(R.id.is_multi_select_mode_tag, false);
            } else if (!isMultiSelectView && isMultiSelectMode()) {
                view = inflater.inflate(R.layout.restore_multiselcet_file_list_item, parent, false);
                view.setTag(R.id.is_multi_select_mode_tag, true);
            }
        } else {
            if (isMultiSelectMode()) {
                view = inflater.inflate(R.layout.restore_multiselcet_file_list_item, parent, false);
                view.setTag(R.id.is_multi_select_mode_tag, true);
            } else {
                view = inflater.inflate(R.layout.restore_file_list_item, parent, false);
                view.setTag(R.id.is_multi_select_mode_tag, false);
            }
        }
        return view;
    }

    @Override
    public void modeChange(boolean isMultiSelectMode) {
        LogUtils.log(TAG, Utils.getFunctionName());
        // Entering multi mode starts with an empty set; leaving it keeps fileSelected as it was.
        isMultiSelect = isMultiSelectMode;
        if(isMultiSelectMode){
            clearFileItemsHashSet();
        }
        this.notifyDataSetChanged();

    }

}
