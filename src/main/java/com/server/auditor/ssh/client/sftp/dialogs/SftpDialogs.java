/*
 * Builds and shows the SFTP panel's AlertDialogs. They cover choosing which SSH connection runs an
 * SCP copy, file-list preferences, transfer error prompts, name entry and action prompts, POSIX
 * permission editing and S3 storage class changes. Most methods only wire views to the caller's
 * listeners, but the object also keeps state. The connection and URI picked in showScpDialog are
 * read back through getConnection and getUri. The permission checkboxes and the octal label are
 * stored by bindPermissionViews and then read by computeMode, the permission check listener and
 * the save handler.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.amazonaws.services.s3.model.StorageClass;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.transfer.SftpConnector;

import app.sftp.files.FileModel;

import java.io.File;
import java.net.URI;

import logging.core.Logger;

public class SftpDialogs {

    /**
     * Connection picked for an SCP copy by showScpDialog, either fixed before the dialog shows or
     * taken from the checked radio on the positive click; read through getConnection.
     */
    private Connection connection;
    /**
     * URI of the picked connection; the SCP click handler consults the radios only while this is
     * still null.
     */
    private URI uri;

    /**
     * Selects the error wording in showTransferErrorDialog: remove uses the remove-file text, any
     * other value the transfer-file text.
     */
    public enum TransferAction {
        remove,
        transfer,
    }

    /**
     * Label showing the mode as octal digits, rewritten on every checkbox change; set by
     * bindPermissionViews.
     */
    private TextView octalText;
    /**
     * Nine permission checkboxes, one per read, write and execute bit for owner, group and others;
     * bindPermissionViews must run before computeMode reads them.
     */
    private CheckBox ownerReadCheck;
    private CheckBox groupReadCheck;
    private CheckBox allReadCheck;
    private CheckBox ownerWriteCheck;
    private CheckBox groupWriteCheck;
    private CheckBox allWriteCheck;
    private CheckBox ownerExecCheck;
    private CheckBox groupExecCheck;
    private CheckBox allExecCheck;

    /**
     * Preferences key for the seek bar position of the maximum SCP size; it stores an index into
     * the max_scp_size array, not a size.
     */
    private String	maxScpSizeKey	= "Max_size_limit_scp";

    /**
     * Adds the octal bit of each checked box into a mode; the bits are distinct, so adding equals
     * OR. Example: owner read and write, group read and others read give 0400 + 0200 + 040 + 04 =
     * 0644, shown as 644.
     */
    private int computeMode() {
        int mode = 0;
        if (ownerReadCheck.isChecked()) { mode += 0400; }
        if (groupReadCheck.isChecked()) { mode += 040; }
        if (allReadCheck.isChecked()) { mode += 04; }
        if (ownerWriteCheck.isChecked()) { mode += 0200; }
        if (groupWriteCheck.isChecked()) { mode += 020; }
        if (allWriteCheck.isChecked()) { mode += 02; }
        if (ownerExecCheck.isChecked()) { mode += 0100; }
        if (groupExecCheck.isChecked()) { mode += 010; }
        if (allExecCheck.isChecked()) { mode += 01; }
        return mode;
    }

    /**
     * Asks which of the two panels' SSH connections should run a copy between them. When the
     * choice can be made without asking, the connection and uri fields are set and the radio group
     * is hidden. Otherwise the radios carry the two host authorities and the positive click fills
     * the fields from the checked one. The listener receives the click afterwards, so it can read
     * getConnection and getUri.
     */
    public void showScpDialog(final SftpFileSystemFragment fragment,
                              final DialogInterface.OnClickListener listener,
                              DialogInterface.OnCancelListener cancelListener,
                              final SftpFileSystemFragment otherFragment) {
        String message = fragment.getString(R.string.sftp_scp_dialog_message);
        View view = View.inflate(fragment.getActivity(), R.layout.sftp_dialog_scp, null);
        ((TextView)(view.findViewById(R.id.textViewMessage))).setText(message);
        final RadioButton firstRadio = ((RadioButton)(view.findViewById(R.id.radioFirstUri)));
        RadioButton secondRadio = ((RadioButton)(view.findViewById(R.id.radioSecondUri)));

        // Both panels need an SSH connection; if either lacks one, nothing is chosen and every
        // click reaches the listener as negative.
        boolean isVisible = fragment.getSftpSession().getSshConnection() != null && otherFragment.getSftpSession().getSshConnection() != null;

        if (isVisible) {
            firstRadio.setText(fragment.getSftpSession().getSshConnection().getUri().getAuthority());
            secondRadio.setText(otherFragment.getSftpSession().getSshConnection().getUri().getAuthority());

            // Starting from the local URI makes the terminal-match rule below skip itself outside
            // TerminalActivity.
            URI math = SftpConnector.localUri;

            if (fragment.getActivity() instanceof TerminalActivity) {
                math = ((TerminalActivity) fragment.getActivity()).getTerminalUri();
            }

            // First rule: if the open terminal's URI equals one panel's connection URI, that
            // panel's connection is used.
            if (!math.equals(SftpConnector.localUri)) {

                if (math.equals(fragment.getSftpSession().getSshConnection().getUri())) {
                    connection = fragment.getSftpSession().getSshConnection();
                    uri = math;
                    ((View) firstRadio.getParent().getParent()).setVisibility(View.GONE);
                } else if (math.equals(otherFragment.getSftpSession().getSshConnection().getUri())) {
                    connection = otherFragment.getSftpSession().getSshConnection();
                    uri = math;
                    ((View) firstRadio.getParent().getParent()).setVisibility(View.GONE);
                }
            }

            // Second rule: both panels on the same URI need no choice; if the terminal rule
            // already matched, it picked the first panel's connection too, so the result is the
            // same.
            if (fragment.getSftpSession().getSshConnection().getUri().equals(otherFragment.getSftpSession().getSshConnection().getUri())) {
                connection = fragment.getSftpSession().getSshConnection();
                uri = fragment.getSftpSession().getSshConnection().getUri();
                ((View) firstRadio.getParent().getParent()).setVisibility(View.GONE);
            }

            // Third rule, only when nothing is chosen yet: use the panel whose session has a
            // terminal session, checking the first panel before the other.
            if (uri == null) {

                if (fragment.getSftpSession().getTerminalSession() != null) {
                    connection = fragment.getSftpSession().getSshConnection();
                    uri = fragment.getSftpSession().getSshConnection().getUri();
                    ((View) firstRadio.getParent().getParent()).setVisibility(View.GONE);
                } else if (otherFragment.getSftpSession().getTerminalSession() != null) {
                    connection = otherFragment.getSftpSession().getSshConnection();
                    uri = otherFragment.getSftpSession().getSshConnection().getUri();
                    ((View) firstRadio.getParent().getParent()).setVisibility(View.GONE);
                }
            }

        }

        // Final copy so the anonymous listener can read it.
        final boolean connected = isVisible;

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without two SSH connections the pressed button does not matter: the listener is
                // always told negative.
                if (!connected) {
                    listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    return;
                }
                // Only a positive click with no preset choice reads the radios; the other panel is
                // used whenever the first radio is not checked.
                if (which == DialogInterface.BUTTON_POSITIVE && SftpDialogs.this.uri == null) {
                    if (firstRadio.isChecked()) {
                        SftpDialogs.this.uri = fragment.getSftpSession().getSshConnection().getUri();
                        SftpDialogs.this.connection = fragment.getSftpSession().getSshConnection();
                    } else {
                        SftpDialogs.this.uri = otherFragment.getSftpSession().getSshConnection().getUri();
                        SftpDialogs.this.connection = otherFragment.getSftpSession().getSshConnection();
                    }

                }
                // Called after the fields are set so the listener can read the choice.
                listener.onClick(dialog, which);
            }
        };
        // Both buttons share clickListener; a back-press cancel goes to cancelListener instead and
        // sets no fields.
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.sftp_scp_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.sftp_scp_positive_button_text, clickListener)
                .setNegativeButton(R.string.sftp_scp_negative_button_text, clickListener)
                .setOnCancelListener(cancelListener)
                .show();
    }

    /**
     * Edits two boolean file-list preferences and the maximum SCP size. The size is saved as soon
     * as the seek bar is released, whichever button later closes the dialog. The checkboxes are
     * saved only on OK and only if one differs from the stored value, and the listener is called
     * only in that case, so callers refresh only on a change. A null context shows nothing.
     */
    public void showPreferencesDialog(Context context, final DialogInterface.OnClickListener listener) {
        if (context == null) { return; }
        final AppPreferences preferences = TermiusStorage.getInstance().getPreferences();
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.preferences);
        adb.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.sftp_settings, null);
        adb.setView(view);

        final CheckBox hideFilesCheck = (CheckBox)view.findViewById(R.id.checkBox_hide_files);
        final CheckBox hideInfoCheck  = (CheckBox)view.findViewById(R.id.checkBox_hide_info);

        // Defaults of true apply when the keys were never written.
        hideFilesCheck.setChecked(preferences.getBoolean("show_hidden_settings", true));
        hideInfoCheck.setChecked(preferences.getBoolean("more_info_for_files", true));

        final String[] sizes = context.getResources().getStringArray(R.array.max_scp_size);
        final TextView maxSizeText = (TextView)view.findViewById(R.id.textViewMaxSize);
        final SeekBar maxSizeBar = (SeekBar)view.findViewById(R.id.seekBarMaxSize);
        // Progress runs from 0 to sizes.length - 1, so it always indexes sizes.
        maxSizeBar.setMax(sizes.length - 1);
        maxSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // commit writes synchronously, so the value is stored before any later read.
                preferences.edit().putInt(SftpDialogs.this.maxScpSizeKey, seekBar.getProgress()).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the label in step with the bar, including the programmatic setProgress
                // below.
                maxSizeText.setText(sizes[progress]);
            }
        });
        // Default is the middle entry: with five sizes, 5 / 2 = 2, the third label. The label is
        // also set directly, because setProgress does not report a value equal to the current one,
        // such as a stored 0 on a bar already at 0.
        maxSizeBar.setProgress(preferences.getInt(maxScpSizeKey, sizes.length / 2));
        maxSizeText.setText(sizes[preferences.getInt(maxScpSizeKey, sizes.length / 2)]);

        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each flag is true when its box no longer matches the stored value.
                boolean hidden = preferences.getBoolean("show_hidden_settings", true) != hideFilesCheck.isChecked();
                boolean info = preferences.getBoolean("more_info_for_files", true) != hideInfoCheck.isChecked();
                if (hidden || info) {
                    preferences.edit().putBoolean("show_hidden_settings", hideFilesCheck.isChecked())
                            .putBoolean("more_info_for_files", hideInfoCheck.isChecked()).apply();
                    listener.onClick(dialog, which);
                }
            }
        });
        adb.setNegativeButton(R.string.cancel, null);
        adb.create().show();
    }

    /**
     * Shows a non-cancelable prompt for a failed file remove or transfer, naming the file and its
     * path. Skip, skip all, retry and cancel are buttons in the custom layout, not dialog buttons.
     * Each one dismisses the dialog and passes its own View to the listener, which tells them
     * apart by view id. Back press does not close the dialog, so one of the four must be pressed.
     * A null context is logged and nothing is shown.
     */
    public void showTransferErrorDialog(Context context, final View.OnClickListener listener, final String fileName, String filePath, TransferAction action) {
        if (context == null) {
            Logger.error("showTransferErrorAlertDialog, context == null");
            return;
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.sftp_error_dialog_title).setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.sftp_dialog_error_transfer, null);

        Button skipButton = (Button)view.findViewById(R.id.btnSkip);
        Button skipAllButton = (Button)view.findViewById(R.id.btnSkipAll);
        Button cancelButton = (Button)view.findViewById(R.id.btnCancel);
        Button retryButton = (Button)view.findViewById(R.id.btnRetry);
        adb.setView(view);
        if (action == TransferAction.remove) {
            adb.setMessage(context.getString(R.string.sftp_error_message_remove_file, fileName, filePath));
        } else {
            adb.setMessage(context.getString(R.string.sftp_error_message_transfer_file, fileName, filePath));
        }
        final AlertDialog dialog = adb.create();
        dialog.show();

        // Dismisses before forwarding, so the dialog is gone whatever the listener does next.
        View.OnClickListener internalListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(v);
            }
        };

        skipButton.setOnClickListener(internalListener);
        skipAllButton.setOnClickListener(internalListener);
        retryButton.setOnClickListener(internalListener);
        cancelButton.setOnClickListener(internalListener);
    }

    public URI getUri() {
        return uri;
    }

    /**
     * Title, view and OK/Cancel buttons without listeners. The dialog is returned unshown, and
     * either button only closes it unless the caller replaces the button handlers after show.
     */
    public AlertDialog createNewFolderDialog(Context context, View fileEditorView){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.sftp_new_folder_dialog_tile);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(fileEditorView);
        return builder.create();
    }

    /**
     * Builds, shows and returns a dialog chosen by the string resource id res, wiring listener to
     * its buttons. editText is used only by the new folder, rename and select editor cases.
     * fileEditorView is used by the cases that set a view or look up the editor radio. Any other
     * res throws IllegalArgumentException before anything is shown.
     */
    public Dialog createDialog(final SftpFileSystemFragment fragment, int res,
                               final DialogInterface.OnClickListener listener,
                               final EditText editText, View fileEditorView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

        // One-element array so the editor-action listeners, created before the dialog exists, can
        // reach it once it is assigned below.
        final AlertDialog[] shownDialog = new AlertDialog[1];
        switch (res) {
            // Message and view only, with no buttons and not cancelable, so it closes only through
            // the caller's fileEditorView or by dismissing the returned dialog.
            case R.string.sftp_local_temp_file_action:
                builder
                        .setTitle(R.string.default_dialog_alert_title)
                        .setMessage(res)
                        .setView(fileEditorView)
                        .setCancelable(false);
                break;
            case R.string.sftp_new_folder_dialog_tile:
                builder.setTitle(res);
                builder.setView(fileEditorView);
                builder.setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, null);
                // The editor action passes the dialog that is shown and returned, built after the
                // switch from the same builder.
                //Submit with the Done action on the soft keyboard.
                editText.setSingleLine();
                editText.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        // Done acts as a positive click and then closes the dialog; returning
                        // false leaves the event to the default handling as well.
                        if (i == EditorInfo.IME_ACTION_DONE) {
                            listener.onClick(shownDialog[0], DialogInterface.BUTTON_POSITIVE);
                            shownDialog[0].dismiss();
                        }
                        return false;
                    }
                });
                editText.setHint(R.string.folder_name_hint);
                break;
            // Both buttons go to the listener, which tells them apart by the which value.
            case R.string.script:
                builder.setTitle(R.string.script);
                builder.setView(fileEditorView);
                builder.setPositiveButton(R.string.put, listener);
                builder.setNegativeButton(R.string.cancel, listener);
                break;
            case R.string.sftp_remote_file_select_editor_title: {
                builder.setTitle(res);
                builder.setView(fileEditorView);
                RadioButton radioCustomEditor = (RadioButton) fileEditorView.findViewById(R.id.button_custom_editor);
                // The editor name field is shown only while the custom editor option is checked.
                radioCustomEditor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        if (checked) {
                            editText.setVisibility(View.VISIBLE);
                        } else {
                            editText.setVisibility(View.GONE);
                        }
                    }
                });
                builder.setMessage(R.string.sftp_remote_file_select_editor_message);
                builder.setPositiveButton(R.string.sftp_remote_file_select_editor_positive_button_text, listener);
                builder.setNegativeButton(R.string.cancel, null);
                break;
            }
            case R.string.sftp_rename_dialog_title:
                builder.setTitle(R.string.sftp_rename_dialog_title);
                builder.setView(fileEditorView);
                builder.setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, null);

                //Submit with the Done action on the soft keyboard.
                editText.setSingleLine();
                editText.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        // Same Done-key submit as the new folder case.
                        if (i == EditorInfo.IME_ACTION_DONE) {
                            listener.onClick(shownDialog[0], DialogInterface.BUTTON_POSITIVE);
                            shownDialog[0].dismiss();
                        }
                        return false;
                    }
                });
                editText.setHint(R.string.hint_name);
                break;
            case R.string.sftp_delete_dialog_message:
                builder.setIcon(R.drawable.ic_warning_grey600_36dp);
                builder.setTitle(R.string.default_dialog_alert_title)
                        .setMessage(res);
                builder.setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, null);
                break;
            // Buttons depend on the session. S3 offers the positive button and cancel. A non-local
            // SSH host adds edit in terminal on the negative button, with cancel moved to neutral.
            // A local host offers the positive button and cancel.
            case R.string.sftp_remote_file_action_title:
                builder.setTitle(R.string.sftp_remote_file_action_title);
                builder.setMessage(R.string.sftp_remote_file_action_message);
                builder.setPositiveButton(R.string.sftp_positive_button_text, listener);
                if (fragment.getSftpSession().isS3Manager()) {
                    builder.setNegativeButton(R.string.cancel, null);
                } else {
                    if (fragment.getSftpSession().getSshConnection().getHostType() != HostType.local) {
                        builder.setNeutralButton(R.string.cancel, null);
                        builder.setNegativeButton(R.string.edit_in_terminal, listener);
                    } else {
                        builder.setNegativeButton(R.string.cancel, null);
                    }
                }
                break;
            default:
                // Any other resource id is unsupported.
                throw new IllegalArgumentException("'int res' param has no diclaration");
        }
        final AlertDialog dialog = builder.create();
        // Assigned before show, so the Done handlers find the dialog once it is on screen.
        shownDialog[0] = dialog;
        dialog.show();

        // getButton returns the button only after show. Replacing its handler keeps the dialog
        // open when the custom editor is checked but its field is empty; the builder's listener
        // could not do this, since AlertDialog dismisses after calling it.
        if (res == R.string.sftp_remote_file_select_editor_title) {
            final RadioButton radioCustomEditor = (RadioButton) fileEditorView.findViewById(R.id.button_custom_editor);
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (radioCustomEditor.isChecked()) {
                        if (TextUtils.isEmpty(editText.getText().toString())) {
                            editText.setError("Field can't be empty!");
                        } else {
                            listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            dialog.dismiss();
                        }
                    } else {
                        // Any other editor choice needs no text.
                        listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                }
            });
        }
        return dialog;
    }

    private String toOctalString(int m) {
        return Integer.toOctalString(m);
    }

    /**
     * Recomputes the octal label from all nine boxes on any change, so one instance serves every
     * checkbox.
     */
    private class PermissionCheckListener implements CheckBox.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            octalText.setText(toOctalString(computeMode()));
        }
    }

    /**
     * Fills the permission table for fileModel and stores its views in the fields used by
     * computeMode. Owner and group come from getPart(1) split on single spaces. Exactly three
     * tokens put the second and third in the owner and group labels; any other count hides the
     * ownership table.
     */
    private void bindPermissionViews(SftpFileSystemFragment fragment, View dialogLayout, FileModel fileModel) {

        TextView owner_text = (TextView)dialogLayout.findViewById(R.id.owner_text);
        TextView owner_group_text = (TextView)dialogLayout.findViewById(R.id.owner_group_text);
        octalText = (TextView)dialogLayout.findViewById(R.id.octal_text);
        TableLayout ownership = (TableLayout)dialogLayout.findViewById(R.id.ownership_layout);

        String[] ownersNames = fileModel.getPart(1).split(" ");
        if (ownersNames.length == 3) {
            owner_text.setText(ownersNames[1]);
            owner_group_text.setText(ownersNames[2]);
        } else {
            ownership.setVisibility(View.GONE);
        }

        ownerReadCheck = (CheckBox) dialogLayout.findViewById(R.id.CheckBoxReadO);
        groupReadCheck = (CheckBox) dialogLayout.findViewById(R.id.CheckBoxReadR);
        allReadCheck = (CheckBox) dialogLayout.findViewById(R.id.CheckBoxReadA);
        ownerWriteCheck = (CheckBox) dialogLayout.findViewById(R.id.checkBoxWriteO);
        groupWriteCheck = (CheckBox) dialogLayout.findViewById(R.id.checkBoxWriteR);
        allWriteCheck = (CheckBox) dialogLayout.findViewById(R.id.checkBoxWriteA);
        ownerExecCheck = (CheckBox) dialogLayout.findViewById(R.id.CheckBoxExeO);
        groupExecCheck = (CheckBox) dialogLayout.findViewById(R.id.CheckBoxExeR);
        allExecCheck = (CheckBox) dialogLayout.findViewById(R.id.CheckBoxExeA);

        // For a session with id 0, only the owner bits can be changed; the group and others boxes
        // still show their state but are disabled.
        if (fragment.getSftpSession().getId() == 0) {
            groupReadCheck.setEnabled(false);
            allReadCheck.setEnabled(false);
            groupWriteCheck.setEnabled(false);
            allWriteCheck.setEnabled(false);
            groupExecCheck.setEnabled(false);
            allExecCheck.setEnabled(false);
        }

        int permiss = fileModel.getMode();

        // The boxes are set before any listener is attached, so setting them triggers no
        // recomputation; the label is written once at the end.
        ownerReadCheck.setChecked((permiss & 0400) != 0);
        ownerWriteCheck.setChecked((permiss & 0200) != 0);
        groupReadCheck.setChecked((permiss & 040) != 0);
        groupWriteCheck.setChecked((permiss & 020) != 0);
        allReadCheck.setChecked((permiss & 04) != 0);
        allWriteCheck.setChecked((permiss & 02) != 0);
        allExecCheck.setChecked((permiss & 01) != 0);
        ownerExecCheck.setChecked((permiss & 0100) != 0);
        groupExecCheck.setChecked((permiss & 010) != 0);

        PermissionCheckListener listener = new PermissionCheckListener();
        ownerReadCheck.setOnCheckedChangeListener(listener);
        ownerWriteCheck.setOnCheckedChangeListener(listener);
        groupReadCheck.setOnCheckedChangeListener(listener);
        groupWriteCheck.setOnCheckedChangeListener(listener);
        allReadCheck.setOnCheckedChangeListener(listener);
        allWriteCheck.setOnCheckedChangeListener(listener);
        allExecCheck.setOnCheckedChangeListener(listener);
        ownerExecCheck.setOnCheckedChangeListener(listener);
        groupExecCheck.setOnCheckedChangeListener(listener);

        // Only the low nine bits are shown: a mode of 0100644 becomes 0644 and prints as 644.
        octalText.setText(toOctalString(permiss & 0777));
    }

    /**
     * Shows the file's name and permission bits for editing. Save applies the mode computed from
     * the checkboxes through the session and then renames the file to the edited name; Cancel does
     * nothing.
     */
    public void showPermissionsDialog(final SftpFileSystemFragment fragment, final FileModel fileModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.permissions_title);
        LayoutInflater inflater =
                (LayoutInflater) fragment.getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View dialogLayout = inflater.inflate(R.layout.permissions_dialog_table, null);
        final EditText nameEdit = (EditText)dialogLayout.findViewById(R.id.file_name);
        nameEdit.setText(fileModel.getName());
        bindPermissionViews(fragment, dialogLayout, fileModel);
        dialogLayout.requestFocus();
        builder.setView(dialogLayout);

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                int mod = computeMode();
                // Both paths are the panel's current directory joined with File.separator to the
                // old and the new name.
                String from = fragment.getCurrentPath() + File.separator + fileModel.getName();
                String to = fragment.getCurrentPath() + File.separator + nameEdit.getText().toString();
                // The mode change targets the old path, so it is issued before the rename. The
                // rename is requested even if the name is unchanged, with from and to then equal.
                fragment.getSftpSession().changeMode(from, mod);
                fragment.getSftpSession().rename(from, to);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Lets the user pick one of three S3 storage classes for fileModel, starting from the current
     * one. Save requests a change only when the pick differs, and the listener is called through
     * StorageClassCallback when the session reports the change. The dialog closes right after the
     * request, without waiting for it.
     */
    public void showStorageClassDialog(final SftpFileSystemFragment fragment,
                                       final DialogInterface.OnClickListener listener,
                                       final DialogInterface.OnCancelListener cancelListener,
                                       final FileModel fileModel,
                                       final StorageClass storageClass) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle("Change storage class");
        final View dialogLayout = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.storage_class_layout, null);

        final RadioButton radioButton1 = (RadioButton)dialogLayout.findViewById(R.id.radio1);
        final RadioButton radioButton2 = (RadioButton)dialogLayout.findViewById(R.id.radio2);
        final RadioButton radioButton3 = (RadioButton)dialogLayout.findViewById(R.id.radio3);
        // Other storage classes have no radio, so none starts checked.
        switch(storageClass){
            case Standard:
                radioButton1.setChecked(true);
                break;
            case StandardInfrequentAccess:
                radioButton2.setChecked(true);
                break;
            case ReducedRedundancy:
                radioButton3.setChecked(true);
                break;
        }
        builder.setView(dialogLayout);

        builder.setPositiveButton(R.string.save, (dialog, which) -> {
            // Standard is also the result when no radio is checked.
            StorageClass ss = StorageClass.Standard;
            if (radioButton2.isChecked()) {
                ss = StorageClass.StandardInfrequentAccess;
            } else if(radioButton3.isChecked()) {
                ss = StorageClass.ReducedRedundancy;
            }
            if (!ss.equals(storageClass)) {
                // Keeps the dialog and which, so the listener later gets the same arguments as
                // this click.
                StorageClassCallback callback = new StorageClassCallback(this, listener, dialog, which);
                fragment.getSftpSession().changeStorageClass(fileModel.getName(), ss, callback);
            }
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Confirmation for copying with an S3 panel: the positive button goes straight to the
     * listener, and both the Cancel button and a back-press cancel reach cancelListener.
     */
    public void showAwsS3Dialog(SftpFileSystemFragment fragment,
                              final DialogInterface.OnClickListener listener,
                              DialogInterface.OnCancelListener cancelListener,
                              SftpFileSystemFragment otherFragment) {
        String message = fragment.getString(R.string.sftp_aws_s3_dialog_message);
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.sftp_scp_dialog_title)
                .setMessage(message)
                .setPositiveButton("Yes, via device.", listener)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> cancelListener.onCancel(dialog))
                .setOnCancelListener(cancelListener)
                .show();
    }

    public Connection getConnection(){
        return connection;
    }
}
