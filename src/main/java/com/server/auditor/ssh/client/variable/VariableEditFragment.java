/*
 * Edits one name and value variable pair. newInstance stores the pair as a JSON string argument,
 * onCreate parses it back into savedPair, and onCreateView fills the two fields before creating
 * the validators that every later check relies on. Each keystroke invalidates the options menu,
 * and isNameEmpty reports true while either field is blank. Saving validates both fields, pops the
 * back stack and hands the pair to the listener.
 */
package com.server.auditor.ssh.client.variable;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.host.editor.BaseEditorFragment;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class VariableEditFragment extends BaseEditorFragment implements CountProvider {

    private static final String KEY_VARIABLE = "variable_key";

    private MaterialEditText nameField;
    private MaterialEditText valueField;
    /**
     * Null for a new variable; it is set from the arguments when editing and again on each
     * readPair, so it also drives the title.
     */
    private Pair<String, String> savedPair;
    private Listener listener;

    private FieldValidator nameValidator;
    private FieldValidator valueValidator;

    private Gson gson = new Gson();

    /**
     * Uses check rather than validate, so it only tests that both fields are non-empty;
     * validateFields is the variant that also passes the required-field message.
     */
    private boolean isValid() {
        return nameValidator.check((outValue) -> !TextUtils.isEmpty(outValue)) && valueValidator.check((outValue) -> !TextUtils.isEmpty(outValue));
    }

    public static VariableEditFragment newInstance(String variable) {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_VARIABLE, variable);
        VariableEditFragment variableEditFragment = new VariableEditFragment();
        variableEditFragment.setArguments(arguments);
        return variableEditFragment;
    }

    private Pair<String, String> readPair() {
        savedPair = new Pair<>(nameField.getText().toString(),
                valueField.getText().toString());
        return savedPair;
    }

    private void initValidators() {
        nameValidator = new FieldValidator(nameField);
        valueValidator = new FieldValidator(valueField);
    }

    private boolean validateFields() {
        return nameValidator.validate(R.string.required_field, (outValue) -> !TextUtils.isEmpty(outValue)) &&
                valueValidator.validate(R.string.required_field, (outValue) -> !TextUtils.isEmpty(outValue));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Picks the title string resource: new_variable while no pair is held, edit_variable once
        // one has been parsed or read.
        return savedPair == null
                ? R.string.new_variable
                : R.string.edit_variable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(KEY_VARIABLE)) {
            String pairString = getArguments().getString(KEY_VARIABLE);
            if (!TextUtils.isEmpty(pairString)) {
                // TypeToken keeps the generic Pair<String, String> type that Gson needs to fill
                // first and second, as from {"first":"PATH","second":"/usr/bin"}.
                Type type = new TypeToken<Pair<String, String>>() {}.getType();
                try {
                    // Malformed JSON is ignored and leaves savedPair null, so the screen opens as
                    // a new variable.
                    savedPair = gson.fromJson(pairString, type);
                } catch (JsonSyntaxException e) {
                    // Do nothing
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.variable_edit_fragment, container, false);
        nameField = (MaterialEditText) view.findViewById(R.id.variable_name);
        // Names are forced to upper case as they are entered, so path becomes PATH.
        nameField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        valueField = (MaterialEditText) view.findViewById(R.id.variable_value);
        if (savedPair != null) {
            nameField.setText(savedPair.first);
            valueField.setText(savedPair.second);
        }
        // Must run after both fields are looked up because the validators wrap them; isValid and
        // validateFields cannot work before onCreateView has run.
        initValidators();
        return wrapContent(view);
    }

    @Override
    public boolean isNameEmpty() {
        // True when either field is blank, not only the name.
        return !isValid();
    }

    @Override
    public void addTextWatcher() {
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence strBef, int start, int before, int count) {
                // Any change in either field rebuilds the options menu so it matches the current
                // field contents.
                VariableEditFragment.this.getActivity().invalidateOptionsMenu();
            }
        };
        nameField.addTextChangedListener(watcher);
        valueField.addTextChangedListener(watcher);
    }

    @Override
    protected void saveGroup() {
        // Stops on a blank field and leaves the user on the form.
        if (!validateFields()) {
            return;
        }
        // Leaves the screen before reporting the result; setListener must have been called
        // beforehand.
        getFragmentManager().popBackStack();
        // readPair also stores the pair in savedPair before it is passed on.
        listener.onVariableSaved(readPair());
    }

    public interface Listener {
        void onVariableSaved(Pair<String, String> pair);
    }
}
