package com.valmenex.termius.libtermius.shadows;

import com.valmenex.termius.libtermius.KeyboardInteractiveRequest;
import com.valmenex.termius.libtermius.SshPrompt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the native SSH core's KeyboardInteractiveRequest (libtermius, not available here):
 * the server's prompts, and the answers that authentication waits for (none when cancelled).
 */
@Implements(value = KeyboardInteractiveRequest.class, isInAndroidSdk = false)
public class ShadowKeyboardInteractiveRequest {
    final CompletableFuture<String[]> answer = new CompletableFuture<>();
    String name;
    String instruction;
    SshPrompt[] prompts;

    @Implementation
    protected void cancel() {
        answer.complete(null);
    }

    @Implementation
    protected void resolve(String[] result) {
        answer.complete(result);
    }

    @Implementation
    protected String getInstruction() {
        return instruction;
    }

    @Implementation
    protected String getName() {
        return name;
    }

    @Implementation
    protected SshPrompt[] getPrompts() {
        return prompts;
    }
}
