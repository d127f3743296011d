/*
 * Lists the environment variables of an SshProperties config in a RecyclerView and lets the user
 * add, edit and remove them. The config holds the variables as a JSON object string:
 * parseVariables turns it into key/value pairs and serializeVariables turns pairs back into JSON.
 * setVariables writes the string to the config, refills the shared list and refreshes the adapter.
 * Adding and editing open VariableEditFragment in content_frame with a back-stack entry, and their
 * listeners re-parse the config before saving, while removal works on the shown list. setConfig
 * and setFragmentManager must be called before any of these actions, and without pro mode and an
 * active pro account the add button starts onboarding instead.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.variable.VariableEditFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EnvironmentVariablesEditorLayout extends LinearLayout {
    /**
     * One static Gson is shared by every instance and by the static parseVariables.
     */
    private static Gson gson = new Gson();
    /**
     * The same list object the adapter reads. It is only cleared and refilled, never replaced, so
     * the adapter keeps seeing current data.
     */
    private List<Pair<String, String>> variables;
    private FragmentManager fragmentManager;
    private TextView premiumTitle;
    private VariablesAdapter variablesAdapter;
    private SshProperties config;

    public EnvironmentVariablesEditorLayout(Context context) {
        super(context);
        initViews();
    }

    public EnvironmentVariablesEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Parses the config string fresh each time, so it reflects the last setVariables call and not
     * the adapter's list object.
     */
    private List<Pair<String, String>> getEnvironmentVariablesList() {
        return parseVariables(config.getEnvironmentVariables());
    }

    public EnvironmentVariablesEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        variablesAdapter.releaseListeners();
        super.onDetachedFromWindow();
    }

    private void initViews() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.env_variables_editor_item_layout, this);
        //animate layout changes for api >= 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            layout.getLayoutTransition().setDuration(200);
            layout.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new LinearInterpolator());
        }

        TextView addVariableButton = (TextView) layout.findViewById(R.id.add_new_env_variable);
        premiumTitle = (TextView) layout.findViewById(R.id.premium_title);
        RecyclerView variablesList = (RecyclerView) layout.findViewById(R.id.variables_list);

        variables = new ArrayList<>();
        // The method references receive the row position of the tapped item.
        variablesAdapter = new VariablesAdapter(variables, this::editVariable, this::removeVariable);

        variablesList.setAdapter(variablesAdapter);
        variablesList.setItemAnimator(new DefaultItemAnimator());
        variablesList.setLayoutManager(new LinearLayoutManager(getContext()));

        if (TermiusStorage.getInstance().isProMode() && TermiusStorage.getInstance().isProAccountActive()) {
            premiumTitle.setVisibility(GONE);

            addVariableButton.setTextColor(ThemeUtils.resolveThemeAttribute(getContext(), R.attr.mainActiveColor));
            addVariableButton.setOnClickListener(v -> addVariable());
        } else {
            premiumTitle.setVisibility(VISIBLE);

            addVariableButton.setTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            addVariableButton.setOnClickListener(v -> OnboardingActivity.start((Activity) v.getContext(), 107));
        }
    }

    public void setConfig(SshProperties sshProperties) {
        this.config = sshProperties;
    }

    /**
     * Stores the string first, so later getEnvironmentVariablesList calls see it, then refills the
     * shown list in place and rebinds all rows.
     */
    public void setVariables(String variables) {
        config.setEnvironmentVariables(variables);
        this.variables.clear();
        this.variables.addAll(parseVariables(variables));
        variablesAdapter.notifyDataSetChanged();
    }

    /**
     * Positions past the end are ignored. The pair goes to the fragment as JSON, and on save the
     * config is parsed again and the pair at the same index is replaced.
     */
    private void editVariable(int index) {
        if (index >= variables.size()) {
            return;
        }
        String variablesJson = gson.toJson(variables.get(index));
        VariableEditFragment variableEditFragment = VariableEditFragment.newInstance(variablesJson);
        variableEditFragment.setListener(variable -> {
            // A null result from the fragment leaves the variables unchanged.
            if (variable != null) {
                List<Pair<String, String>> environmentVariablesList = getEnvironmentVariablesList();
                environmentVariablesList.set(index, variable);
                setVariables(serializeVariables(environmentVariablesList));
            }
        });

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, variableEditFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void addVariable() {
        VariableEditFragment variablesDialogFragment = new VariableEditFragment();
        variablesDialogFragment.setListener(variable -> {
            if (variable != null) {
                List<Pair<String, String>> environmentVariablesList = getEnvironmentVariablesList();
                environmentVariablesList.add(variable);
                setVariables(serializeVariables(environmentVariablesList));
            }
        });

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, variablesDialogFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Goes through a HashMap, so a repeated key keeps only its last value. For example,
     * [("A","1"),("A","2")] gives {"A":"2"}, and the pairs come out in map order.
     */
    private String serializeVariables(List<Pair<String, String>> variables) {
        Map<String, String> map = new HashMap<>();
        for (Pair<String, String> varPair : variables) {
            map.put(varPair.first, varPair.second);
        }
        return gson.toJson(map);
    }

    /**
     * Returns an empty list for null, empty or malformed input, and for an empty JSON object.
     * Otherwise it returns one pair per key, such as {"LANG":"C"} giving [("LANG","C")].
     */
    public static List<Pair<String, String>> parseVariables(String value) {
        List<Pair<String, String>> resultList = new ArrayList<>();
        try {
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            Map<String, String> map = gson.fromJson(value, type);
            if (map != null && map.size() > 0) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Pair<String, String> pair = new Pair<>(entry.getKey(), entry.getValue());
                    resultList.add(pair);
                }
            }
        } catch (IllegalStateException | JsonSyntaxException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return resultList;
    }

    /**
     * Removes from the shown list, then saves that list. setVariables clears it and refills it
     * from the serialized form.
     */
    private void removeVariable(int index) {
        variables.remove(index);
        setVariables(serializeVariables(variables));
    }

    private static class VariablesAdapter extends RecyclerView.Adapter<VariablesAdapter.VariableViewHolder> {
        private List<Pair<String, String>> variables;

        private OnEditListener onEditListener;
        private OnDeleteListener onDeleteListener;

        VariablesAdapter(List<Pair<String, String>> variables, OnEditListener onEditListener, OnDeleteListener onDeleteListener) {
            this.variables = variables;
            this.onEditListener = onEditListener;
            this.onDeleteListener = onDeleteListener;
            // Stable ids come from getItemId, which lets the item animator match rows across
            // notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        public void onBindViewHolder(VariableViewHolder holder, final int position) {
            Pair<String, String> envVariable = variables.get(position);
            // Rows read like "LANG = C". Locale.ENGLISH keeps the format independent of the device
            // locale.
            holder.textView.setText(String.format(Locale.ENGLISH, "%s = %s", envVariable.first, envVariable.second));
            holder.textView.setOnClickListener(v -> {
                if (onEditListener != null) {
                    onEditListener.onEdit(position);
                }
            });
            holder.closeButton.setOnClickListener(v -> {
                if (onDeleteListener != null) {
                    onDeleteListener.onDelete(position);
                }
            });
        }

        void releaseListeners() {
            onEditListener = null;
            onDeleteListener = null;
        }

        @Override
        public long getItemId(int position) {
            Pair<String, String> envVariable = variables.get(position);
            // The id is the hash of key and value joined, so ("LANG","C") gets "LANGC".hashCode().
            return (envVariable.first + envVariable.second).hashCode();
        }

        @Override
        public VariableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.variable_list_item, parent, false);
            return new VariableViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return variables.size();
        }

        interface OnEditListener {
            void onEdit(int position);
        }

        interface OnDeleteListener {
            void onDelete(int position);
        }

        /**
         * Holds the label, which opens editing, and the close button, which deletes the row.
         */
        static class VariableViewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            View closeButton;

            VariableViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.text1);
                closeButton = itemView.findViewById(R.id.close_button);
            }
        }
    }
}
