/*
 * Runs the group and host adapters against the app's content provider and SQLite database, and
 * opens SADatabaseHelper directly to check an upgrade from version 1. Groups are written through
 * GroupApiAdapter over GroupDBAdapter. A host is saved after its SSH config and group and read
 * back as one Host.
 */
package com.server.auditor.ssh.client.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.api.adapters.GroupApiAdapter;
import com.server.auditor.ssh.client.utils.connection.SshConfigHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rows saved, read, changed and deleted through the adapters, over the provider and SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void groupsAreSavedReadUpdatedAndSoftDeleted() {
        GroupDBAdapter groups = new GroupDBAdapter(resolver);
        GroupApiAdapter api = new GroupApiAdapter(groups);
        GroupDBModel parent = new GroupDBModel("Servers");
        // postItem returns the local row id, which the child then uses as its parent reference.
        long parentId = api.postItem(parent);
        GroupDBModel child = new GroupDBModel("Web");
        child.setParentGroupId(parentId);
        long childId = api.postItem(child);

        GroupDBModel read = groups.getItemByLocalId(childId);
        // A newly posted row is stored with status 1.
        assertEquals(1, read.getStatus());
        assertEquals("Servers", read.getParentGroupDBModel().getTitle());
        // While the parent has no server id, the child's external reference resolves to the
        // parent's local id.
        assertEquals(Long.valueOf(parentId), groups.getItemListWithExternalReferences("_id = " + childId).get(0).getParentGroupId());

        parent.setIdOnServer(42);
        api.putItem(parent);
        // Once the parent has server id 42 and is put again, the same child reports 42 instead.
        assertEquals(Long.valueOf(42), groups.getItemListWithExternalReferences("_id = " + childId).get(0).getParentGroupId());
        assertEquals(1, groups.getItemsListByGroupId(parentId).size());

        api.deleteItem(parent);
        api.deleteItem(groups.getItemByLocalId(childId));
        // The parent has a server id, so it is kept with status 2. The child never had one, so it
        // is removed outright.
        assertEquals(2, groups.getItemByLocalId(parentId).getStatus());
        assertNull(groups.getItemByLocalId(childId));
        assertTrue(groups.getItemListWhichNotDeleted().isEmpty());
        // The deleted rows' server ids are listed here, and the only one is 42.
        assertEquals(Long.valueOf(42), groups.getDeletedRemoteId().get(0));
    }

    @Test
    public void aSavedHostIsReadBackThroughTheAppViewWithItsConfigIdentityAndGroup() {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        long groupId = registry.getGroupApiAdapter().postItem(new GroupDBModel("Servers"));
        SshProperties ssh = new SshProperties(2200, "monokai", null, "UTF-8",
                new Identity("root", "secret", null, false), false, null);
        // The config is saved first because the host row stores its id, like the group id passed
        // beside it.
        Long sshConfigId = SshConfigHelper.saveSshConfig(ssh);
        long hostId = registry.getHostsApiAdapter().postItem(new Host("example.org", "Web", ssh)
                .toDBModel(sshConfigId, null, null, groupId, null, null));

        // getApplicationModel combines the host row with its config, identity and group into a
        // full Host.
        Host read = registry.getHostsDBAdapter().getApplicationModel(hostId);
        assertEquals(ConnectionType.ssh, read.getType());
        assertEquals(Integer.valueOf(2200), read.getSshProperties().getPort());
        assertEquals("root", read.getSshProperties().getIdentity().getUsername());
        assertEquals("secret", read.getSshProperties().getIdentity().getPassword());
        assertEquals("Servers", read.getGroup().getTitle());
        assertEquals(1, registry.getHostsDBAdapter().getItemsCountWhichNotDeleted(groupId));
        Cursor stored = resolver.query(registry.getIdentityDBAdapter().getContentUri(), null, null, null, null);
        stored.moveToFirst();
        // The password reads back as typed through the model, but the raw column holds something
        // else.
        assertNotEquals("secret", stored.getString(stored.getColumnIndex("password")));
        stored.close();
    }

    @Test
    public void upgradeRepairsVersionOneRows() {
        SADatabaseHelper helper = new SADatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // A version-1 database: its keys have no type column yet, and its rows are in the old forms.
        db.execSQL("ALTER TABLE ssh_key DROP COLUMN key_type");
        db.setVersion(1);
        ContentValues identity = new ContentValues();
        identity.put("ssh_key_id", 0);
        db.insert("identity", null, identity);
        ContentValues host = new ContentValues();
        host.put("host_os", "Ubuntu");
        db.insert("hosts", null, host);
        ContentValues config = new ContentValues();
        config.put("color_schema", "Monokai");
        db.insert("ssh_config", null, config);
        // Closing is needed because SQLiteOpenHelper hands back an already open database without
        // checking its version again.
        helper.close();

        db = helper.getWritableDatabase(); // opened again, as the program opens it, it upgrades

        Cursor cursor = db.rawQuery("SELECT i.ssh_key_id, h.host_os, h.status, s.color_schema"
                + " FROM identity i, hosts h, ssh_config s", null);
        cursor.moveToFirst();
        // The upgrade turns each old form into the current one: key id 0 becomes an empty string,
        // OS and colour scheme names become lower case, and the host gets status 1.
        assertEquals("", cursor.getString(0));
        assertEquals("ubuntu", cursor.getString(1));
        assertEquals(1, cursor.getInt(2));
        assertEquals("monokai", cursor.getString(3));
        cursor.close();
        Cursor keys = db.query("ssh_key", null, null, null, null, null, null);
        // The dropped key_type column is added back.
        assertTrue(keys.getColumnIndex("key_type") >= 0);
        keys.close();
        helper.close();
    }
}
