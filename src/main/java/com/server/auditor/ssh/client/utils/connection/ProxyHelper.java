/*
 * Saves and deletes proxies through the proxy API adapter, creating or removing the identity a
 * proxy may carry along the way.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.models.proxy.Proxy;

public class ProxyHelper {
    /**
     * Returns null for a null proxy and the existing id when it is already positive, writing
     * nothing. Otherwise it stores the type name, host and port, links an identity by its id or
     * saves it first, and returns the new local id.
     */
    public static Long saveProxy(Proxy proxy) {
        if (proxy != null) {
            if (proxy.getId() > 0) {
                return proxy.getId();
            }
            ProxyDBModel model = new ProxyDBModel(
                    proxy.getType().name(), proxy.getHost(),
                    proxy.getPort()
            );
            if (proxy.getIdentity() != null) {
                Long identityId = proxy.getIdentity().getId() > 0 ?
                        Long.valueOf(proxy.getIdentity().getId()) :
                        IdentityHelper.saveIdentity(proxy.getIdentity());
                model.setIdentityId(identityId);
            }
            return AdapterRegistry.getInstance().getProxyApiAdapter().postItem(model);
        }
        return null;
    }

    public static void deleteProxy(long idInDatabase) {
        ProxyDBModel proxy = AdapterRegistry.getInstance()
                .getProxyDBAdapter().getItemByLocalId(idInDatabase);
        if (proxy != null) {
            // Only an invisible identity is deleted with the proxy; deleteIdentity also clears the
            // identity id on this proxy before the proxy itself is deleted.
            if (proxy.getIdentityId() != null && proxy.getIdentityId() > 0) {
                IdentityDBModel identity = AdapterRegistry.getInstance()
                        .getIdentityDBAdapter().getItemByLocalId(proxy.getIdentityId());
                if (identity != null && !identity.isVisible()) {
                    IdentityHelper.deleteIdentity(proxy.getIdentityId());
                }
            }
            AdapterRegistry.getInstance()
                    .getProxyApiAdapter().deleteItem(proxy);
        }
    }
}
