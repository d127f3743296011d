/*
 * Edits whether a connection uses mosh and which server command it runs, and shows values
 * inherited from a parent config. setConfig loads the connection's own SshProperties.
 * setMergeConfig may follow to overlay the parent's: when the parent enables mosh, the checkbox is
 * locked on and the parent command appears as a hint and an inherited row. resetToConfig drops
 * that overlay again. applyToConfig writes the checkbox and command back into the same config
 * object, but only while commandUnchanged is true; setConfig, setMergeConfig, resetToConfig, the
 * checkbox listener and the command watcher all set that flag.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.util.ArrayList;

public class MoshEditorLayout extends LinearLayout {

    private CheckBox useMoshCheckBox;
    private MaterialEditText commandEditText;
    private TextInputLayout animatedLayout;
    private TextView    learnMoreLink;
    private Context     context;

    private MoshEnabledListener moshEnabledListener;

    // These two are used to manage the appearance of the inherited
    // server command field from merge config
    private LinearLayout inheritedLayout;
    private AppCompatTextView inheritedTitle;

    /**
     * Holds each watcher added by setMergeConfig so clearMergeWatchers can remove them; repeated
     * calls add mergeWatcher again.
     */
    private ArrayList<TextWatcher> textWatchers = new ArrayList<>();

    private SshProperties config;
    private SshProperties mergeConfig;

    /**
     * Text for the inherited row while the command field is empty.
     */
    private String inheritedCommand = "";
    /**
     * Baseline for the focused-edit watcher; refreshed by setConfig only when mosh is on.
     */
    private String originalCommand;
    /**
     * Gate for applyToConfig: while false, the config is left untouched.
     */
    private boolean commandUnchanged = true;
    /**
     * Cleared before each programmatic setChecked. The first listener call afterwards only sets it
     * back to true, and later calls set commandUnchanged to true instead.
     */
    private boolean suppressCheckChange = true;
    /**
     * Only edits made while the field has focus update commandUnchanged, so setText calls made
     * while it is unfocused leave the flag alone.
     */
    private boolean commandFocused = false;

    public interface MoshEnabledListener {
        void onMoshEnabledChanged(boolean isEnabled);
    }

    /**
     * Keeps the inherited row in step with the text: an empty field shows inheritedCommand, and
     * any text hides it.
     */
    private class MoveWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null)
                return;

            if (s.length() == 0) {
                // This means that the user cleared the text. In this case,
                // we should again show the inherited text.
                if (commandEditText != null && inheritedTitle != null) {
                    showInheritedCommand(inheritedCommand);
                }
            } else {
                // Otherwise, hide the inherited text.
                if (commandEditText != null) {
                    hideInheritedTitle();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * A single shared instance, so it can be removed by reference.
     */
    private MoveWatcher mergeWatcher = new MoveWatcher();

    private void setupListeners() {
        // CompoundButton calls this only when the checked state actually changes, so a setChecked
        // to the current state does not consume suppressCheckChange.
        useMoshCheckBox.setOnCheckedChangeListener(((buttonView, isChecked) -> {

            if (!suppressCheckChange) {
                suppressCheckChange = true;
            } else {
                commandUnchanged = true;
            }

            // The command is editable only while mosh is checked, and the outside listener hears
            // of each change after the fields are shown or hidden.
            commandEditText.setEnabled(isChecked);

            if (isChecked) {
                showMoshFields();
            } else {
                hideMoshFields();
            }

            if (moshEnabledListener != null) {
                moshEnabledListener.onMoshEnabledChanged(isChecked);
            }
        }));

        learnMoreLink.setOnClickListener(view -> {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            final String link = view.getContext().getString(R.string.mosh_website_link);
            intent.setData(Uri.parse(link));

            // Shows the link text in a dialog when no activity can handle a VIEW intent.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.message_could_not_open_browser)
                        .setMessage(link)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    private void showMoshFields() {
        animatedLayout.setVisibility(VISIBLE);
        commandEditText.setVisibility(VISIBLE);

        // The inherited row appears only with a merge config and an empty field; typed text keeps
        // it hidden.
        if ((mergeConfig != null) && (commandEditText.length() == 0)) {
            inheritedLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * cfg must not be null, since it is read right away. Clearing suppressCheckChange before
     * setChecked means a state change here only re-arms that flag, and commandUnchanged stays
     * true.
     */
    public void setConfig(SshProperties cfg) {
        // Reset state
        commandUnchanged = true;

        suppressCheckChange = false;
        config = cfg;

        useMoshCheckBox.setChecked(config.isUseMosh());
        useMoshCheckBox.setEnabled(true);

        if (config.isUseMosh()) {
            showMoshFields();

            commandEditText.setText(config.getMoshServerCommand());
            this.originalCommand = commandEditText.getText().toString();
        } else {
            hideMoshFields();
        }
    }

    /**
     * A non-null parent sets commandUnchanged false, so applyToConfig stops writing until the
     * checkbox listener or a focused edit sets it true again. When the parent has mosh on, the
     * checkbox is forced on and disabled. The field is emptied if this connection has mosh off,
     * and the parent command becomes the hint. setConfig must run first, because config is read
     * here.
     */
    public void setMergeConfig(SshProperties mergeCfg, String inheritedCommand) {
        mergeConfig = mergeCfg;
        this.inheritedCommand = inheritedCommand;
        
        if ((mergeCfg != null)) {
            commandUnchanged = false;

            suppressCheckChange = false;
            useMoshCheckBox.setEnabled(true);

            if (mergeCfg.isUseMosh()) {

                useMoshCheckBox.setChecked(mergeCfg.isUseMosh());
                useMoshCheckBox.setEnabled(false);

                if (mergeCfg.isUseMosh()) {
                    showMoshFields();

                    final String mergeCommand = mergeCfg.getMoshServerCommand();
                    if (!config.isUseMosh())
                        commandEditText.setText("");

                    commandEditText.setHint(mergeCommand);
                    commandEditText.addTextChangedListener(mergeWatcher);
                    textWatchers.add(mergeWatcher);

                    // Adding a watcher does not replay existing text, so it is run once by hand to
                    // set the inherited row for the current field contents.
                    mergeWatcher.onTextChanged(commandEditText.getText(), 0, 0, 0);
                } else {
                    hideMoshFields();
                }
            }

        }
    }

    public void setOnMoshEnabledListener(MoshEnabledListener listener) {
        moshEnabledListener = listener;
    }

    /**
     * Removes only the merge watchers; the focus-gated watcher from initViews stays attached.
     */
    private void clearMergeWatchers() {
        if (textWatchers != null) {
            for (TextWatcher textWatcher : textWatchers) {
                commandEditText.removeTextChangedListener(textWatcher);
            }

            textWatchers.clear();
        }

        hideInheritedTitle();
    }

    private void showInheritedCommand(String inherited) {
        inheritedTitle.setText(inherited);
        inheritedLayout.setVisibility(VISIBLE);
    }

    private void hideInheritedTitle() {
        inheritedLayout.setVisibility(GONE);
    }

    private void hideMoshFields() {
        animatedLayout.setVisibility(View.GONE);
        commandEditText.setVisibility(View.GONE);
        inheritedLayout.setVisibility(View.GONE);
    }

    public boolean isMoshEnabled() {
        return useMoshCheckBox.isChecked();
    }

    /**
     * With mosh off, the command is stored as null; with it on, the raw field text is stored,
     * which may be empty.
     */
    public void applyToConfig() {
        if (commandUnchanged) {
            config.setUseMosh(useMoshCheckBox.isChecked());
            config.setMoshServerCommand(useMoshCheckBox.isChecked()
                    ? commandEditText.getText().toString() : null);
        }
    }

    /**
     * Drops all merge state and restores the view from config alone. The field is cleared and
     * refilled from config when mosh is on.
     */
    public void resetToConfig() {

        // setChecked runs before the merge watchers are cleared, so any listener call still sees
        // them attached. The field is emptied in every case and refilled only when mosh is on.
        commandUnchanged = true;
        suppressCheckChange = false;
        useMoshCheckBox.setChecked(config.isUseMosh());
        clearMergeWatchers();
        commandEditText.setHint(R.string.hint_mosh_command);
        commandEditText.setText("");
        useMoshCheckBox.setEnabled(true);
        mergeConfig = null;
        if (config.isUseMosh()) {
            showMoshFields();
            commandEditText.setText(config.getMoshServerCommand());
        } else {
            hideMoshFields();
        }
    }

    private void initViews(Context ctx) {
        this.context = ctx;
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.mosh_editor_item_layout, this);
        inheritedLayout = (LinearLayout) layout.findViewById(R.id.inherited_title_mosh_layout);
        inheritedTitle = (AppCompatTextView) layout.findViewById(R.id.inherited_mosh_title);

        learnMoreLink = (TextView) layout.findViewById(R.id.mosh_learn_more_link);
        useMoshCheckBox = (CheckBox) layout.findViewById(R.id.checkbox_use_mosh);
        // Lets the framework restore the checkbox and field state when the view is recreated.
        useMoshCheckBox.setSaveEnabled(true);

        commandEditText = layout.findViewById(R.id.mosh_command_edit_text);
        commandEditText.setSaveEnabled(true);

        animatedLayout = (TextInputLayout) layout.findViewById(R.id.mosh_editor_animated_layout);
        // Read before any config is applied, so the baseline starts as the layout's initial text.
        originalCommand = commandEditText.getText().toString();

        commandEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    commandFocused = true;
                } else {
                    commandFocused = false;
                }
            }
        });

        commandEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Text equal to originalCommand sets commandUnchanged false, and any other text
                // sets it true. For example, with an original "mosh-server", typing back exactly
                // "mosh-server" stops applyToConfig from writing.
                if(commandFocused) {
                    if(charSequence.toString().equals(originalCommand)) {
                        commandUnchanged = false;
                    } else {
                        commandUnchanged = true;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        setupListeners();
    }

    public MoshEditorLayout(Context context) {
        super(context);
        initViews(context);
    }

    public MoshEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MoshEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }
}
