/*
 * Moves files between the two panes of a dual-pane SFTP screen and handles the round trip of
 * editing a remote file locally. transferFiles picks the route from each pane's host type: local
 * to local, upload, download, or remote to remote, where a size check can offer an scp command
 * instead. Editing copies the file into a temp folder, opens it in a viewer, and on return offers
 * to upload it back or discard it. The tempEditPending and uploadPending flags carry that round
 * trip across callbacks, and setFragments must be called before any method that looks up the other
 * pane.
 */
package com.server.auditor.ssh.client.transfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;

import app.sftp.files.FileModel;

import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SftpTransferController {
    /**
     * Shared scratch folder on the external storage root; remote files edited locally are
     * downloaded here, and cleanTempDirectory empties it.
     */
    private static final String tempDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Server_Auditor_Temp";
    Fragment hostFragment;
    AlertDialog progressDialog;
    /**
     * True from the moment the user chooses local editing until handleTempFileResult consumes it
     * or the progress dialog is cancelled; while set, transfers target tempFolderPath instead of
     * the other pane.
     */
    boolean tempEditPending = false;
    /**
     * Preference key holding an index into the max_scp_size string array, read by
     * SizeCheckedStarter.
     */
    String maxSizeKey = "Max_size_limit_scp";
    /**
     * The panes of the SFTP screen, set by setFragments; other-pane lookups pick the first entry
     * that is not the given pane.
     */
    private List<Fragment> fragments;
    private String tempFilePath;
    private String tempFolderPath;
    /**
     * Monitor for the current transfer, recreated by each transferFiles call and stopped by the
     * progress dialog's cancel button.
     */
    private SftpTransferController2 progressMonitor;
    /**
     * Each command ends with a space so the quoted file path can be appended directly; the order
     * matches the radio buttons that precede the custom-editor button.
     */
    private String[] editorCommands = {"vi ", "vim ", "emacs ", "nano "};
    /**
     * Pane that started a local edit, kept so handleTempFileResult can build its dialog and upload
     * back to the same pane.
     */
    private SftpFileSystemFragment pendingFragment;
    SftpDialogs dialogHelper;
    /**
     * Set when the user chooses to upload an edited temp file; it redirects transferFiles straight
     * to uploadFiles.
     */
    private boolean uploadPending = false;

    public SftpTransferController(SftpFragment fragment) {
        dialogHelper = new SftpDialogs();
        hostFragment = fragment;
    }

    /**
     * Returns the first pane in fragments that is not equal to currentFragment. With two panes
     * that is the opposite pane; if no other pane exists it throws NullPointerException, so
     * callers assume both panes are registered.
     */
    final SftpFileSystemFragment getOtherFragment(SftpFileSystemFragment currentFragment) {
        for (Fragment fragment : fragments) {
            if (!currentFragment.equals(fragment)) {
                return (SftpFileSystemFragment) fragment;
            }
        }

        throw new NullPointerException();
    }

    /**
     * Same lookup as getOtherFragment, but returns the other pane's current directory, which is
     * the default transfer target.
     */
    private String getOtherPath(SftpFileSystemFragment currentFragment) {
        for (Fragment fragment : fragments) {
            if (!currentFragment.equals(fragment)) {
                return ((SftpFileSystemFragment) fragment).getCurrentPath();
            }
        }

        throw new NullPointerException();
    }

    public AlertDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * While a local edit is pending the destination is the temp folder, otherwise the other pane's
     * current directory.
     */
    private String resolveTargetPath(SftpFileSystemFragment currentFragment) {
        return tempEditPending ? tempFolderPath : getOtherPath(currentFragment);
    }

    public void refreshListing(SftpFileSystemFragment currentFragment) {
        currentFragment.getSftpSession().ls();
    }

    /**
     * Wraps a single file in a list so one-file transfers share the routing and progress dialog of
     * transferFiles.
     */
    public void startTransfer(SftpFileSystemFragment currentFragment, FileModel fileModel) {
        List<FileModel> models = new ArrayList<>();
        models.add(fileModel);
        transferFiles(currentFragment, models);
    }

    public void refreshOtherListing(SftpFileSystemFragment currentFragment) {
        getOtherFragment(currentFragment).getSftpSession().ls();
    }

    /**
     * Asks the session to add up the size of the chosen items under the current path;
     * SizeCheckedStarter receives the total and decides between a direct transfer and a
     * confirmation dialog.
     */
    private void calculateSizeThenTransfer(SftpFileSystemFragment currentFragment, List<FileModel> items, String targetPath, SftpTransferController2 monitor) {
        SftpCalcSizeListener sizeListener = new SizeCheckedStarter(this, currentFragment, items, targetPath, monitor);
        currentFragment.getSftpSession().calculateSizeChoosen(currentFragment.getCurrentPath(), items, sizeListener);
    }

    private void uploadFromLocal(SftpFileSystemFragment currentFragment, List<FileModel> items, String targetPath, SftpTransferController2 monitor) {
        // When uploading an edited temp file, the transfer runs on this pane's own manager with
        // the temp directory and the pane's current path passed in that order; otherwise it runs
        // on the other pane's manager from this pane's path to targetPath.
        if (uploadPending) {
            String pathFrom = currentFragment.getCurrentPath();
            SftpManager manager = (SftpManager) currentFragment.getSftpSession();
            String pathTo = tempDirectory;
            ((SftpManager) currentFragment.getSftpSession()).startTransferFilesFromLocalStorageToRemoteHost(pathTo, pathFrom, manager, items, monitor);
        } else {
            String pathFrom = currentFragment.getCurrentPath();
            SftpManager manager = (SftpManager) getOtherFragment(currentFragment).getSftpSession();
            String pathTo = targetPath;
            ((SftpManager) getOtherFragment(currentFragment).getSftpSession()).startTransferFilesFromLocalStorageToRemoteHost(pathFrom, pathTo, manager, items, monitor);
        }
    }

    /**
     * Creates the temp directory if it does not exist yet; only the single last level is created
     * by mkdir.
     */
    private void ensureTempDir(SftpFileSystemFragment currentFragment, List<FileModel> items, String targetPath, SftpTransferController2 monitor) {
        File tempDir = new File(tempDirectory);
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
    }

    /**
     * Three cases: a pending upload is cleared after making sure the temp folder exists, a normal
     * copy goes through the size check, and a pending local edit downloads straight into the temp
     * folder with this pane's manager.
     */
    private void startTransferWithChecks(SftpFileSystemFragment currentFragment, List<FileModel> items, String targetPath, SftpTransferController2 monitor) {
        if (uploadPending) {
            uploadPending = false;
            ensureTempDir(currentFragment, items, targetPath, monitor);
        } else if (!tempEditPending) {
            calculateSizeThenTransfer(currentFragment, items, targetPath, monitor);
        } else {
            uploadPending = false;
            SftpManager manager = (SftpManager) currentFragment.getSftpSession();
            manager.startTransferFilesFromRemoteHostToLocalStorage(currentFragment.getCurrentPath(), items, targetPath, manager, monitor);
        }
    }

    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    /**
     * A pane whose connection has host type local already holds the file on the device, so it is
     * opened directly; for a remote pane the user first picks between editing in a terminal and
     * editing locally.
     */
    public void openFileItem(SftpFileSystemFragment currentFragment, FileModel fileModel) {
        boolean isLocal = currentFragment.getSftpSession().getSshConnection() != null && currentFragment.getSftpSession().getSshConnection().getHostType() == HostType.local;
        if (isLocal) {
            String path = currentFragment.getCurrentPath() + File.separator + fileModel.getName();
            openFileWith(hostFragment, path);
        } else {
            String path = currentFragment.getCurrentPath() + File.separator + fileModel.getName();
            showRemoteFileActions(currentFragment, fileModel, path);
        }
    }

    public void clearProgressDialog() {
        progressDialog = null;
    }

    /**
     * Cancelling a pending upload also empties the temp folder, so the edited copy is discarded
     * rather than left for a later upload.
     */
    public void resetUploadState() {
        if (uploadPending) {
            uploadPending = false;
            cleanTempDirectory();
        }
    }

    /**
     * Runs scriptLine in a terminal on the host chosen in the scp dialog. The same line is first
     * stored as the connection's startup snippet with " && exit" appended, so a newly started
     * session runs it and then closes. If the activity is a navigation-drawer activity a new
     * session starts at once. Otherwise, a pane whose connection URI matches the chosen host gets
     * the line through putPath, trying this pane first and then the other; when putPath returns
     * false a new terminal session is started instead.
     */
    private void runScpInTerminal(SftpFileSystemFragment fragment, String scriptLine) {
        SnippetItem snippetItem = new SnippetItem(null, scriptLine + " && exit\n", -1L, true);
        Connection sshConnection = dialogHelper.getConnection();

        sshConnection.getOrCreateSshPropertiesIfNotExist().setStartupSnippet(snippetItem);

        // Prefer an open terminal of the selected host; otherwise start a new session
        if (fragment.getActivity() instanceof SshNavigationDrawerActivity) {
            TerminalConnectionManager.startTerminalSession(fragment.getActivity(), sshConnection);
        } else if (fragment.getSftpSession().getSshConnection().getUri().equals(dialogHelper.getUri())) {
            if (!fragment.getSftpSession().putPath(scriptLine)) {
                if (getOtherFragment(fragment).getSftpSession().getSshConnection().getUri().equals(dialogHelper.getUri())) {
                    if (getOtherFragment(fragment).getSftpSession().putPath(scriptLine)) {
                        return;
                    }
                }
                TerminalConnectionManager.startTerminalSession(fragment.getActivity(), sshConnection);
            }
        } else if (getOtherFragment(fragment).getSftpSession().getSshConnection().getUri().equals(dialogHelper.getUri())) {
            // The other pane is on the chosen host; if it does not accept the line, a session is
            // started from the other pane's own connection, so the snippet is set on that
            // connection too.
            if (!getOtherFragment(fragment).getSftpSession().putPath(scriptLine)) {
                Connection sshConnection2 = getOtherFragment(fragment).getSftpSession().getSshConnection();
                sshConnection2.getOrCreateSshPropertiesIfNotExist().setStartupSnippet(snippetItem);
                TerminalConnectionManager.startTerminalSession(fragment.getActivity(), sshConnection2);
            }
        } else {
            TerminalConnectionManager.startTerminalSession(fragment.getActivity(), sshConnection);
        }
    }

    /**
     * Looks only at panes other than currentFragment; returns null when such a pane has no
     * connection, which compares unequal to HostType.local in the callers.
     */
    public HostType getOtherHostType(SftpFileSystemFragment currentFragment) {
        for (Fragment fragment : fragments) {
            if (!currentFragment.equals(fragment)) {
                SftpFileSystemFragment fileSystemFragment = (SftpFileSystemFragment) fragment;
                if (fileSystemFragment.getSftpSession().getSshConnection() != null) {
                    return fileSystemFragment.getSftpSession().getSshConnection().getHostType();
                }
            }
        }

        return null;
    }

    public boolean isUploadPending() {
        return uploadPending;
    }

    /**
     * targetTempPath is expected already shell-quoted; runEditorCommand appends it after the
     * chosen editor command.
     */
    public void showEditorPicker(SftpFileSystemFragment fragment, String targetTempPath) {
        View dialogLayout = View.inflate(fragment.getContext(), R.layout.dialog_select_editor_layout, null);
        EditText userEditor = (EditText) dialogLayout.findViewById(R.id.edit_text_custom_editor);
        dialogHelper.createDialog(fragment, R.string.sftp_remote_file_select_editor_title,
                (dialogInterface, i) -> runEditorCommand(fragment, targetTempPath, dialogLayout), userEditor, dialogLayout);
    }

    public void uploadFiles(SftpFileSystemFragment currentFragment, List<FileModel> items, String targetPath) {
        Timber.d("--- Start upload file");
        uploadFromLocal(currentFragment, items, targetPath, progressMonitor);
    }

    /**
     * Sets up a fresh monitor and the progress dialog before choosing a route. A pending upload of
     * an edited file short-circuits to uploadFiles. From a local pane the data is either copied
     * locally or uploaded; from a remote pane it is downloaded when the other pane is local, and
     * otherwise goes through startTransferWithChecks, except during a local edit, when it is
     * downloaded into the temp folder.
     */
    public void transferFiles(SftpFileSystemFragment currentFragment, List<FileModel> items) {
        String targetPath = resolveTargetPath(currentFragment);
        View dialogLayout = LayoutInflater.from(currentFragment.getActivity()).inflate(R.layout.progress_layout, null);
        progressMonitor = createProgressMonitor(currentFragment, dialogLayout);
        showProgressDialog(currentFragment.getActivity(), dialogLayout);
        if (uploadPending) {
            uploadFiles(currentFragment, items, targetPath);
            return;
        }

        // A missing connection counts as not local.
        boolean fromLocalHost = currentFragment.getSftpSession().getSshConnection() != null
                && currentFragment.getSftpSession().getSshConnection().getHostType() == HostType.local;
        if (fromLocalHost) {
            if (getOtherHostType(currentFragment) == HostType.local) {
                ((SftpManager) currentFragment.getSftpSession()).startTransferFromLocalToLocal(currentFragment.getCurrentPath(), targetPath, items, progressMonitor);
            } else {
                uploadFromLocal(currentFragment, items, targetPath, progressMonitor);
            }
        } else {
            // Remote source with a local target: plain download into targetPath.
            if (getOtherHostType(currentFragment) == HostType.local) {
                SftpManager manager = (SftpManager) currentFragment.getSftpSession();
                ((SftpManager) currentFragment.getSftpSession()).startTransferFilesFromRemoteHostToLocalStorage(currentFragment.getCurrentPath(), items, targetPath, manager, progressMonitor);
            } else if (currentFragment.getSftpSession().isLegacy() || getOtherFragment(currentFragment).getSftpSession().isLegacy()) {
                startTransferWithChecks(currentFragment, items, targetPath, progressMonitor);
            } else if (tempEditPending) {
                SftpManager manager = (SftpManager) currentFragment.getSftpSession();
                ((SftpManager) currentFragment.getSftpSession()).startTransferFilesFromRemoteHostToLocalStorage(currentFragment.getCurrentPath(), items, targetPath, manager, progressMonitor);
            } else {
                startTransferWithChecks(currentFragment, items, targetPath, progressMonitor);
            }
        }
    }

    /**
     * Clean Temp directory
     */
    public void cleanTempDirectory() {
        // Removes everything inside the temp folder but keeps the folder itself, so later edits
        // can reuse it.
        File tempDir = new File(tempDirectory);
        if (tempDir.isDirectory()) {
            for (File file : tempDir.listFiles()) {
                deleteRecursively(file);
            }
        }
    }

    /**
     * Builds an scp command meant to run on the host identified by cliPort; a null cliPort counts
     * as the source host. Any side not on that host is written as user@host:path, with -P before
     * it when its port is not 22, and -r is added once if any item is a directory. Remote source
     * paths are wrapped in one pair of double quotes. Example: source user@a on port 2222, target
     * on the command host, items /d/f1 and /d/f2: scp -P 2222 user@a:"/d/f1 /d/f2 " /t.
     */
    private String buildScpCommand(SftpFileSystemFragment currentFragment, List<FileModel> items, String targetPath, URI cliPort) {
        StringBuilder scpCommand = new StringBuilder();
        scpCommand.append("scp ");
        URI targetUri = getOtherFragment(currentFragment).getSftpSession().getSshConnection().getUri();
        URI sourceUri = currentFragment.getSftpSession().getSshConnection().getUri();
        hostFragment.getActivity();
        if (cliPort == null) {
            cliPort = sourceUri;
        }
        if (!cliPort.equals(sourceUri)) {
            if (sourceUri.getPort() != 22) {
                scpCommand.append("-P ").append(sourceUri.getPort()).append(" ");
            }
        }

        if (!cliPort.equals(targetUri)) {
            if (targetUri.getPort() != 22) {
                scpCommand.append("-P ").append(targetUri.getPort()).append(" ");
            }
        }

        // One directory among the items is enough to make the whole copy recursive, hence the
        // break after the first match.
        for (FileModel item : items) {
            if (item.isDirectory()) {
                scpCommand.append("-r ");
                break;
            }
        }

        if (!cliPort.equals(sourceUri)) {
            scpCommand.append(sourceUri.getUserInfo())
                    .append("@")
                    .append(sourceUri.getHost())
                    .append(":\"");
        }

        // Each item becomes currentPath/name followed by a space, so the list always ends with a
        // trailing space.
        for (FileModel item : items) {
            scpCommand.append(currentFragment.getCurrentPath())
                    .append("/")
                    .append(item.getName())
                    .append(" ");
        }

        if (!cliPort.equals(sourceUri)) {
            scpCommand.append("\" ");
        }

        if (!cliPort.equals(targetUri)) {
            scpCommand.append(targetUri.getUserInfo())
                    .append("@")
                    .append(targetUri.getHost())
                    .append(":")
                    .append(targetPath);
        } else {
            scpCommand.append(targetPath);
        }

        return scpCommand.toString();
    }

    /**
     * The source pane's manager drives the transfer and receives both managers, so data flows from
     * this pane's path to targetPath on the other host.
     */
    protected void transferBetweenRemoteHosts(SftpFileSystemFragment currentFragment, List<FileModel> items,
                                              String targetPath, SftpTransferController2 monitor) {
        SftpManager fromManager = (SftpManager) currentFragment.getSftpSession();
        SftpManager toManager = (SftpManager) getOtherFragment(currentFragment).getSftpSession();
        ((SftpManager) currentFragment.getSftpSession()).startTransferFilesBetweenRemoteHosts(
                currentFragment.getCurrentPath(),
                targetPath,
                fromManager,
                toManager,
                items,
                progressMonitor);
    }

    /**
     * The dialog is built once and reused while progressDialog is non-null; clearProgressDialog
     * forces the next call to build a new one. It cannot be dismissed by back press, only through
     * the cancel button, which stops the monitor and clears both pending flags.
     */
    private void showProgressDialog(Context context, View dialogLayout) {
        if (progressDialog == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.sftp_transfer_title);
            alert.setView(dialogLayout);
            alert.setCancelable(false);

            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (progressMonitor != null) {
                        progressMonitor.stop();
                    }
                    uploadPending = false;
                    tempEditPending = false;
                    dialog.cancel();
                }
            });

            // Cancelling, from the button or elsewhere, drops the dialog reference and cancels
            // transfers on every pane, not only the one that started it.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    clearProgressDialog();
                    for (Fragment fragment : fragments) {
                        ((SftpManager) ((SftpFileSystemFragment) fragment).getSftpSession()).cancelTransferring();
                    }
                }
            });

            progressDialog = alert.create();
        }

        progressDialog.show();
    }

    /**
     * The title is made multi-line so long paths wrap. The monitor gets the dialog's views and
     * updates them as the transfer reports progress.
     */
    private SftpTransferController2 createProgressMonitor(SftpFileSystemFragment currentFragment, View dialogLayout) {
        TextView title = (TextView) dialogLayout.findViewById(R.id.spiner_dropdown_title);
        title.setEllipsize(null);
        title.setSingleLine(false);
        return new TransferProgressMonitor(this, currentFragment,
                title,
                (ProgressBar) dialogLayout.findViewById(R.id.additionalProgressBar),
                (TextView) dialogLayout.findViewById(R.id.tvTransferFrom),
                (TextView) dialogLayout.findViewById(R.id.tvTransferTo),
                (TextView) dialogLayout.findViewById(R.id.textViewSubLeftAt),
                (TextView) dialogLayout.findViewById(R.id.textViewToday),
                (ProgressBar) dialogLayout.findViewById(R.id.progressBarSubscript),
                (TextView) dialogLayout.findViewById(R.id.textViewCurrent),
                (TextView) dialogLayout.findViewById(R.id.textViewTotal));
    }

    /**
     * Finds the pane's position in fragments to tell the host fragment which terminal pane to use;
     * if the pane is not found the index stays 0. The checked radio button's position selects the
     * editor: the last button stands for the custom text field, the others index editorCommands.
     * Example: second button checked gives "vim " + path + "; exit", so the terminal exits when
     * the editor closes.
     */
    private void runEditorCommand(SftpFileSystemFragment fragment, String path, View dialogView) {
        RadioGroup editorsRadioGroup = (RadioGroup) dialogView.findViewById(R.id.editors_radio_group);
        EditText customEditorEditText = (EditText) dialogView.findViewById(R.id.edit_text_custom_editor);
        int index = 0;
        for (Fragment mFragment : fragments) {
            if (fragment.equals(mFragment)) {
                index = fragments.indexOf(mFragment);
                break;
            }
        }

        StringBuilder command = new StringBuilder();
        int radioButtonID = editorsRadioGroup.getCheckedRadioButtonId();
        View radioButton = editorsRadioGroup.findViewById(radioButtonID);
        int idx = editorsRadioGroup.indexOfChild(radioButton);
        String editor;
        if (idx == editorsRadioGroup.getChildCount() - 1) {
            //Custom editor was selected
            editor = customEditorEditText.getText().toString().trim() + " ";
        } else {
            editor = editorCommands[idx];
        }

        command.append(editor).append(path).append("; exit");
        // The editor string is recorded before the command runs, with its trailing space, so it
        // matches the entries in editorCommands.
        saveLastEditor(fragment.getActivity(), editor);
        ((SftpFragment) hostFragment).runCommandInPane(command.toString(), index);
        // While the host fragment reports enabled, the pane shows its blocker dialog during
        // editing.
        if (((SftpFragment) hostFragment).isEnabled()) {
            fragment.getBlockerDialog().show(fragment.getChildFragmentManager());
        }
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads it
     * literally; for example it's becomes 'it'\''s'.
     */
    private static String quoteForShell(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Same as runEditorCommand but with the editor command given directly, so path is appended as
     * passed, with no quoting added here.
     */
    public void openInEditor(SftpFileSystemFragment fragment, String path, String editor) {
        int index = 0;
        for (Fragment mfragment : fragments) {
            if (fragment.equals(mfragment)) {
                index = fragments.indexOf(mfragment);
                break;
            }
        }
        saveLastEditor(fragment.getActivity(), editor);
        String command = editor + path + "; exit";
        ((SftpFragment) hostFragment).runCommandInPane(command, index);
        if (((SftpFragment) hostFragment).isEnabled()) {
            fragment.getBlockerDialog().show(fragment.getChildFragmentManager());
        }
    }

    /**
     * Save last editor from lists for prevent duplication of editors on editor list
     *
     * @param editor  - editor command
     */
    public void saveLastEditor(Context context, String editor) {
        // Keeps two entries, lastEditor and lastButOne. If lastEditor is empty the older entry
        // stands in as the previous value. Example: stored "vim " and called with "nano " gives
        // lastEditor "nano " and lastButOne "vim "; called again with "nano " gives lastEditor ""
        // and lastButOne "nano ", and a later call then uses "nano " as the previous value.
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferenceSftpEditorsRate", Context.MODE_PRIVATE);
        String defValue = "";
        String lastUsedEditorFromPreferences = sharedPreferences.getString("lastEditor", defValue);
        String lastButOneLastUsed = sharedPreferences.getString("lastButOne", defValue);
        if (TextUtils.isEmpty(lastUsedEditorFromPreferences)) {
            lastUsedEditorFromPreferences = lastButOneLastUsed;
        }

        // String.valueOf turns a null editor into the text "null" so equals can be called.
        editor = String.valueOf(editor);
        if (editor.equals(lastUsedEditorFromPreferences)) editor = "";

        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putString("lastEditor", editor);
        ed.putString("lastButOne", lastUsedEditorFromPreferences);
        ed.apply();
    }

    /**
     * The negative button edits the file in a terminal with its quoted path. The positive button
     * downloads it for local editing, which first needs the temp folder to exist.
     */
    private void showRemoteFileActions(SftpFileSystemFragment fragment, FileModel fileModel, String path) {
        dialogHelper.createDialog(fragment, R.string.sftp_remote_file_action_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        showEditorPicker(fragment, quoteForShell(path));
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Set before the checks so startTransfer routes to the temp folder; each
                        // failure branch clears it again.
                        tempEditPending = true;
                        File tempDir = new File(tempDirectory);
                        boolean alredyCreated = true;
                        if (!tempDir.exists()) {
                            alredyCreated = tempDir.mkdir();
                        }

                        // A file name that resolves outside the temp folder, for example one
                        // containing "..", is refused with a toast before any transfer starts.
                        if (alredyCreated && !isInsideDirectory(tempDir, new File(tempDir, fileModel.getName()))) {
                            tempEditPending = false;
                            Toast.makeText(fragment.getActivity(), R.string.sftp_toast_wrong_file, Toast.LENGTH_SHORT).show();
                        } else if (alredyCreated) {
                            // These paths are read later by EndTransferRunnable and
                            // handleTempFileResult after the download finishes.
                            tempFolderPath = tempDir.getAbsolutePath();
                            tempFilePath = String.format("%s/%s", tempDir.getAbsolutePath(), fileModel.getName());
                            pendingFragment = fragment;
                            startTransfer(fragment, fileModel);
                        } else {
                            tempEditPending = false;
                            Toast.makeText(fragment.getActivity(), R.string.sftp_toast_tem_folder_creation_error, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }, null, null);
    }

    /**
     * Compares canonical paths, so "..", "." and links are resolved first. The separator is
     * appended to the base so a sibling such as Temp2 does not match a base of Temp. Any
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A null path means the temp file just downloaded. The MIME type comes from the text after the
     * last dot, lower-cased; a name without a dot uses the whole name as extension, and an unknown
     * type falls back to text/plain. Example: notes.TXT gives txt and text/plain.
     */
    private void openFileWith(Fragment fragment, String path) {
        path = path == null ? tempFilePath : path;
        File file = new File(path);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType;
        String[] ext = file.getName().split("\\.");
        String extension = ext[ext.length - 1];
        if ((mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase(Locale.US))) == null)
            mimeType = "text/plain";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri data;
        // From API 24 plain file URIs cannot be shared with other apps, so a FileProvider content
        // URI is used; it throws IllegalArgumentException for files outside its configured roots,
        // which is shown as a toast and logged.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                data = FileProvider.getUriForFile(fragment.getActivity(),
                        "com.server.auditor.ssh.client.fileprovider",
                        file);
            } catch (IllegalArgumentException exception) {
                Toast.makeText(fragment.getContext(), R.string.sftp_toast_wrong_file, Toast.LENGTH_SHORT).show();
                Crashlytics.logException(exception);
                return;
            }
        } else {
            data = Uri.fromFile(file);
        }
        intent.setDataAndType(data, mimeType);
        // Write permission is granted too, so the viewer can save changes to the temp copy that
        // may then be uploaded.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // Request code 7 is the code handleTempFileResult checks before offering upload or
            // discard.
            fragment.startActivityForResult(intent, 7);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(fragment.getActivity(), R.string.sftp_toast_wrong_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Splits path on the separator, shows the last segment for editing with the cursor at its end,
     * and rebuilds the full path with the new last segment. Example: /home/u/a.txt splits into "",
     * home, u, a.txt; renaming to b.txt rebuilds /home/u/b.txt because the leading empty segment
     * restores the first slash.
     */
    public void showRenameDialog(SftpFileSystemFragment fragment, String path) {
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(fragment.getActivity())
                .inflate(R.layout.edit_text_dialog, null);
        EditText editTextDialog = (EditText) dialogLayout.findViewById(R.id.editTextDialog);
        String[] parts = path.split(File.separator);
        // An empty split, as for a path made only of separators, leaves the field empty.
        String name = parts.length != 0 ? parts[parts.length - 1] : "";
        editTextDialog.setText(name);
        editTextDialog.setSelection(name.length());
        dialogHelper.createDialog(fragment, R.string.sftp_rename_dialog_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int j) {
                // An empty field becomes Untitled; other input is trimmed.
                String newName = !TextUtils.isEmpty(editTextDialog.getText().toString()) ?
                        editTextDialog.getText().toString().trim() : "Untitled";
                parts[parts.length - 1] = newName;
                StringBuilder builder = new StringBuilder();
                for (int k = 0; k < parts.length; k++) {
                    if (k > 0) {
                        builder.append(File.separator);
                    }
                    builder.append(parts[k]);
                }

                fragment.getSftpSession().rename(path, builder.toString());
                dialogInterface.dismiss();
                // Remote panes, or panes without a connection, show their blocker dialog while the
                // rename runs; local panes do not.
                if (((fragment.getSftpSession().getSshConnection() == null || fragment.getSftpSession().getSshConnection().getHostType() != HostType.local))
                        && fragment.getBlockerDialog() != null) {
                    fragment.getBlockerDialog().show(fragment.getChildFragmentManager());
                }
            }
        }, editTextDialog, dialogLayout);
    }

    /**
     * Picks the largest power of the unit not above bytes through a logarithm, then prints one
     * decimal. Example: 1536 bytes with si false gives unit 1024, exponent 1, prefix Ki, and 1.5
     * KiB; 1500 with si true gives 1.5 kB. Values below one unit print as whole bytes, such as 999
     * B.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; the result
     * reports only the deletion of the given file.
     */
    private boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }

        return file.delete();
    }

    /**
     * Browse for handling result after using special intent for open temp files
     *
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        intent
     */
    public void handleTempFileResult(int requestCode, int resultCode, Intent data) {
        // Acts only on the viewer launched by openFileWith while a local edit is pending. The flag
        // is cleared at once so a repeated result does not reopen the dialog.
        if (requestCode == 7 && tempEditPending) {
            tempEditPending = false;
            //showDialog with actions about temp file
            final File tempFile = new File(tempFilePath);
            final View dialogLayout = View.inflate(pendingFragment.getContext(), R.layout.sftp_dialog_temp_file, null);
            final Dialog dialog = dialogHelper.createDialog(pendingFragment, R.string.sftp_local_temp_file_action, null, null, dialogLayout);

            dialogLayout.findViewById(R.id.buttonUpload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting uploadPending makes transferFiles send the temp file back through
                    // uploadFiles to the pane that started the edit.
                    uploadPending = true;
                    // The FileModel is built from the temp file on disk, so its size reflects any
                    // changes the viewer saved.
                    startTransfer(pendingFragment, new FileModel(tempFile.getName(), tempFile.getAbsolutePath(), tempFile.length(), tempFile.isDirectory(), 0));
                    dialog.dismiss();
                }
            });

            dialogLayout.findViewById(R.id.buttonDiscard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Discarding empties the whole temp folder, not only this file.
                    cleanTempDirectory();
                    dialog.dismiss();
                }
            });
        }
    }

    public void showFileActions(SftpFileSystemFragment fragment, FileModel fileModel) {
        dialogHelper.showPermissionsDialog(fragment, fileModel);
    }

    /**
     * Receives the computed size for a remote-to-remote copy and chooses how to proceed: direct
     * transfer when within the configured limit, otherwise a dialog. Both panes having connections
     * leads to the scp dialog; otherwise a different confirmation dialog offers to go ahead with
     * the direct transfer.
     */
    static class SizeCheckedStarter implements SftpCalcSizeListener {
        final SftpTransferController controller;
        final SftpFileSystemFragment pane;
        final List items;
        final String targetPath;
        final SftpTransferController2 monitor;

        SizeCheckedStarter(SftpTransferController controller, SftpFileSystemFragment pane, List items, String targetPath, SftpTransferController2 monitor) {
            this.controller = controller;
            this.pane = pane;
            this.items = items;
            this.targetPath = targetPath;
            this.monitor = monitor;
        }

        @Override
        public void onSizeCalculated(long calculatedSize) {
            SharedPreferences sharedPreferences = TermiusStorage.getInstance().getPreferences();
            String[] sizeList = pane.getActivity().getResources().getStringArray(R.array.max_scp_size);
            // A missing preference defaults to the middle entry of the array; for example five
            // entries give index 2.
            String settedSize = sizeList[sharedPreferences.getInt(controller.maxSizeKey, sizeList.length / 2)];
            long limitNumericSize = parseSizeLimit(settedSize);
            //Choose way to transfer files
            OversizeConfirmListener listener = new OversizeConfirmListener(this);
            // Closing either dialog without choosing closes the progress dialog too, so the screen
            // does not stay blocked.
            DialogInterface.OnCancelListener cancelListener = dialog -> {
                if (controller.progressDialog != null) {
                    controller.progressDialog.dismiss();
                    controller.clearProgressDialog();
                }
            };
            if (calculatedSize > limitNumericSize
                    && pane.getSftpSession().getSshConnection() != null
                    && controller.getOtherFragment(pane).getSftpSession().getSshConnection() != null) {
                controller.dialogHelper.showScpDialog(pane, listener, cancelListener, controller.getOtherFragment(pane));
            } else if (calculatedSize > limitNumericSize) {
                controller.dialogHelper.showAwsS3Dialog(pane, (dialog, which) -> controller.transferBetweenRemoteHosts(pane, items, targetPath, monitor),
                        cancelListener,
                        controller.getOtherFragment(pane));
            } else {
                controller.transferBetweenRemoteHosts(pane, items, targetPath, monitor);
            }
        }

        /**
         * Shows the scp command in an editable field so the user can adjust it before it runs.
         */
        private void showScriptDialog(String scriptLine) {
            LinearLayout scriptDialogLayout = (LinearLayout) LayoutInflater.from(pane.getActivity())
                    .inflate(R.layout.edit_text_dialog, null);
            EditText editTextDialog = (EditText) scriptDialogLayout.findViewById(R.id.editTextDialog);
            editTextDialog.setText(scriptLine);
            controller.dialogHelper.createDialog(pane, R.string.script, new ScriptInputListener(this, editTextDialog), editTextDialog, scriptDialogLayout);
        }

        /**
         * Reads a limit such as "10 MB" as a number and a unit scaled by 1024: 10 MB gives
         * 10485760 bytes. An unknown unit leaves the bare number, and an unparseable or zero value
         * returns Long.MAX_VALUE, so no size exceeds the limit.
         */
        private long parseSizeLimit(String settedSize) {
            String[] parts = settedSize.split("\\ ");
            Long sizeLimit = 0l;
            try {
                sizeLimit = Long.parseLong(parts[0]);
            } catch (Exception e) {
                sizeLimit = 0l;
            }

            if (parts.length > 1) {
                if (parts[1].equals("kB")) sizeLimit = sizeLimit * 1024;
                else if (parts[1].equals("MB")) sizeLimit = sizeLimit * 1024 * 1024;
                else if (parts[1].equals("GB")) sizeLimit = sizeLimit * 1024 * 1024 * 1024;
            }

            if (sizeLimit == 0) {
                Timber.w("Possible incorrect settedSize");
                return Long.MAX_VALUE;
            }

            return sizeLimit;
        }

        /**
         * Handles the scp dialog: the negative button copies directly anyway; the positive button
         * closes the progress dialog and shows an scp command built for the host chosen in that
         * dialog.
         */
        static class OversizeConfirmListener implements DialogInterface.OnClickListener {
            final SizeCheckedStarter starter;

            OversizeConfirmListener(SizeCheckedStarter starter) {
                this.starter = starter;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        starter.controller.transferBetweenRemoteHosts(starter.pane, starter.items, starter.targetPath, starter.monitor);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        starter.controller.progressDialog.dismiss();
                        starter.controller.clearProgressDialog();
                        dialog.cancel();
                        String scpCommandLine = starter.controller.buildScpCommand(starter.pane, starter.items, starter.targetPath, starter.controller.dialogHelper.getUri());
                        starter.showScriptDialog(scpCommandLine);
                        break;
                }
            }
        }

        /**
         * Handles the script dialog: the negative button hides the keyboard and closes; the
         * positive button runs the possibly edited command in a terminal.
         */
        static class ScriptInputListener implements DialogInterface.OnClickListener {
            final SizeCheckedStarter starter;
            final EditText input;

            ScriptInputListener(SizeCheckedStarter starter, EditText input) {
                this.starter = starter;
                this.input = input;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        InputMethodManager imm = (InputMethodManager) starter.pane.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        String scpCommandLine = input.getText().toString();
                        starter.controller.runScpInTerminal(starter.pane, scpCommandLine);

                        dialog.cancel();
                }
            }
        }
    }

    /**
     * Receives transfer callbacks, which may come off the UI thread, and posts each view update to
     * the UI thread through small runnables. It holds per-file and overall counters, and active,
     * which canResume returns so the transfer continues only until stop is called.
     */
    static class TransferProgressMonitor implements SftpTransferController2 {
        final SftpTransferController controller;
        final SftpFileSystemFragment pane;
        final TextView titleView;
        final ProgressBar additionalBar;
        final TextView fromView;
        final TextView toView;
        final TextView sizeView;
        final TextView todayView;
        final ProgressBar subscriptBar;
        final TextView currentView;
        final TextView totalView;
        float currentFileSize;
        float bytesTransferred;
        /**
         * Overall byte count set through setOffset; zero disables the overall bar updates.
         */
        long totalSize;
        float totalTransferred;
        private boolean active;

        TransferProgressMonitor(SftpTransferController controller, SftpFileSystemFragment pane, TextView titleView, ProgressBar additionalBar, TextView fromView, TextView toView, TextView sizeView, TextView todayView, ProgressBar subscriptBar, TextView currentView, TextView totalView) {
            this.controller = controller;
            this.pane = pane;
            this.titleView = titleView;
            this.additionalBar = additionalBar;
            this.fromView = fromView;
            this.toView = toView;
            this.sizeView = sizeView;
            this.todayView = todayView;
            this.subscriptBar = subscriptBar;
            this.currentView = currentView;
            this.totalView = totalView;
            totalSize = 0;
            totalTransferred = 0;
            active = true;
        }

        @Override
        public void stop() {
            Timber.d("--- SftpTransferProgressMonitor: stop()");
            active = false;
            ((SftpManager) pane.getSftpSession()).cancelTransferring();
        }

        @Override
        public void onTransferProgress(int type, String from, String to, long size) {
            Timber.d("--- SftpTransferProgressMonitor: Init from %s to %s, size of data: %s", from, to, size);
            bytesTransferred = 0;
            currentFileSize = 1;

            pane.getActivity().runOnUiThread(new InitProgressRunnable(this, from, to, size));
        }

        @Override
        public void pause() {
            Timber.d("--- SftpTransferProgressMonitor: end()");
            pane.getActivity().runOnUiThread(new EndTransferRunnable(this));
        }

        @Override
        public void setOffset(long totalSize) {
            Timber.d("--- SftpTransferProgressMonitor: Total size = %s", totalSize);
            this.totalSize = totalSize;
        }

        @Override
        public boolean canResume(long current) {
            pane.getActivity().runOnUiThread(new ProgressUpdateRunnable(this, current));
            return active;
        }

        /**
         * Fills in the source, target and size for the file now moving, and resets its percentage
         * to 0.
         */
        static class InitProgressRunnable implements Runnable {
            final TransferProgressMonitor monitor;
            final String fromPath;
            final String toPath;
            final long size;

            InitProgressRunnable(TransferProgressMonitor monitor, String fromPath, String toPath, long size) {
                this.monitor = monitor;
                this.fromPath = fromPath;
                this.toPath = toPath;
                this.size = size;
            }

            @Override
            public void run() {
                this.monitor.titleView.setVisibility(View.GONE);
                ((View) this.monitor.additionalBar.getParent()).setVisibility(View.VISIBLE);
                this.monitor.fromView.setText(this.fromPath);
                this.monitor.toView.setText(this.toPath);
                this.monitor.sizeView.setVisibility(View.VISIBLE);
                this.monitor.sizeView.setText(SftpTransferController.formatFileSize(this.size, true));
                this.monitor.currentFileSize = this.size;
                this.monitor.todayView.setVisibility(View.VISIBLE);
                this.monitor.todayView.setText(String.valueOf(0));
                this.monitor.subscriptBar.setMax(100);
                // A single file: the total progress would repeat the file progress
                if (this.monitor.totalSize == this.monitor.currentFileSize) {
                    this.monitor.additionalBar.setVisibility(View.GONE);
                    this.monitor.currentView.setVisibility(View.GONE);
                    return;
                }
                this.monitor.additionalBar.setVisibility(View.VISIBLE);
                this.monitor.additionalBar.setMax(100);
                this.monitor.totalView.setText(SftpTransferController.formatFileSize(this.monitor.totalSize, true));
            }
        }

        /**
         * Adds the new bytes to both the per-file and overall counters and turns them into
         * percentages capped at 100. Example: a 2000 byte file reported in steps of 500 shows 25,
         * 50, 75 and 100 percent.
         */
        static class ProgressUpdateRunnable implements Runnable {
            final TransferProgressMonitor monitor;
            final long bytes;

            ProgressUpdateRunnable(TransferProgressMonitor monitor, long bytes) {
                this.monitor = monitor;
                this.bytes = bytes;
            }

            @Override
            public void run() {
                this.monitor.bytesTransferred = this.bytes + this.monitor.bytesTransferred;
                int progress = Math.round(this.monitor.bytesTransferred / this.monitor.currentFileSize * 100.0f);
                if (progress > 100) {
                    progress = 100;
                }
                this.monitor.todayView.setText(progress + "%");
                // The bar leaves indeterminate mode on the first real update so it shows the
                // percentage.
                if (this.monitor.subscriptBar.isIndeterminate()) {
                    this.monitor.subscriptBar.setIndeterminate(false);
                }
                this.monitor.subscriptBar.setProgress(progress);
                this.monitor.totalTransferred = this.bytes + this.monitor.totalTransferred;
                if (this.monitor.totalSize != 0) {
                    int totalProgress = Math.round(this.monitor.totalTransferred / this.monitor.totalSize * 100.0f);
                    if (totalProgress > 100) {
                    totalProgress = 100;
                    }
                    this.monitor.currentView.setText(totalProgress + "%");
                    if (this.monitor.additionalBar.isIndeterminate()) {
                        this.monitor.additionalBar.setIndeterminate(false);
                    }
                    this.monitor.additionalBar.setProgress(totalProgress);
                }
            }
        }

        static class EndTransferRunnable implements Runnable {
            final TransferProgressMonitor monitor;

            EndTransferRunnable(TransferProgressMonitor monitor) {
                this.monitor = monitor;
            }

            @Override
            public void run() {
                // Only a local edit opens the file afterwards; ordinary transfers end without
                // further action here.
                if (this.monitor.controller.tempEditPending) {
                    this.monitor.controller.openFileWith(this.monitor.controller.hostFragment, null);
                }
            }
        }
    }
}
