/*
 * Collects an AWS access key, secret key and region, and loads EC2 instances with them. Text
 * watchers push field edits into the activity-scoped AwsImportViewModel, and observers push
 * live-data changes back into the fields, so the view model holds the values. startImport checks
 * the values, may store the keys, and starts Ec2InstancesLoader under id 1. onLoadFinished then
 * destroys that loader. It either marks both key fields as wrong or opens AwsImportResultFragment
 * with the instances mapped to CloudHost entries.
 */
package com.server.auditor.ssh.client.aws.buckets;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;
import com.crashlytics.android.Crashlytics;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.aws.RegionPickerDialog;
import com.server.auditor.ssh.client.aws.instances.Ec2InstancesLoader;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.iaas.base.chooser.ImportFragment;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

public class AwsImportFragment extends ImportFragment<Instance> implements LoaderManager.LoaderCallbacks<List<Instance>> {

    private MaterialEditText accessKeyInput;
    private MaterialEditText secretKeyInput;
    private TextView regionLabel;
    /**
     * Starting value only; the region observer in initContent overwrites it with the region
     * held by the view model.
     */
    private String region = "us-east-1";
    private SwitchCompat saveCredentialsSwitch;
    private AwsImportViewModel viewModel;
    private FieldValidator accessKeyValidator;
    private FieldValidator secretKeyValidator;

    /**
     * Locks or unlocks the secret-key field. When disabled, the field takes TYPE_NULL input and no
     * focus, so a key held in secure storage cannot be typed over.
     */
    private void setSecretKeyEnabled(boolean checked) {
        if (checked) {
            secretKeyInput.setEnabled(true);
            secretKeyInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            secretKeyInput.setFocusable(true);
            secretKeyInput.postInvalidate();
        } else {
            secretKeyInput.setEnabled(false);
            secretKeyInput.setInputType(InputType.TYPE_NULL);
            secretKeyInput.setFocusable(false);
        }
    }

    /**
     * Observer target for the access-key live data. LiveData delivers a value even when it is
     * unchanged. Without the equality check, each setValue from the watcher would call setText,
     * fire the watcher again and loop.
     */
    private void updateAccessKey(String accessKey) {
        timber.log.Timber.d("onChange access=%s", accessKey);
        if (!accessKeyInput.getText().toString().equals(accessKey)) {
            accessKeyInput.setText(accessKey);
        }
    }

    /**
     * Same loop guard as updateAccessKey. The secret value itself is not logged.
     */
    private void updateSecretKey(String secretKey) {
        timber.log.Timber.d("onChange secret");
        if (!secretKeyInput.getText().toString().equals(secretKey)) {
            secretKeyInput.setText(secretKey);
        }
    }

    /**
     * Runs only from startImport when a value is empty. An empty region, such as the one
     * forgetCredentials leaves, has no input field, so it is reported by a long toast.
     */
    private void validateFields() {
        accessKeyValidator.validate(R.string.required_field, s -> !TextUtils.isEmpty(s));
        secretKeyValidator.validate(R.string.required_field, s -> !TextUtils.isEmpty(s));
        if (TextUtils.isEmpty(region)) {
            Toast.makeText(getActivity(), R.string.incorrect_region, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A fresh dialog is built on each tap. The chosen region comes back through the region
     * observer in initContent, not as a return value.
     */
    private void showRegionDialog() {
        new RegionPickerDialog(getActivity()).show();
    }

    /**
     * Fills the activity's import_action_container, not a view of this fragment. removeAllViews
     * keeps repeated calls from stacking copies. Without that container nothing is inflated and
     * saveCredentialsSwitch stays unassigned.
     */
    private void inflateImportAction() {
        ViewGroup container = (ViewGroup) getActivity().findViewById(R.id.import_action_container);
        if (container != null) {
            final LayoutInflater inflater = LayoutInflater.from(container.getContext());
            container.removeAllViews();
            ViewGroup actionView = (ViewGroup) inflater.inflate(R.layout.aws_import_action_layout,
                    container, true);
            saveCredentialsSwitch = (SwitchCompat) actionView.findViewById(R.id.save_credentials_switch);
            // The switch starts from the view model flag and writes back to it, so its state
            // outlives this view.
            saveCredentialsSwitch.setChecked(viewModel.getShouldSaveCredentials());
            saveCredentialsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> viewModel.setShouldSaveCredentials(isChecked));
            View importButton = actionView.findViewById(R.id.import_button);
            importButton.setOnClickListener(v -> startImport());
        }
    }

    /**
     * Hides the save switch once both key live data hold text, for example keys loaded from
     * storage. If either is null or empty, the switch stays visible. This is checked only in
     * onActivityCreated, not on later edits.
     */
    private void updateSaveSwitchVisibility() {
        final String access = viewModel.getAccessKeyLiveData().getValue();
        final String secret = viewModel.getSecretKeyLiveData().getValue();
        if (!TextUtils.isEmpty(access) && !TextUtils.isEmpty(secret)) {
            saveCredentialsSwitch.setVisibility(View.GONE);
        } else {
            saveCredentialsSwitch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs after onCreate has set viewModel and after the activity's views exist, which
     * inflateImportAction needs in order to find its container.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inflateImportAction();
        updateSaveSwitchVisibility();
    }

    /**
     * The view model is taken from the activity, so RegionPickerDialog and S3BucketsFragment on
     * that activity share this instance. Imported hosts are preset into a new group named by the
     * aws string. Arguments must be present, as newInstance sets them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(getActivity()).get(AwsImportViewModel.class);
        hostEditModel.group = new GroupDBModel(TermiusApplication.getTermiusAppContext().getString(R.string.aws));

        setHasOptionsMenu(getArguments().getBoolean("manage_credentials", false));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.aws_import_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Forgetting clears secure storage and all view model values, then ends the whole activity.
     * The value returned is still the one from super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.forget_aws_credentials) {
            viewModel.forgetCredentials();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        return result;
    }

    /**
     * The forget item is visible only when manage_credentials was passed as true.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.forget_aws_credentials).setVisible(getArguments().containsKey("manage_credentials") &&
                getArguments().getBoolean("manage_credentials", false));
    }

    /**
     * Null live-data values count as empty. If any of the three values is empty, only validation
     * messages appear. Otherwise the keys may be stored first, depending on the switch flag; the
     * region is never stored here.
     */
    protected void startImport() {
        final String access = viewModel.getAccessKeyLiveData().getValue() != null ? viewModel.getAccessKeyLiveData().getValue() : "";
        final String secret = viewModel.getSecretKeyLiveData().getValue() != null ? viewModel.getSecretKeyLiveData().getValue() : "";
        if (TextUtils.isEmpty(access) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(region)) {
            validateFields();
        } else {
            if (viewModel.getShouldSaveCredentials()) {
                viewModel.storeCredentials(access, secret);

            }
            final Bundle args = new Bundle();
            args.putString("access_key", access);
            args.putString("secret_key", secret);
            args.putString("regions", region);
            // initLoader reuses an existing loader with the same id and ignores new arguments,
            // which is why onLoadFinished destroys loader 1. forceLoad starts the load straight
            // away.
            getLoaderManager().initLoader(1, args, this).forceLoad();
        }
    }

    /**
     * showToolbar becomes the manage_credentials argument, which turns on the options menu and the
     * forget item.
     */
    public static AwsImportFragment newInstance(boolean showToolbar) {
        Bundle args = new Bundle();
        args.putBoolean("manage_credentials", showToolbar);
        AwsImportFragment fragment = new AwsImportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the form inside R.id.container. Each field is filled from live data before its
     * watcher is attached, so the initial fill is not echoed back as a setValue.
     */
    @Override
    protected void initContent(LayoutInflater inflater, View view) {
        ViewGroup content = (ViewGroup) view.findViewById(R.id.container);
        inflater.inflate(R.layout.aws_import_layout, content, true);
        accessKeyInput = (MaterialEditText) content.findViewById(R.id.editForAccessKey);
        secretKeyInput = (MaterialEditText) content.findViewById(R.id.editForSecretKey);
        accessKeyValidator = new FieldValidator(accessKeyInput);
        secretKeyValidator = new FieldValidator(secretKeyInput);
        view.findViewById(R.id.regionLayout).setOnClickListener(v -> showRegionDialog());
        regionLabel = (TextView) view.findViewById(R.id.regionTextView);

        accessKeyInput.setText(viewModel.getAccessKeyLiveData().getValue());
        accessKeyInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // Clears any error left by validation or a failed load as soon as the user edits.
                accessKeyInput.setError(null);
                viewModel.getAccessKeyLiveData().setValue(s.toString());
            }
        });
        secretKeyInput.setText(viewModel.getSecretKeyLiveData().getValue());
        secretKeyInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                secretKeyInput.setError(null);
                viewModel.getSecretKeyLiveData().setValue(s.toString());
            }
        });

        // Observers use this fragment as lifecycle owner and receive current values when started.
        // This may repeat the initial fill, which the equality checks turn into a no-op.
        viewModel.getAccessKeyLiveData().observe(this, this::updateAccessKey);
        viewModel.getSecretKeyLiveData().observe(this, this::updateSecretKey);
        // The label shows the choose-region text when the region is empty. The region field is
        // taken from the view model, so the placeholder text never becomes the region.
        viewModel.getRegionLiveData().observe(this, region -> {
            timber.log.Timber.d("onChange region=%s", region);
            final String none = getString(R.string.choose_region);
            if (TextUtils.isEmpty(region) && !none.equals(regionLabel.getText().toString())) {
                regionLabel.setText(R.string.choose_region);
            } else if (!regionLabel.getText().toString().equals(region)) {
                regionLabel.setText(region);
            }
            // The view model value is the source of truth for the region that is sent to the loader.
            this.region = region;
        });

        SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();

        // Fields stay editable only while no key is stored
        boolean accessKeyMissing = storage.get("613537C447A8182B3109229DB0C8", new byte[0]).length == 0;
        boolean secretKeyMissing = storage.get("61CEEB4A59130A82D768BC147474", new byte[0]).length == 0;

        // A stored key locks its field. For example, a stored access key with no stored secret
        // leaves only the secret field editable. A missing key reads as the empty default array,
        // length 0.
        setAccessKeyEnabled(accessKeyMissing);
        setSecretKeyEnabled(secretKeyMissing);
    }

    /**
     * Tags hold instance type, zone, platform and architecture in that order, skipping empty ones.
     * The address prefers the public DNS name over the private IP. The label is the Name tag's
     * value, else the first tag's value, else empty. For example, tags [env=prod, Name=] give an
     * empty Name, so the label becomes prod.
     */
    protected List<CloudHost> mapToCloudHosts(List<Instance> hosts) {
        List<CloudHost> result = new ArrayList<>();
        for (Instance instance : hosts) {
            List<String> tags = new ArrayList<>();
            String instanceType = instance.getInstanceType();
            String availabilityZone = instance.getPlacement().getAvailabilityZone();
            String platform = instance.getPlatform();
            String architecture = instance.getArchitecture();

            if (!TextUtils.isEmpty(instanceType)) {
                tags.add(instanceType);
            }
            if (!TextUtils.isEmpty(availabilityZone)) {
                tags.add(availabilityZone);
            }
            if (!TextUtils.isEmpty(platform)) {
                tags.add(platform);
            }
            if (!TextUtils.isEmpty(architecture)) {
                tags.add(architecture);
            }

            String address = instance.getPrivateIpAddress();
            if (!TextUtils.isEmpty(instance.getPublicDnsName())) {
                address = instance.getPublicDnsName();
            }
            String label = "";
            for (Tag next : instance.getTags()) {
                if ("Name".equals(next.getKey())) {
                    label = next.getValue();
                    break;
                }
            }
            if (TextUtils.isEmpty(label) && !instance.getTags().isEmpty()) {
                label = instance.getTags().get(0).getValue();
            }

            result.add(new CloudHost(label, address, tags, availabilityZone));
        }
        return result;
    }

    /**
     * Counterpart of setSecretKeyEnabled for the access-key field.
     */
    private void setAccessKeyEnabled(boolean checked) {
        if (checked) {
            accessKeyInput.setEnabled(true);
            accessKeyInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            accessKeyInput.setFocusable(true);
            accessKeyInput.postInvalidate();
        } else {
            accessKeyInput.setEnabled(false);
            accessKeyInput.setInputType(InputType.TYPE_NULL);
            accessKeyInput.setFocusable(false);
        }
    }

    /**
     * Passes the mapped hosts, the chosen group and tags, and their labels to a result fragment.
     * It replaces content_frame and adds to the back stack, so Back returns to this form. A
     * missing action bar throws NullPointerException, which is logged while navigation goes ahead.
     */
    private void showImportedHosts(List<Instance> instances) {
        String groupLabel = defaultGroupName;
        String tagsLabel = defaultTags;
        int chosenCount = hostEditModel.tags.size();

        Bundle args = new Bundle();
        args.putString("group_chosen_label", groupLabel);
        args.putString("tags_chosen_label", tagsLabel);
        args.putInt("count_of_tags", chosenCount);

        AwsImportResultFragment result = new AwsImportResultFragment();
        result.setArguments(args);
        result.setHosts(mapToCloudHosts(instances));
        result.setGroup(hostEditModel.group);
        result.setTags(hostEditModel.tags);
        try {
            getActivity().getActionBar().setTitle(result.getCount());
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, result);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Progress shown here is hidden again in onLoadFinished.
     */
    @Override
    public Loader<List<Instance>> onCreateLoader(int id, Bundle args) {
        setProgressVisible(true);
        return new Ec2InstancesLoader(getActivity(), args);
    }

    /**
     * A null result is treated as rejected credentials. A successful result is posted to a
     * Handler, so the fragment transaction runs after this loader callback returns, because
     * committing one inside it is not allowed.
     */
    @Override
    public void onLoadFinished(Loader<List<Instance>> loader, final List<Instance> data) {
        this.getLoaderManager().destroyLoader(1);
        setProgressVisible(false);
        if (data == null) {
            accessKeyInput.setError(getString(R.string.error_wrong_access_secret));
            secretKeyInput.setError(getString(R.string.error_wrong_access_secret));
        } else {
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showImportedHosts(data);
                    handler.removeCallbacks(this);
                }
            });
        }

    }

    /**
     * Clearing the fields fires their watchers, so the key live data become empty too.
     */
    @Override
    public void onLoaderReset(Loader<List<Instance>> loader) {
        accessKeyInput.setText(null);
        secretKeyInput.setText(null);
    }

    /**
     * Returns a string resource id rather than a count; the result fragment's getCount is passed
     * to setTitle the same way.
     */
    @Override
    public int getCount() {
        return R.string.import_aws_hosts;
    }
}
