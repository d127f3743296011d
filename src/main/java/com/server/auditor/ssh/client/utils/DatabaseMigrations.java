/*
 * Static helpers that rewrite rows of the local SQLite database during schema upgrades. Five of
 * them take a cursor over existing rows plus the database. They walk the cursor from its first row
 * and, for each row, either update it in place by _id or insert a rebuilt row. An empty cursor
 * does nothing, and the passed cursor is left open for the caller to close. Row models convert
 * between cursor rows and ContentValues, while migrateHostsForInitRecentConnectionTime runs its
 * own queries and closes its own cursors.
 */
package com.server.auditor.ssh.client.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.icons.os.OsModelType;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DatabaseMigrations {
    /**
     * Lowercases color_schema in every ssh_config row the cursor yields and writes it back by _id.
     * Locale.ENGLISH keeps the case mapping independent of the device locale, and a null scheme is
     * written back as null.
     */
    public static void migrateColorSchemeToLowerCase2(Cursor cursor, SQLiteDatabase sqLiteDatabase){
        Timber.d("migrateColorSchemeToLowerCase()");
        if (cursor.moveToFirst()){
            do {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String colorScheme = cursor.getString(cursor.getColumnIndex("color_schema"));

                ContentValues contentValues = new ContentValues();
                contentValues.put("color_schema", colorScheme != null ? colorScheme.toLowerCase(Locale.ENGLISH) : null);

                sqLiteDatabase.update("ssh_config",
                        contentValues, String.format("%s = %s", "_id", id), null);

            } while (cursor.moveToNext());
        }
    }

    /**
     * Copies every row from the cursor into hosts by loading it into a HostDBModel and inserting
     * that model's ContentValues. The inserted columns are therefore those HostDBModel reads and
     * writes, not the cursor's raw columns.
     */
    public static void migrateHostsForAddLocalConfigForeignKey(Cursor cursor, SQLiteDatabase sqLiteDatabase){
        Timber.d("migrateHostForAddLocalConfigForeingKeyColumn");
        if (cursor.moveToFirst()){
            do {
                HostDBModel host = new HostDBModel(cursor);
                sqLiteDatabase.insert("hosts", null, host.toContentValues());
            } while (cursor.moveToNext());
        }
    }

    /**
     * For each identity whose ssh_key_id equals 0, overwrites ssh_key_id and sets status to 1.
     * Rows with a null or non-zero key id are left as they are.
     */
    public static void migrateIdentitiesForRemoveZeroSshKeyId(Cursor cursor, SQLiteDatabase sqLiteDatabase){
        Timber.d("migrateIdentitiesForRemoveZeroSshKeyId");
        if (cursor.moveToFirst()){
            do {
                IdentityDBModel identity = new IdentityDBModel();

                int columnIdxId = cursor.getColumnIndex("_id");
                int columnSshKeyIdIdx = cursor.getColumnIndex("ssh_key_id");

                identity.setIdInDatabase(cursor.getLong(columnIdxId));
                // A null column leaves the model's key id unset, and the null check below guards
                // the unboxing done by the == 0 comparison.
                if (!cursor.isNull(columnSshKeyIdIdx)) {
                    identity.setSshKeyId(cursor.getLong(columnSshKeyIdIdx));
                }

                if (identity.getSshKeyId() != null && identity.getSshKeyId() == 0){
                    ContentValues values = new ContentValues();
                    values.put("status", 1);
                    values.put("ssh_key_id", "");
                    sqLiteDatabase.update("identity", values,
                            String.format("%s = %s", "_id", identity.getIdInDatabase()), null);
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Derives the OS model type of every host from its OS name, falling back to OsModelType.none
     * when no name is set. It then sets status 1 and writes the whole model back by _id.
     */
    public static void migrateHostOsModel(Cursor cursor, SQLiteDatabase sqLiteDatabase){
        Timber.d("Host's OS model migration");
        if (cursor.moveToFirst()){
            do {
                HostDBModel host = new HostDBModel(cursor);
                if (host.getOsName() != null) {
                    host.setOsModelType(host.getOsName().toOsModelType());
                } else {
                    host.setOsModelType(OsModelType.none);
                }
                host.setStatus(1);
                sqLiteDatabase.update("hosts", host.toContentValues(),
                        String.format("%s = %s", "_id", host.getIdInDatabase()), null);
            } while (cursor.moveToNext());
        }
    }

    /**
     * Rebuilds each old ssh_config row as a newly inserted row. Hosts and group_t rows that
     * referenced the old _id are repointed to the new row id. Only ids, updated_at, identity,
     * startup snippet, font size, port, color scheme and charset are carried over.
     */
    public static void migrateSshConfigForImproveDefaultValues(Cursor cursor, SQLiteDatabase sqLiteDatabase){
        Timber.d("migrateSshConfigForImproveDefaultValues");
        if (cursor.moveToFirst()){
            do {
                SshRemoteConfigDBModel sshConfig = new SshRemoteConfigDBModel();

                sshConfig.setIdInDatabase(
                        cursor.getLong(cursor.getColumnIndex("_id")));
                sshConfig.setIdOnServer(
                        cursor.getLong(cursor.getColumnIndex("id_on_server")));
                sshConfig.setUpdatedAtTime(cursor.getString(cursor.getColumnIndex("updated_at")));

                int columnIdxSshIdentity = cursor.getColumnIndex("ssh_identity_id");
                int columnIdxIndentity = cursor.getColumnIndex("identity_id");
                int columnIdxStartupSnippet = cursor.getColumnIndex("start_up_snippet_id");

                // ssh_identity_id takes precedence over identity_id, and if both are null no
                // identity is set.
                if (!cursor.isNull(columnIdxSshIdentity)) {
                    sshConfig.setIdentityId(cursor.getLong(columnIdxSshIdentity));
                } else if (!cursor.isNull(columnIdxIndentity)){
                    sshConfig.setIdentityId(cursor.getLong(columnIdxIndentity));
                }

                if (!cursor.isNull(columnIdxStartupSnippet)) {
                    sshConfig.setStartupSnippetId(cursor.getLong(columnIdxStartupSnippet));
                }

                int columnIdxFontSize = cursor.getColumnIndex("font_size");

                // Font size and port are copied only when non-null and non-zero, so a stored 0
                // leaves the model's own value untouched. For example, port 0 is dropped while
                // port 2222 is kept.
                if (!cursor.isNull(columnIdxFontSize)) {
                    int fontSize = cursor.getInt(columnIdxFontSize);
                    if (fontSize != 0) {
                        sshConfig.setFontSize(fontSize);
                    }
                }

                int columnIdxPort = cursor.getColumnIndex("port");

                if (!cursor.isNull(columnIdxPort)) {
                    int port = cursor.getInt(columnIdxPort);
                    if ( port != 0) {
                        sshConfig.setPort(port);
                    }
                }
                sshConfig.setColorScheme(cursor.getString(cursor.getColumnIndex("color_schema")));
                sshConfig.setCharset(cursor.getString(cursor.getColumnIndex("charset")));

                // The returned row id of the new config is the value that the hosts and groups
                // below are moved to.
                long idInDb = sqLiteDatabase.insert("ssh_config", null, sshConfig.toContentValues());

                // move to new config hosts, related old config
                Cursor relatedHosts = sqLiteDatabase.query("hosts", null,
                        String.format("%s = %s", "ssh_config_id", sshConfig.getIdInDatabase()),
                        null, null, null, null, null);

                // Hosts are matched on the old config's _id, still held in
                // sshConfig.getIdInDatabase(), and each one is updated to point at idInDb.
                if (relatedHosts.moveToFirst()){
                    do {
                        int idxHost = relatedHosts.getInt(relatedHosts.getColumnIndex("_id"));

                        ContentValues cv = new ContentValues();
                        cv.put("ssh_config_id", idInDb);
                        sqLiteDatabase.update("hosts", cv,
                                String.format("%s = %s", "_id", idxHost), null);

                    } while (relatedHosts.moveToNext());
                }
                // Each inner cursor is closed before the next query, so no cursor stays open
                // across the outer loop.
                relatedHosts.close();

                // move to new config groups, related old config
                Cursor relatedGroups = sqLiteDatabase.query("group_t", null,
                        String.format("%s = %s", "ssh_config_id", sshConfig.getIdInDatabase()),
                        null, null, null, null, null);

                // Same relinking for group_t rows; idxHost here holds a group _id.
                if (relatedGroups.moveToFirst()){
                    do {
                        int idxHost = relatedGroups.getInt(relatedGroups.getColumnIndex("_id"));

                        ContentValues cv = new ContentValues();
                        cv.put("ssh_config_id", idInDb);
                        sqLiteDatabase.update("group_t", cv,
                                String.format("%s = %s", "_id", idxHost), null);

                    } while (relatedGroups.moveToNext());
                }

                relatedGroups.close();

            } while (cursor.moveToNext());
        }
    }

    /**
     * Sets recent_connection_date on hosts from the newest 100 history entries, newest first. Each
     * entry's command JSON gives host_id. A host is updated only while its date is still null or
     * 0, so the newest entry per host wins and older entries match no rows. countHosts starts at
     * the host count and drops by the rows changed, which ends the scan once that many hosts have
     * been updated. Example: with 2 hosts, entries for host 5, host 5 and host 9 leave counts 1, 1
     * and 0, and the loop stops after the third.
     */
    public static void migrateHostsForInitRecentConnectionTime(SQLiteDatabase sqLiteDatabase)
    {
        Timber.d("migrateHostsForInitRecentConnectionTimeColumn");

        Cursor cursor = sqLiteDatabase.query("history",
                null,
                null,
                null,
                null,
                null,
                String.format("%s DESC", "_id"),
                "100"); //Limit last 100 connections

        Cursor countCursor = sqLiteDatabase.rawQuery("select count(*) from hosts", null);
        // A count(*) query without grouping returns exactly one row, so moveToFirst lands on the
        // count.
        countCursor.moveToFirst();
        Integer countHosts = countCursor.getInt(0);
        countCursor.close();

        if(cursor.moveToFirst()){
            do {
                try {
                    String historyCreatedAt = cursor.getString(cursor.getColumnIndex("created_at"));
                    String commandJsonString = cursor.getString(cursor.getColumnIndex("command"));
                    JSONObject json = new JSONObject(commandJsonString);
                    long hostId = json.getLong("host_id");
                    if (hostId != 0) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("recent_connection_date",
                                historyCreatedAt);

                        int affectedRows = sqLiteDatabase.update("hosts",
                                contentValues,
                                String.format("%s = %s and ifnull(%s,0) = 0 ",
                                        "_id",
                                        hostId,
                                        "recent_connection_date"),
                                null);

                        // The update changes no row when the host already has a date or no such
                        // host exists, so the count only drops for real updates.
                        countHosts -= affectedRows;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext() && countHosts > 0);
        }
        cursor.close();
    }
}
