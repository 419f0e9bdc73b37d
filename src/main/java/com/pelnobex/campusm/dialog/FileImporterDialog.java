/*
 * Lets the user pick a folder in the app's file manager tree, copies a file from device storage
 * into a cache file, and then records that file under the chosen folder. The source path comes
 * from the arguments. The folder list starts at /root and is reloaded from the file manager
 * whenever the user opens a folder, goes up or creates one, and currentPath always names the
 * folder on screen. Placing the file, or passing a destination argument, calls importFile. That
 * method fills a FileData, shows a progress dialog and starts CopyFileTask, and only a successful
 * copy is inserted into the file manager and reported to the listener.
 */
package com.pelnobex.campusm.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FolderData;
import com.pelnobex.campusm.filemanager.ImportFileListAdapter;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FileImporterDialog extends DialogFragment {
    /**
     * Top of the folder tree: at this path the up button is hidden and back is handed to the
     * activity.
     */
    private final String DEFAULT_ROOT_PATH = "/root";
    public static final String FILE_PATH_KEY = "path";

    private cmApp app;

    private Handler handler;
    private AlertDialog errorDialog;

    /**
     * Backing list shared with the adapter, so it is cleared and refilled in place and then
     * followed by notifyDataSetChanged rather than being replaced.
     */
    private ArrayList<FolderData> folderList;
    private ImportFileListAdapter adapter;

    private View v;

    private TextView tvEmpty;
    private TextView tvFilePath;
    private Button btnParentDirectory;

    /**
     * Callback fired from CopyFileTask only after the copy succeeds and the record has been
     * inserted.
     */
    public static abstract class OnFileImportedListener {
        public abstract void onFileImported();
    }

    public static abstract class OnDismissListener {
        public abstract void onDismiss();
    }

    private OnFileImportedListener onFileImportedListener;
    private OnDismissListener onDismissListener;

    /**
     * Folder on screen, and the folder the imported file is placed in; it is always built by
     * appending or trimming "/name" segments from the root.
     */
    private String currentPath = DEFAULT_ROOT_PATH;
    /**
     * Absolute path of the device file to copy, read from the FILE_PATH_KEY argument.
     */
    private String srcFilePath = "";

    /**
     * Only one progress dialog is kept: importFile dismisses any earlier one before making a new
     * one, and CopyFileTask updates and dismisses whichever is current.
     */
    private ProgressDialog progressDialog = null;

    public FileImporterDialog() {
        super();
        this.folderList = new ArrayList<FolderData>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstance) {
        super.onCreate(saveInstance);
        setHasOptionsMenu(true);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        handler = new Handler();

        if (getArguments() != null) {
            srcFilePath = getArguments().getString(FILE_PATH_KEY);
            // A given destination imports the file straight away and closes the dialog
            if (getArguments().containsKey("destination")) {
                currentPath = getArguments().getString("destination");
                // importFile only needs getActivity, and the task's completion, which uses app, is
                // delivered on the main thread after this method has returned, by which time app
                // is set.
                importFile();

                // Dismissal is posted instead of called directly so that view creation finishes
                // first; the view below is still built and returned.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        }
        v = inflater.inflate(R.layout.activity_file_list, null);

        setupDialogActionBar();

        final TextView tv = (TextView) v.findViewById(R.id.tvDialogTitle);
        tv.setText(getString(R.string.file_destination));

        app = (cmApp) getActivity().getApplication();

        tvEmpty = (TextView) v.findViewById(R.id.emptyResult);
        tvFilePath = (TextView) v.findViewById(R.id.tvFilePath);
        btnParentDirectory = (Button) v.findViewById(R.id.btnParentDirectory);

        btnParentDirectory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ListView list = (ListView) v.findViewById(R.id.list);

        // A null result from the file manager leaves the list empty, and updateTextViews then
        // shows the empty label.
        ArrayList<FolderData> folderData = app.getFileManager().getAllFolderByPath(currentPath, null);
        if (folderData != null) {
            folderList.addAll(folderData);
        }

        updateTextViews();

        adapter = new ImportFileListAdapter(getActivity(), -1, folderList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int selectIndex, long id) {

                // Opening a folder replaces the list with its subfolders and makes it the current
                // path, so a later import lands there.
                FolderData selectFolderData = folderList.get(selectIndex);

                ArrayList<FolderData> folderData = app.getFileManager().getAllFolderByPath(selectFolderData.getPath(), null);
                folderList.clear();
                if (folderData != null) {
                    folderList.addAll(folderData);
                }
                currentPath = selectFolderData.getPath();
                adapter.notifyDataSetChanged();

                updateTextViews();
                checkUpButtonVisible();

            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkUpButtonVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    public void setOnFileImportedListener(OnFileImportedListener onFileImportedListener) {
        this.onFileImportedListener = onFileImportedListener;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    private void setupDialogActionBar() {
        final LinearLayout actionBar = (LinearLayout) v.findViewById(R.id.llDialogActionBar);
        actionBar.setVisibility(View.VISIBLE);

        final Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_accept), null, null, null);
        btnCancel.setText(getString(R.string.file_place));
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                importFile();
                FileImporterDialog.this.dismiss();
            }
        });
    }

    /**
     * Called after every path change and on resume, so the up button stays hidden only at the
     * root.
     */
    private void checkUpButtonVisible() {
        if (currentPath.equals(DEFAULT_ROOT_PATH)) {
            btnParentDirectory.setVisibility(View.GONE);
        } else {
            btnParentDirectory.setVisibility(View.VISIBLE);
        }
    }

    private void updateTextViews() {
        tvFilePath.setText(currentPath);

        if (folderList.size() == 0) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Despite the name, this asks for a folder name and creates that folder under currentPath,
     * e.g. "Work" in "/root" gives "/root/Work", and then reloads the list so the new folder
     * appears.
     */
    private void showRenameDialog() {
        AlertDialog renameDialog = new AlertDialog.Builder(getActivity()).create();
        renameDialog.setTitle(DataHelper.getDatabaseString("Input new folder name"));

        final EditText input = new EditText(getActivity());
        input.requestFocus();
        input.setHint(DataHelper.getDatabaseString("New folder name"));
        renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        renameDialog.setView(input);
        renameDialog.setButton(DialogInterface.BUTTON_POSITIVE, DataHelper.getDatabaseString("Create"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "FMCreateFolder");
                app.getFileManager().createFolder(currentPath + "/" + input.getText().toString(), currentPath, false);

                folderList.clear();
                ArrayList<FolderData> folderData = app.getFileManager().getAllFolderByPath(currentPath, null);
                if (folderData != null) {
                    folderList.addAll(folderData);
                }
                adapter.notifyDataSetChanged();
                updateTextViews();
            }
        });
        renameDialog.setButton(DialogInterface.BUTTON_NEGATIVE, DataHelper.getDatabaseString("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        renameDialog.show();
    }

    /**
     * Builds the FileData record from the source file and starts the background copy; the record
     * is inserted into the file manager only when the copy reports success.
     */
    private void importFile() {
        FileData file = new FileData();

        final File srcFile = new File(srcFilePath);

        String srcFileName = srcFile.getName();
        String fileExName = "";

        // The extension is the text after the last dot: "notes.pdf" gives "pdf", and "notes."
        // gives "" because 5 + 1 >= 6. With no dot lastIndexOf returns -1, and "README" gives "".
        int lastDoc = srcFileName.lastIndexOf('.');
        if (lastDoc < 0 || lastDoc + 1 >= srcFileName.length()) {
            fileExName = "";
        } else {
            fileExName = srcFileName.substring(lastDoc + 1);
        }

        File cacheDir;
        // Uses the cmCacheFileDir folder on external storage when it is mounted, and otherwise the
        // activity's private cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "cmCacheFileDir");
        } else {
            cacheDir = getActivity().getCacheDir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        String cacheFolder = cacheDir.getAbsolutePath();
        // A timestamped name keeps repeated imports of the same file apart, e.g. "notes.pdf"
        // becomes ".../campusm_file_<millis>.pdf"; an empty extension leaves a trailing dot.
        String cacheFileName = cacheFolder + "/campusm_file_" + System.currentTimeMillis() + "." + fileExName;

        file.setCachePath(cacheFileName);
        file.setFileIcon(fileExName);
        file.setFileMadifyTime(System.currentTimeMillis());
        file.setFileName(srcFile.getName());
        file.setFileSize(srcFile.length());
        // The logical path joins the current folder and the original name, e.g. "/root/Work" plus
        // "notes.pdf" gives "/root/Work/notes.pdf".
        file.setPath(currentPath + "/" + srcFile.getName());
        file.setPermission(1);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(DataHelper.getDatabaseString("Copying.."));
        // The bar runs from 0 to 100 because CopyFileTask publishes percentages.
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.show();

        CopyFileTask task = new CopyFileTask();
        task.execute(file);
    }

    /**
     * back button handling
     */
    public void onBackPressed() {
        // At the root, back leaves the dialog by going through the hosting activity; anywhere else
        // it moves up one folder.
        if (currentPath.equalsIgnoreCase(DEFAULT_ROOT_PATH)) {
            getActivity().onBackPressed();
        } else {
            folderList.clear();

            // Moving up trims the last segment, e.g. "/root/Work" has its last slash at index 5
            // and becomes "/root".
            final int lastSp = currentPath.lastIndexOf("/");
            currentPath = currentPath.substring(0, lastSp);
            ArrayList<FolderData> folderData = app.getFileManager().getAllFolderByPath(currentPath, null);
            if (null != folderData) {
                for (FolderData tmp : folderData) {
                    folderList.add(tmp);
                }
            }
            adapter.notifyDataSetChanged();
            updateTextViews();
            checkUpButtonVisible();
        }
    }

    /**
     * dismiss error dialog if there is one, and display custom error message
     */
    public void displayErrorDialogWithMessage(final String title, final String message) {
        // The old dialog is dismissed at once, but the new one is built in a posted runnable so it
        // is shown from the handler's thread.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        handler.post(new Runnable() {
            public void run() {
                errorDialog = new AlertDialog.Builder(getActivity()).setMessage(message).setTitle(title).setPositiveButton("OK",
                        null).show();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /* Creates the menu items */
    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.file_import, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_newfolder:
                showRenameDialog();
                break;
            case R.id.action_cancel:
                onBackPressed();
                break;
        }
        // Every item counts as handled, including ids not listed in the switch.
        return true;
    }

    /**
     * Copies srcFilePath into the record's cache path off the main thread, publishing the
     * percentage done, and registers the record in the file manager once the copy completes.
     */
    private class CopyFileTask extends AsyncTask<FileData, Integer, Boolean> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work has finished.
         */
        private FileData insertFileData;

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected Boolean doInBackground(FileData... fileData) {
            insertFileData = fileData[0];

            FileInputStream srcFileStream = null;
            FileOutputStream outFileStream = null;
            try {
                File srcFile = new File(srcFilePath);
                srcFileStream = new FileInputStream(srcFile);
                outFileStream = new FileOutputStream(new File(fileData[0].getCachePath()));

                float totalSize = srcFile.length();
                float totalDownloadSize = 0;

                int read = 0;
                byte[] buff = new byte[1024];
                // The file is copied in 1024-byte chunks, and the loop ends when read returns -1
                // at the end of the stream; an empty file runs no iterations and publishes
                // nothing.
                while ((read = srcFileStream.read(buff)) > 0) {
                    outFileStream.write(buff, 0, read);
                    totalDownloadSize += read;
                    // Progress is the share of bytes written, e.g. a 2048-byte file reports 50
                    // after the first chunk and 100 after the second.
                    int progressValue = Math.round(totalDownloadSize / totalSize * 100);
                    this.publishProgress(progressValue);
                }

                srcFileStream.close();
                outFileStream.close();
            } catch (Exception e) {
                // Any I/O failure gives false, so onPostExecute skips the insert and the callback.
                return false;
            } finally {
                Utils.closeQuietly(srcFileStream);
                Utils.closeQuietly(outFileStream);
            }
            return true;
        }
        @Override
        protected void onPostExecute(final Boolean result) {
            if (progressDialog != null) {
                try {
                    // Dismissal is wrapped in a try because the dialog's window may already be
                    // gone when the task ends.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (result) {
                // The record goes under currentPath as it stands when the copy finishes.
                app.getFileManager().insertFileDataToFileManager(insertFileData, currentPath);
                app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Copy");
                if (onFileImportedListener != null) {
                    onFileImportedListener.onFileImported();
                }
            }
        }
    }

    @Override
    public String toString() {
        // Returns a fixed label instead of the default class name and hash.
        return "FILE_DROPPER";
    }
}
