/*
 * Retrofit call that GETs "range/" plus the given path segment with a fixed User-Agent, returning
 * the body as a String.
 */
package com.server.auditor.ssh.client.synchronization;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public interface HaveIBeenPwnedRestInterface {

    @Headers({"User-Agent: Shellmate"})
    @GET("range/{f5ch}")
    Call<String> requestHashes(@Path("f5ch") String pathParam);
}
