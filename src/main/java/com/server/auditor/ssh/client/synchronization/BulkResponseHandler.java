/*
 * Turns a bulk sync HTTP response into local state. On 200 or 201, handleBulkResponse stores the
 * server's sync timestamp in preferences and merges every entity list from the body into local
 * storage in a fixed order. When sharing is enabled, it then applies pending group-share changes
 * and flags the task for another run. On 400 it converts the error body into a bad-request model
 * placed in the task bundle, or, if that conversion throws, reads just the server's current time
 * from it. Every path returns the incoming status code unchanged, leaving retry decisions to the
 * caller.
 */
package com.server.auditor.ssh.client.synchronization;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupShareResult;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupShareTask;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequestWithNow;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData;
import com.server.auditor.ssh.client.synchronization.api.models.group.ReorderGroupUtil;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityFullData;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleFullData;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingFullData;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyFullData;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyFullData;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigFullData;
import com.server.auditor.ssh.client.synchronization.merge.BulkDataMergeService;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeChainHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeGroups;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeIdentities;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeKnownHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergePortKnockings;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeProxies;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeRule;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSnippetHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSnippets;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSshConfigs;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSshKeys;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeTagHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeTags;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeTelnetConfigs;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

import retrofit2.Response;

class BulkResponseHandler {

    /**
     * Receives the "Last Synced Time for bulk" string, written after a successful body or a 400
     * body that converts only to the fallback shape.
     */
    private AppPreferences mSharedPreferences;

    BulkResponseHandler(AppPreferences appPreferences) {
        mSharedPreferences = appPreferences;
    }

    /**
     * A null body on a success code does nothing: no timestamp, no merge, no share pass. The
     * timestamp is stored before merging, and a ParseException only skips the store, so the merge
     * still runs and the previous timestamp stays in place.
     */
    private void handleBulkBody(String action, Response<BulkModelFullData> response, SimpleDateFormat mDateFormat, Bundle taskParams) {
        BulkModelFullData bulkModel = response.body();
        if (bulkModel != null) {
            try {
                // Replacing 'T' with a space lets an ISO-style value match the "yyyy-MM-dd
                // HH:mm:ss" pattern. DateFormat.parse(String) reads only as much text as the
                // pattern needs, so trailing fractional seconds or zone text are ignored. Parsing
                // and formatting use the same zone, so the stored string keeps the server's
                // wall-clock digits in exactly that pattern.
                Date newDate = mDateFormat.parse(bulkModel.lastSync.replace('T', ' '));
                long newTime = newDate.getTime();
                newDate.setTime(newTime);
                Timber.i("Sync Now: %s", bulkModel.lastSync);
                mSharedPreferences.edit().putString("Last Synced Time for bulk", mDateFormat.format(newDate)).apply();
            } catch (ParseException e) {
                Crashlytics.logException(e);
            }
            mergeFromBulk(action, bulkModel);
            // The share pass runs only after the merge, so it sees the merged groups. When it
            // applies any change, "is_repeat_require" tells the caller to repeat the sync.
            if (TermiusStorage.getInstance().isSharingEnabled()) {
                GroupShareTask groupShareTask = new GroupShareTask();
                GroupShareResult result = groupShareTask.collectChanges();
                if (!result.isEmpty()) {
                    groupShareTask.applyChanges(result);
                    taskParams.putBoolean("is_repeat_require", true);
                }
            }
        }
    }

    /**
     * Fallback used when the 400 body did not convert to BulkBadRequest. It converts the same
     * error body as BulkBadRequestWithNow and stores its mNow with the same normalization as a
     * successful sync. IO and parse errors propagate to handleBulkResponse.
     */
    private void handleErrorBody(Response<BulkModelFullData> response, SimpleDateFormat mDateFormat) throws IOException, ParseException {
        BulkBadRequestWithNow bulkBadRequestWithNow = (BulkBadRequestWithNow) RetrofitHelper.getRetrofit().responseBodyConverter(BulkBadRequestWithNow.class, new Annotation[0]).convert(response.errorBody());
        if (bulkBadRequestWithNow != null) {
            Date newDate = mDateFormat.parse(bulkBadRequestWithNow.mNow.replace('T', ' '));
            long newTime = newDate.getTime();
            newDate.setTime(newTime);
            Timber.i("Sync Now: %s", bulkBadRequestWithNow.mNow);
            mSharedPreferences.edit().putString("Last Synced Time for bulk", mDateFormat.format(newDate)).apply();
        }
    }

    /**
     * Each merger receives its own list plus the shared deleteSet and merge type. The calls run in
     * a fixed sequence in which the link lists (tag-hosts, snippet-hosts, chain hosts) are merged
     * after the hosts, tags and snippets they connect.
     */
    private void mergeFromBulk(String action, BulkModelFullData bulkModel) {
        List<SshKeyFullData> sshKeyList = bulkModel.sshKeys;
        List<IdentityFullData> identityList = bulkModel.sshIdentities;
        List<SshConfigFullData> sshConfigList = bulkModel.sshConfigs;
        List<TelnetConfigFullData> telnetConfigList = bulkModel.telnetConfigs;
        List<ProxyFullData> proxyList = bulkModel.proxies;
        List<GroupFullData> groupList = bulkModel.groups;
        List<HostFullData> hostList = bulkModel.hosts;
        List<RuleFullData> pFRulesList = bulkModel.pfRules;
        List<TagFullData> tagList = bulkModel.tags;
        List<KnownHostFullData> bulkKnownHostList = bulkModel.knownHosts;
        List<TagHostFullData> hostTagList = bulkModel.tagHosts;
        List<SnippetHostFullData> snippetHostList = bulkModel.snippetHosts;
        List<ChainHostFullData> chainHostList = bulkModel.chainHosts;
        List<SnippetFullData> snippetList = bulkModel.snippets;
        List<PortKnockingFullData> portKnockList = bulkModel.portKnockings;
        DeleteSet deleteSet = bulkModel.deleteSet;
        // Only "action_get_first_bulk" selects FirstMerge; every other action, including an
        // unrecognized one, keeps DefaultMerge.
        SyncIntentService.MergeType mergeType = SyncIntentService.MergeType.DefaultMerge;
        if (action.equals("action_get_first_bulk")) {
            mergeType = SyncIntentService.MergeType.FirstMerge;
        }
        if (action.equals("action_get_bulk") || action.equals("action_put_bulk")) {
            mergeType = SyncIntentService.MergeType.DefaultMerge;
        }
        // When identity sync is off, the key and identity mergers are not called, so those lists
        // in the body have no effect.
        if (SyncServiceHelper.isIdentitySynced()) {
            new BulkMergeSshKeys().merge(sshKeyList, deleteSet, mergeType);
            new BulkMergeIdentities().merge(identityList, deleteSet, mergeType);
        }
        new BulkMergeSnippets().merge(snippetList, deleteSet, mergeType);
        new BulkMergeProxies().merge(proxyList, deleteSet, mergeType);
        new BulkMergeSshConfigs().merge(sshConfigList, deleteSet, mergeType);
        new BulkMergeTelnetConfigs().merge(telnetConfigList, deleteSet, mergeType);
        BulkDataMergeService<GroupFullData> mergeGroupService = new BulkMergeGroups();
        // The group list is reordered in place, and the merge on the next line must come after
        // this call to see that order.
        new ReorderGroupUtil().reorderGroupList(groupList);
        mergeGroupService.merge(groupList, deleteSet, mergeType);
        new BulkMergeHosts().merge(hostList, deleteSet, mergeType);
        new BulkMergePortKnockings().merge(portKnockList, deleteSet, mergeType);
        new BulkMergeRule().merge(pFRulesList, deleteSet, mergeType);
        new BulkMergeTags().merge(tagList, deleteSet, mergeType);
        new BulkMergeTagHosts().merge(hostTagList, deleteSet, mergeType);
        new BulkMergeSnippetHosts().merge(snippetHostList, deleteSet, mergeType);
        new BulkMergeChainHosts().merge(chainHostList, deleteSet, mergeType);
        new BulkMergeKnownHosts().merge(bulkKnownHostList, deleteSet, mergeType);
    }

    /**
     * Returns response.code() in every branch. When sync is disabled, it returns before reading
     * the body, so nothing is stored or merged.
     */
    int handleBulkResponse(String action, Response<BulkModelFullData> response, Bundle taskParams) {
        int statusCode = response.code();
        if (!TermiusStorage.getInstance().isSyncEnabled()) {
            return statusCode;
        }
        // One formatter is created per call and handed to the helpers. SimpleDateFormat keeps
        // mutable parse state and is not thread-safe, so it is not shared between calls.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Analytics records only failed full syncs, and that includes 400 responses that are still
        // handled below.
        if ("action_full_sync".equals(action) && statusCode != 200 && statusCode != 201) {
            AnalyticsTracker.getInstance().trackFullSyncError(statusCode);
        }
        if (statusCode == 200 || statusCode == 201) {
            handleBulkBody(action, response, mDateFormat, taskParams);
            return statusCode;
        } else if (statusCode != 400 || response.errorBody() == null) {
            return statusCode;
        } else {
            try {
                // A converted model goes into taskParams under "bad_request_error_model" for the
                // caller. A null conversion result leaves the bundle untouched.
                BulkBadRequest bulkBadRequestErrorModel = (BulkBadRequest) RetrofitHelper.getRetrofit()
                        .responseBodyConverter(BulkBadRequest.class, new Annotation[0])
                        .convert(response.errorBody());
                if (bulkBadRequestErrorModel != null) {
                    taskParams.putParcelable("bad_request_error_model", bulkBadRequestErrorModel);
                    return statusCode;
                }
                return statusCode;
            } catch (Exception e) {
                Crashlytics.logException(e);
                try {
                    handleErrorBody(response, mDateFormat);
                    return statusCode;
                } catch (IOException iOException) {
                    Crashlytics.logException(iOException);
                    return statusCode;
                } catch (ParseException e2) {
                    Crashlytics.logException(e2);
                }
            }
        }
        return statusCode;
    }
}
