package com.server.auditor.ssh.client.iaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.myjeeva.digitalocean.pojo.Droplet;
import com.myjeeva.digitalocean.pojo.Image;
import com.myjeeva.digitalocean.pojo.Network;
import com.myjeeva.digitalocean.pojo.Networks;
import com.myjeeva.digitalocean.pojo.Region;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.droplets.DropletListLoader;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.iaas.base.chooser.HostChooserFragment;
import com.server.auditor.ssh.client.models.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.DigitalOceanApiServer;
import standin.Ec2Server;

/**
 * Cloud import as the account screen opens it: the servers that the typed token or keys find are
 * offered in the chooser, and the chosen ones become hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServersActivityTest {

    @Test
    public void theTypedTokensDropletsBecomeHosts() throws Exception {
        DigitalOceanApiServer api = new DigitalOceanApiServer("do-token");
        api.addDroplet(droplet("web-1", "203.0.113.7"));
        api.addDroplet(droplet("web-2", "203.0.113.8"));
        System.setProperty(DropletListLoader.API_URL_PROPERTY, api.getUrl());
        try {
            CloudServersActivity activity = Robolectric.buildActivity(CloudServersActivity.class,
                    new Intent().setAction("action_do")).setup().get();
            MaterialEditText token = activity.findViewById(R.id.editForAccessToken);
            token.setText("wrong");
            activity.findViewById(R.id.import_button).performClick();
            waitFor(() -> token.getError() != null);
            assertEquals(activity.getString(R.string.error_wrong_access_token), String.valueOf(token.getError()));

            token.setText("do-token");
            activity.findViewById(R.id.import_button).performClick();
            List<Host> hosts = importRows(activity, 0, 1);
            assertEquals(Set.of("web-1@203.0.113.7", "web-2@203.0.113.8"), names(hosts));
            assertEquals("DigitalOcean", hosts.get(0).getGroup().getTitle());
        } finally {
            System.clearProperty(DropletListLoader.API_URL_PROPERTY);
            api.stop();
        }
    }

    private static Droplet droplet(String name, String ip) {
        Droplet droplet = new Droplet();
        droplet.setName(name);
        droplet.setImage(new Image());
        droplet.setRegion(new Region());
        Network network = new Network();
        network.setIpAddress(ip);
        droplet.setNetworks(new Networks());
        droplet.getNetworks().setVersion4Networks(Collections.singletonList(network));
        return droplet;
    }

    @Test
    public void chosenEc2InstancesBecomeHosts() throws Exception {
        // Three instances in the region that the form offers.
        Ec2Server ec2 = new Ec2Server("AKIDEXAMPLE");
        ec2.addInstance(Regions.DEFAULT_REGION.getName(), "api", "ec2-1.example.org");
        ec2.addInstance(Regions.DEFAULT_REGION.getName(), "worker", "ec2-2.example.org");
        ec2.addInstance(Regions.DEFAULT_REGION.getName(), "batch", "ec2-3.example.org");
        System.setProperty(AmazonEC2Client.ENDPOINT_PROPERTY, ec2.getUrl());
        try {
            CloudServersActivity activity = Robolectric.buildActivity(CloudServersActivity.class,
                    new Intent().setAction("action_aws")).setup().get();
            TextView accessKey = activity.findViewById(R.id.editForAccessKey);
            accessKey.setText("wrong");
            ((TextView) activity.findViewById(R.id.editForSecretKey)).setText("secret");
            activity.findViewById(R.id.import_button).performClick();
            waitFor(() -> accessKey.getError() != null);
            assertEquals(activity.getString(R.string.error_wrong_access_secret), String.valueOf(accessKey.getError()));

            accessKey.setText("AKIDEXAMPLE");
            activity.findViewById(R.id.import_button).performClick();
            // The first row is the zone's header, the instances follow it.
            assertEquals(Set.of("api@ec2-1.example.org", "worker@ec2-2.example.org"), names(importRows(activity, 1, 2)));
        } finally {
            System.clearProperty(AmazonEC2Client.ENDPOINT_PROPERTY);
            ec2.stop();
        }
    }

    /** Waits for the chooser, picks the given rows and imports them; returns the hosts that it saved. */
    private static List<Host> importRows(CloudServersActivity activity, int... rows) throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HostChooserFragment);
        View chooser = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        for (int row : rows) {
            ((RecyclerView) chooser.findViewById(R.id.recycler_view)).getChildAt(row).findViewById(R.id.clickable_layout).performClick();
        }
        chooser.findViewById(R.id.import_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Host> hosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        assertEquals(rows.length, hosts.size());
        return hosts;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Set<String> names(List<Host> hosts) {
        return hosts.stream().map(host -> host.getAlias() + "@" + host.getHost()).collect(Collectors.toSet());
    }
}
