package com.server.auditor.ssh.client.aws.buckets;

import static org.junit.Assert.assertEquals;

import com.amazonaws.regions.Regions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AWS keys remembered by one import screen fill the next one, until they are forgotten. */
@RunWith(RobolectricTestRunner.class)
public class AwsImportViewModelTest {

    @Test
    public void rememberedCredentialsComeBackUntilForgotten() {
        new AwsImportViewModel().storeAllSettings("AKIDEXAMPLE", "secret", "photos", "eu-west-1");

        AwsImportViewModel next = new AwsImportViewModel();
        assertEquals("AKIDEXAMPLE", next.getAccessKeyLiveData().getValue());
        assertEquals("secret", next.getSecretKeyLiveData().getValue());
        assertEquals("photos", next.getBucketLiveData().getValue());
        assertEquals("eu-west-1", next.getRegionLiveData().getValue());

        next.forgetCredentials();
        AwsImportViewModel afterForget = new AwsImportViewModel();
        assertEquals("", afterForget.getAccessKeyLiveData().getValue());
        assertEquals("", afterForget.getBucketLiveData().getValue());
        // With no stored region the SDK's default region is offered.
        assertEquals(Regions.DEFAULT_REGION.getName(), afterForget.getRegionLiveData().getValue());
    }
}
