/*
 * Screen for importing DigitalOcean droplets as hosts. initContent builds the access-token field
 * and its validator, and the import button placed by setupImportAction calls startImport.
 * startImport validates the token and runs a DropletListLoader under loader id 1. onLoadFinished
 * either marks the token as wrong or, after the callback returns, converts the droplets into
 * CloudHost entries and replaces the content frame with a GenericImportFragment. That fragment
 * carries the default group and tags and is added to the back stack.
 */
package com.server.auditor.ssh.client.iaas.imports;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.myjeeva.digitalocean.pojo.Droplet;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.droplets.DropletListLoader;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.iaas.base.chooser.ImportFragment;
import com.server.auditor.ssh.client.widget.validation.FieldPredicate;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

public class DigitalOceanImportFragment extends ImportFragment<Droplet> implements LoaderManager.LoaderCallbacks<List<Droplet>> {

    private MaterialEditText accessTokenField;
    private FieldValidator validator;

    /**
     * Packs the default group and tag labels plus the tag count as arguments, and passes the
     * converted hosts, group and tags to the chooser screen directly.
     */
    private void openImportResult(List<Droplet> hostsList) {
        Bundle args = new Bundle();

        args.putString("group_chosen_label", defaultGroupName);
        args.putString("tags_chosen_label", defaultTags);
        args.putInt("count_of_tags", hostEditModel.tags.size());

        GenericImportFragment importFragment = new GenericImportFragment();
        importFragment.setArguments(args);
        importFragment.setHosts(convertDroplets(hostsList));
        importFragment.setGroup(hostEditModel.group);
        importFragment.setTags(hostEditModel.tags);
        // getActionBar can return null; the resulting exception is only logged and the screen
        // switch below still runs.
        try {
            getActivity().getActionBar().setTitle(importFragment.getCount());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, importFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    private boolean validateInput() {
        boolean result;
        // The predicate rejects only empty text, which then shows the required_field message; the
        // validator exists only after initContent has run.
        result = validator.validate(R.string.required_field, new FieldPredicate<String>() {
            @Override
            public boolean test(String value) {
                return !TextUtils.isEmpty(value);
            }
        });
        return result;
    }

    private void setupImportAction() {
        // The action container is looked up in the hosting activity, not in this fragment's view;
        // when the activity has none, no import button is added.
        final ViewGroup container = (ViewGroup) getActivity().findViewById(R.id.import_action_container);
        if (container != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());

            // Clearing first keeps repeated calls from stacking several action layouts in the
            // shared container.
            container.removeAllViews();

            // With attachToRoot true, inflate returns the container itself, so the lookups below
            // search the whole container.
            ViewGroup actionContainer = (ViewGroup) layoutInflater
                    .inflate(R.layout.aws_import_action_layout, container, true);

            // The shared layout's save-credentials switch is hidden on this screen.
            actionContainer.findViewById(R.id.save_credentials_switch)
                    .setVisibility(View.GONE);

            actionContainer.findViewById(R.id.import_button)
                    .setOnClickListener((view) -> startImport());
        }
    }

    @Override
    public int getCount() {
        // Returns a string resource id rather than a number of items.
        return R.string.import_digital_ocean_hosts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Imports from this screen default to a new group named by the digital_ocean string
        // resource.
        hostEditModel.group = new GroupDBModel(TermiusApplication.getTermiusAppContext().getString(R.string.digital_ocean));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupImportAction();
    }

    protected void startImport() {
        if (validateInput()) {
            String accessToken = accessTokenField.getText().toString();

            Bundle bundle = new Bundle();
            bundle.putString("access_token", accessToken);

            // forceLoad starts the background work at once with the token typed at this moment.
            getLoaderManager().initLoader(1, bundle, this).forceLoad();
        }
    }

    protected List<CloudHost> convertDroplets(List<Droplet> hostsList) {
        List<CloudHost> importedHosts = new ArrayList<>();
        // Tags hold the image slug and then the region slug, each only when non-empty; a droplet
        // with image slug ubuntu and region slug nyc1 gets tags ubuntu and nyc1 in that order.
        for (Droplet host : hostsList) {
            List<String> tags = new ArrayList<>();
            String imageSlag = host.getImage().getSlug();
            String regionSlag = host.getRegion().getSlug();
            if (!TextUtils.isEmpty(imageSlag)) {
                tags.add(imageSlag);
            }
            if (!TextUtils.isEmpty(regionSlag)) {
                tags.add(regionSlag);
            }
            // The first IPv4 network supplies the address, so each droplet must carry at least one
            // IPv4 network.
            importedHosts.add(new CloudHost(host.getName(),
                    host.getNetworks().getVersion4Networks().get(0).getIpAddress(),
                    tags));
        }
        return importedHosts;
    }

    @Override
    protected void initContent(LayoutInflater inflater, View parent) {
        LinearLayout contentContainer = (LinearLayout) parent.findViewById(R.id.container);
        inflater.inflate(R.layout.do_import_layout, contentContainer, true);
        accessTokenField = (MaterialEditText) parent.findViewById(R.id.editForAccessToken);
        // Any edit clears the error, so the wrong-token message set in onLoadFinished disappears
        // as soon as the user types.
        accessTokenField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                accessTokenField.setError(null);
            }
        });
        // Must exist before startImport runs, because validateInput uses it.
        validator = new FieldValidator(accessTokenField);

    }

    @Override
    public Loader<List<Droplet>> onCreateLoader(int i, Bundle bundle) {
        // Progress turns on when the loader is created and off in onLoadFinished.
        setProgressVisible(true);
        return new DropletListLoader(getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<List<Droplet>> listLoader, final List<Droplet> hostsList) {
        // Destroying id 1 lets the next startImport build a fresh loader; initLoader would
        // otherwise return the finished loader with its old token and result.
        getLoaderManager().destroyLoader(1);
        setProgressVisible(false);

        // A null list is reported as a wrong access token, the only failure message this screen
        // shows.
        if (hostsList == null) {
            accessTokenField.setHideUnderline(false);
            accessTokenField.setError(getString(R.string.error_wrong_access_token));
        } else {
            // Open the result screen after the current loader callback has returned.
            Handler handler = new Handler();
            // A fragment transaction may not be committed from inside onLoadFinished, so the
            // switch is posted to this thread's message queue.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    openImportResult(hostsList);
                    // Removes any further queued copies of this runnable; the current run is
                    // already under way.
                    handler.removeCallbacks(this);
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Droplet>> listLoader) {

    }
}
