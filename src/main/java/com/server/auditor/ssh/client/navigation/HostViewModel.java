/*
 * Keeps three independent pieces of screen state in LiveData: a selected host, a pending
 * suggestion action and a loading flag. They are reached only through plain getters and setters,
 * so callers read current values instead of observing. Because setValue is used, each setter must
 * be called on the main thread.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.suggestion.item.SuggestionItem;
import com.server.auditor.ssh.client.models.Host;

public class HostViewModel extends ViewModel {
    private MutableLiveData<Host> host = new MutableLiveData<>();
    private MutableLiveData<SuggestionItem> action = new MutableLiveData<>();
    private MutableLiveData<Boolean> loading = new MutableLiveData<>();

    public HostViewModel() {
        // loading starts false so isLoading does not return null before the first set; host and
        // action start null.
        loading.setValue(false);
    }

    public Host getHost() {
        return host.getValue();
    }

    public SuggestionItem getAction() {
        return action.getValue();
    }

    /**
     * Boxed, but never null, since the constructor and clearLoading set false and setLoading takes
     * a primitive.
     */
    public Boolean isLoading() {
        return loading.getValue();
    }

    public void setAction(SuggestionItem suggestionItem) {
        action.setValue(suggestionItem);
    }

    public void setHost(Host _host) {
        host.setValue(_host);
    }

    public void setLoading(boolean v) {
        loading.setValue(v);
    }

    public void clearHost() {
        host.setValue(null);
    }

    public void clearAction() {
        action.setValue(null);
    }

    public void clearLoading() {
        loading.setValue(false);
    }

}
