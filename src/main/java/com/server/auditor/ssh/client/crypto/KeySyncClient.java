/*
 * Fetches and posts the user's encryption keys, key sets, team member public keys, team info and
 * account data through a Retrofit interface authenticated with apiKey. Each method asks
 * RetrofitHelper for an interface and runs its request synchronously on the calling thread. The
 * key endpoints wrap the response in an HttpResult that carries the status code. The team and
 * profile endpoints return the body directly and throw on codes that are not successful. apiKey
 * must be set before any request.
 */
package com.server.auditor.ssh.client.crypto;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.user.BulkAccountResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.TeamInfo;
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedEncryptionKey;
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySet;
import com.server.auditor.ssh.client.synchronization.retrofit.NewEncryptedEncryptionKey;
import com.server.auditor.ssh.client.synchronization.retrofit.PagingMeta;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;
import com.server.auditor.ssh.client.synchronization.retrofit.TeamMemberPublicKeyCollection;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class KeySyncClient {
    /**
     * Stays null until it is set, and every request reads it through createRestInterface.
     */
    public ApiKey apiKey;

    private final SyncRestInterface createRestInterface() {
        ApiKey key = this.apiKey;
        if (key != null) {
            return RetrofitHelper.getAuthSyncRestInterface(key);
        }
        // This call throws UninitializedPropertyAccessException, so throw null is never reached.
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("apiKey");
        throw null;
    }

    private final <T> HttpResult<T> toResult(Call<T> call) throws IOException {
        Response<T> execute = call.execute();
        int code = execute.code();
        // A 2xx response becomes a ValueHolder with the body, which may be null, and any other
        // code becomes an HttpErrorResult with a null body. For example, a 404 gives an
        // HttpErrorResult whose getCode is 404. Network failures surface as IOException from
        // execute.
        return (HttpResult) (execute.isSuccessful() ? new ValueHolder(code, execute.body()) : new HttpErrorResult(code, null, 2, null));
    }

    public final void setApiKey(ApiKey apiKey) {
        this.apiKey = apiKey;
    }

    public HttpResult<EncryptedEncryptionKey> getEncryptedEncryptionKey() throws IOException {
        Call<EncryptedEncryptionKey> requestMyEncryptedEncryptionKey = createRestInterface().requestMyEncryptedEncryptionKey();
        return toResult(requestMyEncryptedEncryptionKey);
    }

    public TeamMemberPublicKeyCollection getTeamMemberPublicKeys() {
        try {
            Response execute = createRestInterface().requestTeamMemberPublicKeyCollection().execute();
            if (execute.isSuccessful()) {
                TeamMemberPublicKeyCollection teamMemberPublicKeyCollection = (TeamMemberPublicKeyCollection) execute.body();
                if (teamMemberPublicKeyCollection != null) {
                    return teamMemberPublicKeyCollection;
                }
                // A successful response with no body becomes an empty list with a fresh PagingMeta
                // instead of null.
                return new TeamMemberPublicKeyCollection(kotlin.collections.CollectionsKt.emptyList(), new PagingMeta());
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Request team members response code is ");
            sb.append(execute.code());
            throw new IllegalStateException(sb.toString());
        } catch (Throwable throwable) {
            // Rethrows the same throwable, so an IOException from execute escapes even though this
            // method declares none.
            throw rethrow(throwable);
        }
    }

    public TeamInfo getTeamInfo() throws IOException {
        Response execute = createRestInterface().getTeamInfo().execute();
        if (execute.isSuccessful()) {
            TeamInfo teamInfo = (TeamInfo) execute.body();
            if (teamInfo != null) {
                return teamInfo;
            }
            return new TeamInfo();
        } else if (execute.code() != 401) {
            StringBuilder sb = new StringBuilder();
            sb.append("The team info endpoint returned with the code ");
            sb.append(execute.code());
            throw new IllegalStateException(sb.toString());
        } else {
            throw new EncryptionException("The team info endpoint returned unauthorized error response.");
        }
    }

    public BulkAccountResponse getBulkAccount() throws IOException {
        Response execute = createRestInterface().getBulkAccount().execute();
        if (execute.isSuccessful()) {
            BulkAccountResponse bulkAccountResponse = (BulkAccountResponse) execute.body();
            if (bulkAccountResponse != null) {
                return bulkAccountResponse;
            }
            // A missing body yields a response whose five fields are all null.
            return new BulkAccountResponse(null, null, null, null, null);
        } else if (execute.code() != 401) {
            StringBuilder sb = new StringBuilder();
            sb.append("The user profile endpoint returned with the code ");
            sb.append(execute.code());
            throw new IllegalStateException(sb.toString());
        } else {
            throw new EncryptionException("The user profile endpoint returned unauthorized error response.");
        }
    }

    public HttpResult<EncryptedPersonalKeySet> postEncryptedKeySet(EncryptedPersonalKeySet encryptedPersonalKeySet) throws IOException {
        Call<EncryptedPersonalKeySet> postMyEncryptedKeySet = createRestInterface().postMyEncryptedKeySet(encryptedPersonalKeySet);
        return toResult(postMyEncryptedKeySet);
    }

    public HttpResult<EncryptedPersonalKeySet> getEncryptedKeySet() throws IOException {
        Call<EncryptedPersonalKeySet> requestMyEncryptedKeySet = createRestInterface().requestMyEncryptedKeySet();
        return toResult(requestMyEncryptedKeySet);
    }

    public HttpResult<EncryptedEncryptionKey> postNewEncryptedEncryptionKey(NewEncryptedEncryptionKey newEncryptedEncryptionKey) throws IOException {
        Call<EncryptedEncryptionKey> postNewEncryptedEncryptionKey = createRestInterface().postNewEncryptedEncryptionKey(newEncryptedEncryptionKey);
        return toResult(postNewEncryptedEncryptionKey);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Declaring a RuntimeException return lets callers write throw rethrow(t) so the compiler
        // sees the branch end; the method never returns normally.
        throw (T) thrown;
    }
}
