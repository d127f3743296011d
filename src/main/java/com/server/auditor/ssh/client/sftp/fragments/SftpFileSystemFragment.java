/*
 * Runs one pane of a file browser over a BaseSftpManager session: a list of entries with a path
 * header, a host picker, swipe-to-refresh and a contextual selection bar. Navigation is
 * asynchronous. A tap on a directory stores its name in pendingPath and asks the session for the
 * real current path. The path callback then either changes into that name or shows the blocker
 * dialog and requests a listing, and the listing callback replaces the entries and dismisses the
 * blocker. setSftpSession installs the session callbacks on non-legacy sessions and starts this
 * chain with a home-path request. File transfers go through SftpTransferController, which is told
 * which pane to refresh once a transfer ends.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.StandaloneActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;
import com.google.android.material.tabs.TabLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.containers.BaseFabFragment;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hostngroups.BucketListFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.fragments.hostngroups.z0.HostPickerFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.z0.HostPickerView;
import com.server.auditor.ssh.client.fragments.hostngroups.z0.HostnameLabelProvider;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.sftp.adapters.SftpFilesAdapter;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;
import com.server.auditor.ssh.client.sftp.adapters.SftpPathAdapter;
import com.server.auditor.ssh.client.sftp.aws.manager.AwsSftpManager;
import com.server.auditor.ssh.client.ssh.terminal.history.RecyclerDividerDecoration;
import com.server.auditor.ssh.client.transfer.BaseSftpManager;
import com.server.auditor.ssh.client.transfer.SftpOperationListener;
import com.server.auditor.ssh.client.transfer.SftpSessionActionListener;
import com.server.auditor.ssh.client.transfer.SftpTransferController;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;
import com.server.auditor.ssh.client.sftp.dialogs.SftpLoadingFragment;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;

import app.sftp.files.FileModel;
import app.terminal.model.SortMode;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Acts as its own ActionMode.Callback, so the contextual bar started in onItemContextClick calls
 * back into this class. As a GroupItemListener it receives row clicks, long clicks and context
 * clicks from the files adapter.
 */
public class SftpFileSystemFragment extends BaseFabFragment implements ActionMode.Callback, GroupItemListener {

    private RecyclerView recyclerView;
    private SftpFilesAdapter adapter;
    /**
     * Backing list for the rows. The same instance is handed to SftpFilesAdapter in
     * initRecyclerView, and setEntries clears and refills it rather than replacing it. The
     * navigate-up methods read index 0 to look for the ".." row.
     */
    private List<FileModel> entries = new ArrayList<>();
    /**
     * Empty until the first onGetPathRequestFinished. Every full path built for the clipboard, the
     * shell actions and new folders is this value plus File.separator plus an entry name.
     */
    private String currentPath = "";

    /**
     * Passed to every ls call. loadShowHiddenSetting overwrites this default in onCreateView, and
     * setVisibilityMode changes it and relists.
     */
    SortMode visibilityMode = SortMode.Abc_show;
    private SftpTransferController transferController;

    /**
     * One instance is reused for every blocking wait. It is shown before a listing, a mkdir or a
     * delete, and dismissed when a listing succeeds or a result message reports an error.
     */
    private final SftpLoadingFragment blockerDialog = new SftpLoadingFragment();
    /**
     * Relative name to change into when the next path callback arrives; null means that callback
     * only relists. A failed listing with no backward history sets it to ".." so the pane moves to
     * the parent directory.
     */
    private String pendingPath;

    private void loadShowHiddenSetting() {
        SharedPreferences sharedPreferences = TermiusStorage.getInstance().getPreferences();
        // The default of true means a missing preference shows hidden files (Abc_show).
        if (sharedPreferences.getBoolean("show_hidden_settings", true)) {
            visibilityMode = SortMode.Abc_show;
        } else {
            visibilityMode = SortMode.Abc_hide;
        }
    }

    private HostPickerView hostPicker;
    private HostPickerFragment.HostSelectListener hostPickListener;

    private boolean needsRefresh = false;

    /**
     * Looked up in setSftpSession when the path adapter is built. It is made visible again
     * whenever the blocker dialog is dismissed.
     */
    private ImageView actionMenuHeader;

    /**
     * Forwarded to the host picker activity and required for the script_path and put_path items to
     * be shown in onPrepareActionMode.
     */
    private boolean inTerminal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.sftp_file_system_fragment, container, false);

        BucketListFragment.ListType type = BucketListFragment.ListType.SFTP;

        // The host pick listener is passed in here, so setHostPickListener must run before
        // onCreateView for the picker view to get it. A later call only affects onActivityResult.
        hostPicker = new HostPickerView(getActivity(), getActivity().getSupportFragmentManager(), R.id.content_frame, type, hostPickListener);
        hostPicker.attachTo((ViewGroup) view.findViewById(R.id.host_picker_root));
        hostPicker.setLabelProvider(new HostnameLabelProvider());
        // Tapping the picker area opens the picker activity with request code 9583.
        // onActivityResult matches that code and forwards the chosen host or bucket.
        view.findViewById(R.id.host_picker_root).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SftpHostPickerActivity.class);
            intent.putExtra("is_in_terminal", inTerminal);
            startActivityForResult(intent, 9583);
        });

        // Setup the views
        initRecyclerView(view);
        initSwipeRefresh(view);
        // Reads the hidden-files preference before any listing can be requested, because
        // setSftpSession builds nothing until the view exists.
        loadShowHiddenSetting();

        return view;
    }

    /**
     * Null until setSftpSession runs while the view exists. After that the same adapter is kept,
     * and later sessions are swapped in with setSession.
     */
    private SftpPathAdapter pathAdapter;
    /**
     * True from onCreateActionMode to onDestroyActionMode. While it is set, onItemClick toggles
     * selection instead of opening entries.
     */
    private boolean actionModeActive;

    /**
     * Comes from onGetHomePathRequestFinished and is given to the path header together with
     * currentPath after each successful listing.
     */
    private String homePath;

    public SftpLoadingFragment getBlockerDialog() {
        return blockerDialog;
    }

    /**
     * Holds the entries from the last send action. onGetRequestFinished forwards them to
     * transferFiles again while an upload is pending, and both success callbacks clear them.
     */
    private final List<FileModel> pendingEntries = new ArrayList<>();
    /**
     * Kept separate from blockerDialog. showTransferDialog fills its arguments and
     * hideTransferDialog closes it.
     */
    private final SftpLoadingFragment transferProgressDialog = new SftpLoadingFragment();
    private final SftpDialogs dialogFactory = new SftpDialogs();

    /**
     * Builds the listener given to SftpPathAdapter. The header uses it to request a new folder,
     * send a quoted path to the session, copy an entry name, or change visibility mode.
     */
    private SftpOperationListener createActionListener() {
        return new SftpOperationListener() {
            @Override
            public void onNameChosen(String name) {
                LinearLayout view = (LinearLayout) View.inflate(getActivity(), R.layout.edit_text_dialog, null);
                final EditText nameInter = (EditText) view.findViewById(R.id.editTextDialog);
                nameInter.setHint(R.string.folder_name_hint);
                final AlertDialog dialog = dialogFactory.createNewFolderDialog(getActivity(), view);
                // The positive button is bound in the show listener because AlertDialog.getButton
                // returns null before the dialog is shown. Replacing its click listener also
                // removes the automatic dismiss, so an empty name can keep the dialog open.
                dialog.setOnShowListener(di -> bindCreateButton(dialog, nameInter, name));
                dialog.show();
            }

            @Override
            public void onTargetChosen(String name) {
                // The path is single-quoted for the shell, for example "/home/a b" becomes
                // "'/home/a b'". Embedded single quotes are closed, escaped and reopened.
                String path = escapeSpaces(currentPath.concat(File.separator).concat(name));
                // The quoted path goes to sftpSession.putPath through uploadPath. A false result
                // is only logged.
                uploadPath(path);
            }

            @Override
            public void onPathAction(String name) {
                String path = escapeSpaces(currentPath.concat(File.separator).concat(name));
                showScriptDialog(path);
            }

            @Override
            public void onItemAction(FileModel item) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies only the entry name. The copy_path action in onActionItemClicked copies
                // currentPath plus the name instead.
                ClipData clip = ClipData.newPlainText("Copied Text", item.getName());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), R.string.copy_finished, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDirectoryOpened(SortMode mode) {
                // The selection and the action mode are dropped before setVisibilityMode relists,
                // because selected positions would not match the new rows.
                adapter.clearSelection();
                if (actionMode != null) {
                    actionMode.finish();
                }
                setVisibilityMode(mode);
            }

            private void bindCreateButton(AlertDialog dialog, EditText nameInter, String path) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty field sets an error and leaves the dialog open; only a
                        // non-empty name creates the folder and closes it.
                        if (TextUtils.isEmpty(nameInter.getText())) {
                            nameInter.setError(getString(R.string.sftp_error_dialog_empty_folder_name));
                        } else {
                            createFolder(nameInter, path);
                            dialog.dismiss();
                        }
                    }
                });
            }

            private void createFolder(EditText nameInter, String path) {
                String mDefaultFolder = getString(R.string.sftp_default_folder_name);
                String name = !TextUtils.isEmpty(nameInter.getText().toString()) ?  nameInter.getText().toString() : mDefaultFolder;
                // The folder is created under the path given to onNameChosen, not under
                // currentPath. Its result arrives in onMkDirRequestFinished, which either shows a
                // toast or relists.
                sftpSession.mkDir(path.concat(File.separator).concat(name));
                // The request has already been sent at this point. The check only stops the
                // blocker from being shown through getChildFragmentManager on a detached fragment.
                if (!isAdded()) {
                    return;
                }
                timber.log.Timber.d("----- mBlockerLoadingFragment.show in the createFolder", new Object[0]);
                // Connections whose host type is local get no blocker dialog. Every other
                // connection, and a null connection, shows it.
                if (!(sftpSession.getSshConnection() != null &&
                        sftpSession.getSshConnection().getHostType() == HostType.local)) {
                    blockerDialog.show(getChildFragmentManager());
                }
            }
        };
    }

    /**
     * Null until setSftpSession. Many handlers here call it without a null check, so those
     * handlers assume a session has been set.
     */
    BaseSftpManager sftpSession;

    public synchronized BaseSftpManager getSftpSession() {
        return sftpSession;
    }

    @Override
    public boolean onItemLongClick(int position, PathSelectionListener listener) {
        // A long click is handled like a context click that has no touch point.
        return onItemContextClick(position, null, listener);
    }

    public void setHostPickListener(HostPickerFragment.HostSelectListener listener) {
        hostPickListener = listener;
    }

    public void setInTerminal(boolean inTerminal) {
        this.inTerminal = inTerminal;
    }

    /**
     * The transfer callbacks installed in setSftpSession use this controller without a null check,
     * so it must be set before a transfer completes.
     */
    public void setTransferController(SftpTransferController controller) {
        this.transferController = controller;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adapter is null when onCreateView never ran.
        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * Stores the session, installs the callbacks, builds or updates the path header, and then asks
     * for the home path. The callbacks that drive navigation exist only for non-legacy sessions.
     */
    public void setSftpSession(BaseSftpManager session) {
        sftpSession = session;

        // Legacy sessions get an empty SftpSessionActionListener. Every other session is cast to
        // SftpManager, so a non-legacy session must be an SftpManager.
        if (session.isLegacy()) {
            sftpSession.setSftpActionListener(new SftpSessionActionListener() {
            });
        } else {
            ((SftpManager) session).setLibTermiusSftpActionListener(new OnLibTermiusSftpSessionActionListener() {
                @Override
                public void onError(int requestCode) {
                    // On any error the parent, which must be an SftpFragment, is asked to
                    // reconnect this pane with the session's current connection.
                    SftpFragment fragment = (SftpFragment) getParentFragment();
                    fragment.setPaneConnection(SftpFileSystemFragment.this, sftpSession.getSshConnection());
                }

                @Override
                public void onGetHomePathRequestFinished(String path) {
                    // Runs on the UI thread: it seeds the session history with the home path, then
                    // requests the real current path. With pendingPath null, that result shows the
                    // blocker and produces the first listing.
                    Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                        homePath = path;
                        ((SftpManager) sftpSession).initHistory(homePath);
                        sftpSession.getChannelPath();
                        sftpSession.getRealCurrentPath();
                    });
                }

                @Override
                public void onFileTransferred(int requestCode, boolean needToClose) {
                    /* If the transfer has just finished then decide which panel to refresh,
                    otherwise trigger the next operation from the previous list */
                    if (needToClose) {
                        if (transferController.getProgressDialog() != null && transferController.getProgressDialog().isShowing()) {
                            ((SftpManager) session).endOfTransferring();
                            /* Close the progress dialog */
                            if (transferController.getProgressDialog() != null) {
                                transferController.getProgressDialog().dismiss();
                            }
                            transferController.clearProgressDialog();
                            transferController.resetUploadState();
                        }
                        // Request codes 0 and 7 refresh this pane and every other code refreshes
                        // the other pane. For example, code 1 calls refreshOtherListing.
                        if (requestCode != 0 && requestCode != 7) {
                            transferController.refreshOtherListing(SftpFileSystemFragment.this);
                        } else {
                            transferController.refreshListing(SftpFileSystemFragment.this);
                        }
                    } else {
                        ((SftpManager) session).transferNextFileFromList(requestCode);
                    }
                }

                @Override
                public void onFilesListPrepared(boolean toRemove, boolean isUploadList, String currentDir, List<FileModel> localFiles) {
                    // A prepared list either has its entries removed or is transferred. Upload
                    // lists are passed with 1 and all other lists with 2 to transferEntries,
                    // together with the directory the list was built in.
                    if (toRemove) {
                        for (FileModel entry : localFiles) {
                            timber.log.Timber.d("--- entry for removing: %s", entry.getName());
                        }
                        ((SftpManager) session).removePreparedEntries(localFiles);
                    } else if (isUploadList) {
                        ((SftpManager) session).transferEntries(1, currentDir, localFiles);
                    } else {
                        ((SftpManager) session).transferEntries(2, currentDir, localFiles);
                    }
                }



                @Override
                public void onPutRequestFinished(String error, String path, View.OnClickListener tryAgainListener) {
                    /* Processing errors case */
                    if (!TextUtils.isEmpty(error)) {
                        // An upload error opens a dialog whose retry button runs the listener
                        // supplied by the session. Nothing else is cleaned up in this branch.
                        dialogFactory.showTransferErrorDialog(getActivity(), tryAgainListener, path, error, SftpDialogs.TransferAction.transfer);

                    /* Processing success operation */
                    } else {
                        /* Clear progress dialog */
                        if (transferController.getProgressDialog() != null) {
                            transferController.getProgressDialog().dismiss();
                            transferController.clearProgressDialog();
                        }
                        // After an upload succeeds, the pending entries are cleared, the
                        // controller empties its temporary directory, and this pane is relisted.
                        pendingEntries.clear();
                        transferController.cleanTempDirectory();
                        transferController.refreshListing(SftpFileSystemFragment.this);
                    }
                }

                @Override
                public void onGetRequestFinished(String path, String error, View.OnClickListener tryAgainListener) {
                    if (!TextUtils.isEmpty(error)) {
                        dialogFactory.showTransferErrorDialog(getActivity(), tryAgainListener, error, path, SftpDialogs.TransferAction.transfer);
                    } else {
                        if (transferController.getProgressDialog() != null && transferController.getProgressDialog().isShowing()) {
                            transferController.getProgressDialog().dismiss();
                            transferController.clearProgressDialog();
                        }
                        // A download that succeeds while an upload is pending sends the same
                        // pending entries on through transferFiles, so the two transfers run in
                        // sequence. Otherwise the list is cleared. The other pane is refreshed
                        // either way.
                        if (transferController.isUploadPending()) {
                            transferController.transferFiles(SftpFileSystemFragment.this, pendingEntries);
                        } else {
                            pendingEntries.clear();
                        }
                        transferController.refreshOtherListing(SftpFileSystemFragment.this);
                    }
                }

                @Override
                public void onRequestSizeExecuted(boolean isUploadRequest, String currentDir, long size) {
                    timber.log.Timber.d("--- Total size of items: %s bytes.", size);
                    /* Continue preparing the entry list */
                    ((SftpManager) session).preparePutList(isUploadRequest, currentDir, size);
                }


                @Override
                public void onCdRequestFinished(boolean status) {
                    // Only a successful cd asks for the real path, and that result relists the
                    // pane. A failed cd does nothing here.
                    getActivity().runOnUiThread(() -> {
                        timber.log.Timber.d("--- onCDRequestFinished", new Object[0]);
                        if (status) {
                            sftpSession.getRealCurrentPath();
                        }
                    });
                }

                // Shared by the mkdir, rm, rmdir, rename and chmod callbacks. A non-empty message
                // counts as a failure: it is shown as a long toast and the blocker is closed. An
                // empty message relists, and the listing callback then closes the blocker.
                private void checkResultAndRefreshListing(String message) {
                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        if (blockerDialog.isVisible() && isAdded()) {
                            timber.log.Timber.d("-----<<< mBlockerLoadingFragment.dismiss in the checkResultAndRefres", new Object[0]);
                            blockerDialog.dismiss();
                            actionMenuHeader.setVisibility(View.VISIBLE);
                        }
                    } else {
                        sftpSession.ls(visibilityMode);
                    }
                }

                @Override
                public void onMkDirRequestFinished(String message) {
                    // The result is handled on the UI thread because toasts, dialogs and view
                    // changes must run there.
                    getActivity().runOnUiThread(() -> checkResultAndRefreshListing(message));
                }


                @Override
                public void onRmRequestFinished(String message, String path) {
                    getActivity().runOnUiThread(() -> checkResultAndRefreshListing(message));
                }

                @Override
                public void onRmDirRequestFinished(String path, String message, View.OnClickListener tryAgainListener) {
                    getActivity().runOnUiThread(() -> {
                        // Unlike the other results, an rmdir failure opens an error dialog with a
                        // retry button instead of a toast.
                        if (TextUtils.isEmpty(message)) {
                            checkResultAndRefreshListing(message);
                        } else {
                            dialogFactory.showTransferErrorDialog(getActivity(), tryAgainListener, message, path, SftpDialogs.TransferAction.remove);
                        }
                    });
                }

                @Override
                public void onRenameRequestFinished(String message) {
                    getActivity().runOnUiThread(() -> {
                        checkResultAndRefreshListing(message);
                    });
                }

                @Override
                public void onChangeModeRequestFinished(String message) {
                    getActivity().runOnUiThread(() -> {
                        checkResultAndRefreshListing(message);
                    });
                }


                @Override
                public void onLsRequestFinished(List<FileModel> items, String errorMessage) {
                    getActivity().runOnUiThread(() -> {
                        timber.log.Timber.d("--- onLsRequestFinished", new Object[0]);
                        // The fragment can be detached by the time the UI-thread task runs, so
                        // nothing is touched then.
                        if (!isAdded()) {
                            timber.log.Timber.d("--- onLsRequestFinished return", new Object[0]);
                            return;
                        }

                        // On success the rows are replaced, the blocker and the pull-to-refresh
                        // spinner are stopped, and the header shows currentPath relative to
                        // homePath.
                        if (TextUtils.isEmpty(errorMessage)) {
                            setEntries(items);
                            if (blockerDialog.isVisible()) {
                                timber.log.Timber.d("-----<<< mBlockerLoadingFragment.dismiss in the onLsRequestFinished", new Object[0]);
                                blockerDialog.dismiss();
                                actionMenuHeader.setVisibility(View.VISIBLE);
                            }

                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }

                            pathAdapter.setPaths(currentPath, homePath);
                        } else {
                            // Only this exact error text produces the permission toast; every
                            // listing error still goes through the recovery below.
                            if (errorMessage.equals("LS error: 3")) {
                                Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_LONG).show();
                            }
                            // Recovery from a failed listing: step back in history if possible,
                            // which leads to onCdRequestFinished and a relisting. Otherwise set
                            // pendingPath to "..", so the next path callback changes into the
                            // parent of the real current path.
                            pendingPath = null;
                            if (sftpSession.hasBackwardHistory()) {
                                sftpSession.cdBackward();
                            } else {
                                pendingPath = "..";
                                sftpSession.getRealCurrentPath();
                            }
                        }
                    });
                }

                @Override
                public void onGetPathRequestFinished(String path) {
                    Activity activity = getActivity();
                    // The callback can arrive after the fragment has left its activity; in that
                    // case it is ignored.
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (!isAdded()) {
                                return;
                            }
                            // A null path leaves currentPath unchanged, but the cd below then
                            // starts from "". For example, pendingPath "etc" becomes cd "/etc".
                            if (path != null) {
                                currentPath = path;
                                sftpSession.setCurrentPath(currentPath);
                                pathAdapter.setPath(currentPath);
                            }
                            // pendingPath is cleared before the cd. The cd's success path asks for
                            // the real path again, and that second callback reaches the else
                            // branch and lists. Example: path "/home/u" and pendingPath "docs"
                            // give cd "/home/u/docs", followed by a listing of it.
                            if (pendingPath != null) {
                                String name = pendingPath;
                                pendingPath = null;
                                sftpSession.cd((path == null ? "" : path).concat(File.separator).concat(name));
                            } else {
                                blockerDialog.show(getChildFragmentManager());
                                sftpSession.ls(visibilityMode);
                            }
                        });
                    }
                }
            });
        }

        // If the view does not exist yet, the method returns before requestHomePath, so the pane
        // stays empty until setSftpSession is called again after onCreateView.
        if (pathAdapter == null) {
            if (getView() == null) {
                return;
            }
            actionMenuHeader = (ImageView) getView().findViewById(R.id.buttonActionMenuHeader);
            // The header is built inside the grandparent of the action-menu button, and receives
            // the folder/path listener and the session.
            pathAdapter = new SftpPathAdapter(getActivity(), (ViewGroup) actionMenuHeader.getParent().getParent(),
                    hostPicker, createActionListener(), sftpSession);
            pathAdapter.setFilesAdapter(this.adapter);
        } else {
            pathAdapter.setSession(sftpSession);
        }

        // Starts the asynchronous chain: home path, then real current path, then listing.
        sftpSession.requestHomePath();
        // Closes any transfer dialog left over from the previous session.
        hideTransferDialog();
    }

    public boolean shouldHandleBackOnTablet() {
        // The checks short-circuit, so navigation is attempted only when a picker exists and
        // hidePicker returned false. The result is true only if no ".." navigation happened. This
        // method calls navigateUpOnPhone, which returns false at once on tablets.
        return hostPicker != null && !hostPicker.hidePicker() && !navigateUpOnPhone();
    }

    public boolean shouldHandleBackOnPhone() {
        // Same short-circuit as the tablet variant, but it calls navigateUpOnTablet, which has no
        // tablet check and navigates on any device.
        return hostPicker != null && !hostPicker.hidePicker() && !navigateUpOnTablet();
    }

    /**
     * Navigates only when the first row is a ".." directory or symlink. It sets pendingPath to
     * ".." and asks for the real path, so the path callback changes into the parent. The return
     * value tells whether navigation started.
     */
    protected boolean navigateUpOnTablet() {
        if (adapter != null && entries.size() > 0) {
            FileModel first = entries.get(0);

            /* Navigate to the parent entry */
            if (first != null && first.getName().equals("..") && (first.isDirectory() || first.isSymlink())) {
                pendingPath = first.getName();
                sftpSession.getRealCurrentPath();

                pathAdapter.reset();
                clearSelection();
                adapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    protected boolean navigateUpOnPhone() {
        // Returns false on devices whose isTablet resource is true; otherwise it behaves like
        // navigateUpOnTablet.
        if (getResources().getBoolean(R.bool.isTablet)) {
            return false;
        }
        if (adapter != null && entries.size() > 0) {
            FileModel first = entries.get(0);
            /* Navigate to the parent entry */
            if (first != null && first.getName().equals("..") && (first.isDirectory() || first.isSymlink())) {
                pendingPath = first.getName();
                sftpSession.getRealCurrentPath();

                pathAdapter.reset();
                clearSelection();
                adapter.notifyDataSetChanged();
                return true;
            }
        }

        return false;
    }

    /**
     * Null until the first context click. Calling finish on it ends the mode and leads to
     * onDestroyActionMode.
     */
    private ActionMode actionMode;

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        AnalyticsTracker.getInstance().trackSelectionModeStarted(AvoAnalytics.AppSection.SFTP);

        actionModeActive = true;
        // While the mode is active, the tab indicator and tab text switch to theme colours.
        // onDestroyActionMode sets them back to green.
        mode.getMenuInflater().inflate(R.menu.sftp_contextual_menu, menu);
        ((TabLayout)getActivity().findViewById(R.id.tabLayout)).setSelectedTabIndicatorColor(ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.tabLayoutSelectedItemColor));
        ((TabLayout) getActivity().findViewById(R.id.tabLayout)).setTabTextColors(ThemeUtils.resolveThemeAttribute(getActivity(),
                R.attr.tabLayoutInactiveTitleColor), ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.tabLayoutSelectedItemColor));

        try {
            // A failure to resize the bar is only printed, so the action mode still starts with
            // its default layout.
            adjustActionModeLayout(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    // Stretches the action mode bar over the toolbar width via reflection
    private void adjustActionModeLayout(ActionMode mode) throws Exception {
        // Casts to StandaloneActionMode and reads its private mContextView field by name, then
        // assumes that view has FrameLayout layout params. A missing field or a different class
        // throws, and the exception is caught by onCreateActionMode.
        StandaloneActionMode aMode = (StandaloneActionMode) mode;
        final Field contextViewField = StandaloneActionMode.class.getDeclaredField("mContextView");
        contextViewField.setAccessible(true);
        View view = (View) contextViewField.get(aMode);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        params.width = toolbar.getWidth();
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        view.setLayoutParams(params);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionModeActive = false;
        // The adapter is cleared and rebound only when something is still selected.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
        ((TabLayout) getActivity().findViewById(R.id.tabLayout)).setSelectedTabIndicatorColor(getResources().getColor(R.color.green_alpha_100));
        ((TabLayout) getActivity().findViewById(R.id.tabLayout)).setTabTextColors(ThemeUtils.resolveThemeAttribute(getActivity(),
                R.attr.tabLayoutInactiveTitleColor), getResources().getColor(R.color.green_alpha_100));
    }

    /**
     * Reads the two most recently used editors from a private preferences file: index 0 is the
     * last one, index 1 the one before it. A missing value is "", which hides the matching menu
     * item.
     */
    private String[] getEditorNames(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferenceSftpEditorsRate", Context.MODE_PRIVATE);
        String lastEditor = sharedPreferences.getString("lastEditor", "");
        String lastButOneEditor = sharedPreferences.getString("lastButOne", "");
        return new String[]{lastEditor, lastButOneEditor};
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Runs again after each invalidate, so the menu follows the current selection. isDirectory
        // starts as true, so the edit items appear only when exactly one non-directory entry is
        // selected.
        int count = adapter.getSelectedCount();

        List<Integer> keys = adapter.getSelectedPositions();

        boolean isDirectory = true;
        if (keys.size() == 1) {
            FileModel model = adapter.getItem(keys.get(0));
            isDirectory = model.isDirectory();
        }

        String[] editorNames = getEditorNames(getActivity());
        String firstEditor = editorNames[0];
        String secondEditor = editorNames[1];

        mode.setTitle(getString(R.string.d_selected, count));

        // Editing in the terminal or in a remembered editor is hidden when the connection's host
        // type is local.
        boolean isLocalConnection = sftpSession.getSshConnection() != null &&
                sftpSession.getSshConnection().getHostType() == HostType.local;

        // Sessions with id 0 offer rename for a single selection and never permissions; all other
        // sessions do the reverse.
        if (sftpSession.getId() == 0) {
            menu.findItem(R.id.permission).setVisible(false);
            menu.findItem(R.id.rename).setVisible(count == 1);
        } else {
            menu.findItem(R.id.permission).setVisible(count == 1);
            menu.findItem(R.id.rename).setVisible(false);
        }

        MenuItem firstEditorItem = menu.findItem(R.id.edit_with_1st_editor);
        MenuItem secondEditorItem = menu.findItem(R.id.edit_with_2nd_editor);

        // Sessions of type AwsSftpManager offer only the storage-class change for one item and
        // hide the edit, script and put entries.
        if (sftpSession instanceof AwsSftpManager) {
            menu.findItem(R.id.change_storage_class).setVisible(count == 1);

            menu.findItem(R.id.edit_in_terminal).setVisible(false);
            firstEditorItem.setVisible(false);
            secondEditorItem.setVisible(false);
            menu.findItem(R.id.script_path).setVisible(false);
            menu.findItem(R.id.put_path).setVisible(false);
        } else {
            menu.findItem(R.id.change_storage_class).setVisible(false);

            menu.findItem(R.id.edit_in_terminal).setVisible(!isDirectory && !isLocalConnection);
            firstEditorItem.setVisible(!isDirectory && !isLocalConnection && !TextUtils.isEmpty(firstEditor));
            // Example: one file selected on a non-local connection, with lastEditor "vim" and
            // lastButOne empty. "Edit in terminal" and "Edit with vim" are shown and the second
            // editor item is hidden.
            secondEditorItem.setVisible(!isDirectory && !isLocalConnection && !TextUtils.isEmpty(secondEditor));
            menu.findItem(R.id.script_path).setVisible(count == 1 && inTerminal);
            menu.findItem(R.id.put_path).setVisible(count == 1 && inTerminal);
        }

        // The titles are set even when the items are hidden, so an empty editor name gives "Edit
        // with " on a hidden item.
        firstEditorItem.setTitle("Edit with " + firstEditor);
        secondEditorItem.setTitle("Edit with " + secondEditor);
        menu.findItem(R.id.copy_path).setVisible(count == 1);

        ThemeUtils.setMenuIconsColorForTheme(menu, true);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The first selected position supplies the item for the single-item actions. With nothing
        // selected the switch is skipped and the mode simply finishes.
        List<Integer> keys = adapter.getSelectedPositions();
        if (keys.size() > 0) {
            FileModel fileItem = adapter.getItem(keys.get(0));
            String[] editorNames = getEditorNames(getActivity());

            switch (item.getItemId()) {
                case R.id.send:
                    // The rows are collected in the order getSelectedPositions returns them. The
                    // same entries are kept in pendingEntries so onGetRequestFinished can pass
                    // them on.
                    List<FileModel> fileList = new ArrayList<FileModel>();
                    for (Integer position : keys) {
                        fileList.add(adapter.getItem(position));
                    }
                    pendingEntries.clear();
                    pendingEntries.addAll(fileList);
                    timber.log.Timber.d("--- SFTP FRAGMENT INFO: %s", getSftpSession());
                    transferController.transferFiles(this, fileList);
                    break;

                case R.id.rename:
                    transferController.showRenameDialog(this, fileItem.getName());
                    break;

                case R.id.change_storage_class:
                    if (fileItem != null) {
                        // The storage-class dialog opens with the item's current class. Confirming
                        // it refreshes the pane on the UI thread through PaneRefreshTask, and
                        // onFinished shows a failure toast.
                        getSftpSession().getStorageClass(fileItem.getName(), new BaseSftpManager.StorageClassListener() {
                            @Override
                            public void onStorageClassChanged(StorageClass storageClass) {
                                dialogFactory.showStorageClassDialog(SftpFileSystemFragment.this, (dialog1, which) -> {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        getActivity().runOnUiThread(new PaneRefreshTask(SftpFileSystemFragment.this));
                                    }
                                }, null, fileItem, storageClass);
                            }

                            @Override
                            public void onFinished() {
                                Toast.makeText(getActivity(), "Could't change storage class", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    break;

                case R.id.permission:
                    // With more than one selection the action is ignored, and returning early also
                    // leaves the action mode open.
                    if (keys.size() != 1) {
                        return true;
                    }
                    if (fileItem != null) {
                        transferController.showFileActions(this, fileItem);
                    }
                    break;

                case R.id.script_path:
                    String scriptPath = fileItem.getName();
                    // The full path is quoted before it reaches the script dialog, so the dialog
                    // field starts with a quoted path.
                    showScriptDialog(escapeSpaces(currentPath.concat(File.separator).concat(scriptPath)));
                    break;

                case R.id.put_path:
                    String putPath = fileItem.getName();
                    uploadPath(escapeSpaces(currentPath.concat(File.separator).concat(putPath)));
                    break;

                case R.id.edit_in_terminal:
                    String editPath = fileItem.getName();
                    String path = escapeSpaces(currentPath.concat(File.separator).concat(editPath));
                    transferController.showEditorPicker(this, path);
                    break;

                case R.id.edit_with_1st_editor:
                    editPath = fileItem.getName();
                    path = escapeSpaces(currentPath.concat(File.separator).concat(editPath));
                    String editor = editorNames[0];
                    transferController.openInEditor(this, path, editor);
                    break;

                case R.id.edit_with_2nd_editor:
                    editPath = fileItem.getName();
                    path = escapeSpaces(currentPath.concat(File.separator).concat(editPath));
                    editor = editorNames[1];
                    transferController.openInEditor(this, path, editor);
                    break;

                case R.id.delete:
                    // Nothing is removed until the confirmation listener runs. It returns early on
                    // a detached fragment; otherwise it shows the blocker, resolves every selected
                    // position to an entry and removes them. The result arrives in
                    // onRmRequestFinished.
                    dialogFactory.createDialog(this, R.string.sftp_delete_dialog_message, (dialog, which) -> {

                        if (!isAdded()) {
                            return;
                        }

                        timber.log.Timber.d("----- mBlockerLoadingFragment.show in the R.id.delete", new Object[0]);
                        blockerDialog.show(getChildFragmentManager());
                        List<FileModel> fileItems = new ArrayList<>();
                        for (Integer position : keys) {
                            fileItems.add(adapter.getItem(position));
                        }
                        sftpSession.rm(fileItems);
                    }, null, null);
                    break;

                case R.id.copy_path:
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clipboard gets the plain, unquoted path, unlike the shell actions above.
                    ClipData clip = ClipData.newPlainText("Copied Text", currentPath + File.separator + fileItem.getName());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), R.string.copy_finished, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    // Unknown items return false without finishing the mode, so the selection
                    // stays.
                    return false;
            }
        }
        mode.finish();
        return true;
    }

    /**
     * Trace: "/tmp/it's" becomes "'/tmp/it'\''s'". A POSIX shell reads this as a single word, with
     * the inner quote restored by the escaped sequence.
     */
    private String escapeSpaces(String path) {
        // Single-quotes the whole path, e.g. "my file.txt" becomes "'my file.txt'".
        return "'" + path.replace("'", "'\\''") + "'";
    }

    private void uploadPath(String path) {
        // A false result from the session is only logged; the user gets no message.
        boolean res = sftpSession.putPath(path);
        if (!res) {
            timber.log.Timber.e("Can't put string path");
        }
    }

    /**
     * The field starts with the given path and can be edited. The positive button sends whatever
     * text is in the field, without quoting it again. The negative button hides the keyboard
     * before the dialog closes.
     */
    private void showScriptDialog(String path) {
        LinearLayout view = (LinearLayout) View.inflate(getActivity(), R.layout.edit_text_dialog, null);
        final EditText scriptInter = (EditText) view.findViewById(R.id.editTextDialog);
        scriptInter.setText(path);
        dialogFactory.createDialog(this, R.string.script, (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    uploadPath(scriptInter.getText().toString());
                    dialog.cancel();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(scriptInter.getWindowToken(), 0);
                    dialog.dismiss();
                    break;
            }
        }, scriptInter, view);
    }

    @Override
    public void onItemClick(int position, PathSelectionListener listener) {
        // In selection mode a tap toggles the row, except for the ".." row, which is only rebound.
        // The mode ends when the selection becomes empty; otherwise it is invalidated so
        // onPrepareActionMode recomputes the menu.
        if (actionModeActive) {
            actionModeStarting = false;
            if (!isParentEntry(position)) {
                adapter.toggleSelection(position);

                listener.onPathChanged(adapter.isSelected(position), 300);

                if (adapter.getSelectedCount() == 0) {
                    actionMode.finish();
                } else {
                    actionMode.invalidate();
                }
            } else {
                adapter.notifyItemChanged(position);
            }
        } else {
            // Outside selection mode, a directory or symlink is opened through pendingPath and the
            // real-path request. For example, tapping "docs" in "/home/u" leads to cd
            // "/home/u/docs". Files go to the transfer controller.
            adapter.setAnimationDuration(0);
            FileModel item = adapter.getItem(position);
            /* If it is a folder - navigate through folders. Otherwise, open the corresponding  dialog */
            if (item.isDirectory() || item.isSymlink()) {
                pendingPath = item.getName();
                sftpSession.getRealCurrentPath();
            } else {
                transferController.openFileItem(this, item);
            }

            pathAdapter.reset();
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set while a context click is starting the action mode. If the first toggle leaves nothing
     * selected, the new mode is invalidated instead of finished. It is cleared on that invalidate
     * and on the next tap in selection mode.
     */
    private boolean actionModeStarting = false;

    @Override
    public boolean onItemContextClick(int position, Point point, PathSelectionListener listener) {
        // Returns false for the ".." row so the event is not consumed. The touch point is not
        // used.
        if (!isParentEntry(position)) {
            adapter.setAnimationDuration(300);
            if (!actionModeActive) {
                actionModeStarting = true;
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(this);
            } 
            adapter.toggleSelection(position);
            listener.onPathChanged(adapter.isSelected(position), 300);
            // The mode is finished only when the selection is empty and the mode was not just
            // started by this same click.
            if (adapter.getSelectedCount() == 0 && !actionModeStarting) {
                actionMode.finish();
            } else {
                actionMode.invalidate();
                actionModeStarting = false;
            }
            pathAdapter.reset();
            return true;
        }
        return false;
    }

    public void hideTransferDialog() {
        // Dismissing requires the fragment to be attached and the dialog to be visible.
        if (isAdded() && transferProgressDialog.isVisible()) {
            transferProgressDialog.dismiss();
        }
    }

    public void dismissHostPicker() {
        if (hostPicker != null) {
            hostPicker.hidePicker();
        }
    }

    public void clearSelection() {
        // Finishing the mode runs onDestroyActionMode, which also clears the selection; the second
        // check catches a selection left without an action mode. Each step is guarded, so this can
        // be called before any view or session exists.
        if (actionMode != null) {
            actionMode.finish();
        }

        if (adapter != null && adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
        }

        if (pathAdapter != null) {
            pathAdapter.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (needsRefresh) {
            needsRefresh = false;
        }
    }

    @Override
    public void onStop() {
        // Leaving the screen ends the selection mode, so it does not survive a stop.
        clearSelection();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 457) {
            needsRefresh = true;
        } else if (requestCode == 9583) {
            // A "host" extra takes precedence over "bucket". Both are read as Host and sent to the
            // same listener, and the result is dropped when no listener is set.
            if (data != null && data.hasExtra("host")) {
                if (hostPickListener != null) {
                    hostPickListener.onHostSelected((Host) data.getParcelableExtra("host"));
                }
            } else if (data != null && data.hasExtra("bucket")) {
                if (hostPickListener != null) {
                    hostPickListener.onHostSelected((Host) data.getParcelableExtra("bucket"));
                }
            }
        }
    }

    public SftpPathAdapter getPathAdapter() {
        return pathAdapter;
    }

    private void initRecyclerView(View view) {
        // The adapter receives the same entries list that setEntries later refills.
        adapter = new SftpFilesAdapter(getActivity(), entries, this);
        recyclerView =  (RecyclerView) view.findViewById(R.id.sftp_recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerDividerDecoration(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    MultiSwipeRefreshLayout swipeRefreshLayout;

    private void initSwipeRefresh(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayoutSftp);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Only the recycler view can start a pull. The spinner stops in onLsRequestFinished after
        // a successful listing.
        swipeRefreshLayout.setSwipeableChildren(R.id.sftp_recyclerView);
        SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = () -> {
            // The pull relists with the current visibility mode when a session has been set.
            if (sftpSession != null && visibilityMode != null) {
                sftpSession.ls(visibilityMode);
            }
        };
        swipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
    }

    public void showTransferDialog(URI uri, long connectionId,
                                   SftpLoadingFragment.CancelCallback cancelCallback, boolean isCancelable) {
        hideTransferDialog();

        Bundle bundle = new Bundle();
        bundle.putBoolean("Cancelable", isCancelable);
        if (uri != null) {
            bundle.putString("Uri", uri.getAuthority());
        }
        bundle.putLong("ConnectionId", connectionId);
        transferProgressDialog.setArguments(bundle);
        if (pathAdapter != null) {
            pathAdapter.setPath("");
        }
        // On a detached fragment the method returns before showing the dialog, so the cancel
        // callback is set only on a dialog that was shown.
        if (isAdded()) {
            transferProgressDialog.show(getChildFragmentManager());
        } else {
            return;
        }
        transferProgressDialog.setCancelCallback(cancelCallback);
    }

    /**
     * A null collection leaves the pane empty. After the refill the list scrolls to the top with
     * animations enabled.
     */
    public void setEntries(Collection<FileModel> newEntries) {
        entries.clear();
        if (newEntries != null) {
            entries.addAll(newEntries);
        }

        if (adapter != null) {
            adapter.resetState();
            recyclerView.scrollToPosition(0);
            adapter.setAnimationEnabled(true);
            adapter.notifyDataSetChanged();

            // Deselect items if ActionMode is active
            if (adapter.getSelectedCount() == 0 && actionModeActive) {
                clearSelection();
            }
        }
    }

    private boolean isParentEntry(int position) {
        // Only position 0 can be the parent row; a ".." name further down the list is treated as a
        // normal entry.
        return position == 0 && adapter.getItem(position).getName().equals("..");
    }

    public SortMode getVisibilityMode() {
        return visibilityMode;
    }

    /**
     * Changing the mode relists at once when a session is set.
     */
    public void setVisibilityMode(SortMode mode) {
        visibilityMode = mode;
        if (sftpSession != null) {
            sftpSession.ls(visibilityMode);
        }
    }

    /**
     * Returns "" until the first path callback has arrived.
     */
    public String getCurrentPath() {
        return currentPath;
    }
}
