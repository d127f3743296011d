package com.server.auditor.ssh.client.iaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.myjeeva.digitalocean.pojo.Droplet;
import com.myjeeva.digitalocean.pojo.Image;
import com.myjeeva.digitalocean.pojo.Network;
import com.myjeeva.digitalocean.pojo.Networks;
import com.myjeeva.digitalocean.pojo.Region;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.iaas.imports.DigitalOceanImportFragment;
import com.server.auditor.ssh.client.models.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * DigitalOcean import as the account screen opens it: the droplets that the API's loader hands back
 * are offered in the chooser, and the chosen one becomes a host in the DigitalOcean group.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServersActivityTest {

    @Test
    public void aChosenDropletBecomesAHost() {
        Activity activity = Robolectric.buildActivity(CloudServersActivity.class,
                new Intent().setAction("action_do")).setup().get();
        DigitalOceanImportFragment form = (DigitalOceanImportFragment) ((CloudServersActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);

        Droplet droplet = new Droplet();
        droplet.setName("web-1");
        Image image = new Image();
        image.setSlug("ubuntu-22-04-x64");
        droplet.setImage(image);
        Region region = new Region();
        region.setSlug("ams3");
        droplet.setRegion(region);
        Network network = new Network();
        network.setIpAddress("203.0.113.7");
        Networks networks = new Networks();
        networks.setVersion4Networks(Collections.singletonList(network));
        droplet.setNetworks(networks);
        // The DigitalOcean API is outside reach here: its loader's answer is handed on as the loader would.
        form.onLoadFinished(null, Collections.singletonList(droplet));
        shadowOf(Looper.getMainLooper()).idle();

        View chooser = ((CloudServersActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        ((RecyclerView) chooser.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.clickable_layout).performClick();
        chooser.findViewById(R.id.import_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Host> hosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        assertEquals(1, hosts.size());
        assertEquals("203.0.113.7", hosts.get(0).getHost());
        assertEquals("web-1", hosts.get(0).getAlias());
        assertEquals("DigitalOcean", hosts.get(0).getGroup().getTitle());
    }
}
