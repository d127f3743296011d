package com.server.auditor.ssh.client.aws.buckets;

import android.text.TextUtils;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.y;

import com.amazonaws.regions.Regions;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;

import l.e0.c;

/**
 * Activity-scoped state for the AWS import screens, seeded from secure storage when it is created.
 */
public final class AwsImportViewModel extends ViewModel {

    private final y<String> accessKeyLiveData = new y<>();

    private final y<String> secretKeyLiveData = new y<>();

    private final y<String> regionLiveData = new y<>();

    private final y<String> bucketLiveData = new y<>();

    private boolean shouldSaveCredentials = true;

    public AwsImportViewModel() {
        TermiusStorage instance = TermiusStorage.getInstance();
        SecureStorage keyValueStorage = instance.getKeyValueStorage();
        // Missing entries default to empty byte arrays, so each live data starts out as an empty
        // string, never null.
        byte[] accessKeyBytes = keyValueStorage.get("6150B9DD15CA7CE6C1BE16FFDD83", new byte[0]);
        String accessKey = new String(accessKeyBytes, c.a);
        byte[] secretKeyBytes = keyValueStorage.get("617F64535997E3A43AE129A5C868", new byte[0]);
        String secretKey = new String(secretKeyBytes, c.a);
        byte[] bucketNameBytes = keyValueStorage.get("6177735F73335F6275636B65745F6E616D65", new byte[0]);
        String bucketName = new String(bucketNameBytes, c.a);
        byte[] regionNameBytes = keyValueStorage.get("6177735F73335F726567696F6E5F6E616D65", new byte[0]);
        String regionName = new String(regionNameBytes, c.a);
        this.accessKeyLiveData.b(accessKey);
        this.secretKeyLiveData.b(secretKey);
        this.bucketLiveData.b(bucketName);
        // An empty stored region falls back to the SDK default region.
        if (!TextUtils.isEmpty(regionName)) {
            this.regionLiveData.b(regionName);
        } else {
            this.regionLiveData.b(Regions.DEFAULT_REGION.getName());
        }
    }

    public final void setShouldSaveCredentials(boolean shouldSaveCredentials) {
        this.shouldSaveCredentials = shouldSaveCredentials;
    }

    /**
     * Stores only the two keys; the bucket and region entries are left as they were.
     */
    public final void storeCredentials(String accessKeyPlain, String secretTokenPlain) {
        TermiusStorage instance = TermiusStorage.getInstance();
        SecureStorage keyValueStorage = instance.getKeyValueStorage();
        byte[] accessKeyBytes = accessKeyPlain.getBytes(c.a);
        keyValueStorage.put("6150B9DD15CA7CE6C1BE16FFDD83", accessKeyBytes);
        byte[] secretTokenBytes = secretTokenPlain.getBytes(c.a);
        keyValueStorage.put("617F64535997E3A43AE129A5C868", secretTokenBytes);
    }

    /**
     * After this the region is empty, not the default, and saving is switched back on for the next
     * entry.
     */
    public final void forgetCredentials() {
        AwsCredentialsHelper.clearStoredCredentials();
        this.accessKeyLiveData.b("");
        this.secretKeyLiveData.b("");
        this.regionLiveData.b("");
        this.bucketLiveData.b("");
        this.shouldSaveCredentials = true;
    }

    public final y<String> getAccessKeyLiveData() {
        return this.accessKeyLiveData;
    }

    public final y<String> getRegionLiveData() {
        return this.regionLiveData;
    }

    public final y<String> getSecretKeyLiveData() {
        return this.secretKeyLiveData;
    }

    public final y<String> getBucketLiveData() {
        return this.bucketLiveData;
    }

    public final boolean getShouldSaveCredentials() {
        return this.shouldSaveCredentials;
    }

    /**
     * Writes all four entries with the same storage keys that clearStoredCredentials removes.
     */
    public final void storeAllSettings(String accessKeyPlain, String secretTokenPlain, String bucketNamePlain, String regionNamePlain) {
        TermiusStorage instance = TermiusStorage.getInstance();
        SecureStorage keyValueStorage = instance.getKeyValueStorage();
        byte[] accessKeyBytes = accessKeyPlain.getBytes(c.a);
        keyValueStorage.put("6150B9DD15CA7CE6C1BE16FFDD83", accessKeyBytes);
        byte[] secretTokenBytes = secretTokenPlain.getBytes(c.a);
        keyValueStorage.put("617F64535997E3A43AE129A5C868", secretTokenBytes);
        byte[] bucketNameBytes = bucketNamePlain.getBytes(c.a);
        keyValueStorage.put("6177735F73335F6275636B65745F6E616D65", bucketNameBytes);
        byte[] regionNameBytes = regionNamePlain.getBytes(c.a);
        keyValueStorage.put("6177735F73335F726567696F6E5F6E616D65", regionNameBytes);
    }
}
