/*
 * Holds the AWS import state for one activity: access key, secret key, region and bucket name as
 * live data, plus a save-credentials flag kept in memory. Values are loaded from secure storage
 * once at construction. They are written back only by storeCredentials or storeAllSettings, and
 * forgetCredentials erases both storage and live data. Fragments read and write the live data
 * directly, so every screen on the same activity sees one set of values.
 */
package com.server.auditor.ssh.client.aws.buckets;

import android.text.TextUtils;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.regions.Regions;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;

import kotlin.text.Charsets;

public final class AwsImportViewModel extends ViewModel {

    private final MutableLiveData<String> accessKeyLiveData = new MutableLiveData<>();

    private final MutableLiveData<String> secretKeyLiveData = new MutableLiveData<>();

    private final MutableLiveData<String> regionLiveData = new MutableLiveData<>();

    private final MutableLiveData<String> bucketLiveData = new MutableLiveData<>();

    /**
     * Defaults to true and is not persisted. forgetCredentials resets it to true.
     */
    private boolean shouldSaveCredentials = true;

    /**
     * Each stored value is read with an empty array as default and decoded as UTF-8, so a missing
     * entry becomes an empty string, never null. Only the region has a fallback: an empty stored
     * region is replaced by the SDK's DEFAULT_REGION name. setValue requires the main thread, so
     * this view model must be created there.
     */
    public AwsImportViewModel() {
        TermiusStorage instance = TermiusStorage.getInstance();
        SecureStorage keyValueStorage = instance.getSecureStorage();
        byte[] accessKeyBytes = keyValueStorage.get("613537C447A8182B3109229DB0C8", new byte[0]);
        String accessKey = new String(accessKeyBytes, Charsets.UTF_8);
        byte[] secretKeyBytes = keyValueStorage.get("61CEEB4A59130A82D768BC147474", new byte[0]);
        String secretKey = new String(secretKeyBytes, Charsets.UTF_8);
        byte[] bucketNameBytes = keyValueStorage.get("6177735F73335F6275636B65745F6E616D65", new byte[0]);
        String bucketName = new String(bucketNameBytes, Charsets.UTF_8);
        byte[] regionNameBytes = keyValueStorage.get("6177735F73335F726567696F6E5F6E616D65", new byte[0]);
        String regionName = new String(regionNameBytes, Charsets.UTF_8);
        this.accessKeyLiveData.setValue(accessKey);
        this.secretKeyLiveData.setValue(secretKey);
        this.bucketLiveData.setValue(bucketName);
        if (!TextUtils.isEmpty(regionName)) {
            this.regionLiveData.setValue(regionName);
        } else {
            this.regionLiveData.setValue(Regions.DEFAULT_REGION.getName());
        }
    }

    public final void setShouldSaveCredentials(boolean shouldSaveCredentials) {
        this.shouldSaveCredentials = shouldSaveCredentials;
    }

    /**
     * Persists only the two keys as UTF-8 bytes; the stored region and bucket keep their old
     * values. Both arguments must be non-null.
     */
    public final void storeCredentials(String accessKeyPlain, String secretTokenPlain) {
        TermiusStorage instance = TermiusStorage.getInstance();
        SecureStorage keyValueStorage = instance.getSecureStorage();
        byte[] accessKeyBytes = accessKeyPlain.getBytes(Charsets.UTF_8);
        keyValueStorage.put("613537C447A8182B3109229DB0C8", accessKeyBytes);
        byte[] secretTokenBytes = secretTokenPlain.getBytes(Charsets.UTF_8);
        keyValueStorage.put("61CEEB4A59130A82D768BC147474", secretTokenBytes);
    }

    /**
     * Storage is cleared first, then every live datum is set to empty, which observers see at
     * once. The region becomes empty rather than the default, so the import form shows its
     * choose-region text.
     */
    public final void forgetCredentials() {
        AwsCredentialsHelper.clearStoredCredentials();
        this.accessKeyLiveData.setValue("");
        this.secretKeyLiveData.setValue("");
        this.regionLiveData.setValue("");
        this.bucketLiveData.setValue("");
        this.shouldSaveCredentials = true;
    }

    public final MutableLiveData<String> getAccessKeyLiveData() {
        return this.accessKeyLiveData;
    }

    public final MutableLiveData<String> getRegionLiveData() {
        return this.regionLiveData;
    }

    public final MutableLiveData<String> getSecretKeyLiveData() {
        return this.secretKeyLiveData;
    }

    public final MutableLiveData<String> getBucketLiveData() {
        return this.bucketLiveData;
    }

    public final boolean getShouldSaveCredentials() {
        return this.shouldSaveCredentials;
    }

    /**
     * Writes all four values, each of which must be non-null. These are the entries the
     * constructor reads, so a view model created later starts from them.
     */
    public final void storeAllSettings(String accessKeyPlain, String secretTokenPlain, String bucketNamePlain, String regionNamePlain) {
        TermiusStorage instance = TermiusStorage.getInstance();
        SecureStorage keyValueStorage = instance.getSecureStorage();
        byte[] accessKeyBytes = accessKeyPlain.getBytes(Charsets.UTF_8);
        keyValueStorage.put("613537C447A8182B3109229DB0C8", accessKeyBytes);
        byte[] secretTokenBytes = secretTokenPlain.getBytes(Charsets.UTF_8);
        keyValueStorage.put("61CEEB4A59130A82D768BC147474", secretTokenBytes);
        byte[] bucketNameBytes = bucketNamePlain.getBytes(Charsets.UTF_8);
        keyValueStorage.put("6177735F73335F6275636B65745F6E616D65", bucketNameBytes);
        byte[] regionNameBytes = regionNamePlain.getBytes(Charsets.UTF_8);
        keyValueStorage.put("6177735F73335F726567696F6E5F6E616D65", regionNameBytes);
    }
}
