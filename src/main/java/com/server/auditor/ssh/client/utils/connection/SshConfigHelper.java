/*
 * Persists a connection's SSH settings through the sync API adapters and keeps the linked proxy,
 * identity and startup snippet records in step with the edited properties. saveSshConfig saves the
 * proxy and identity first and writes their new ids back into the properties before converting
 * them, so the posted config points at them. updateSshConfig loads the stored config, copies plain
 * settings via fillSshConfig, then settles each linked record before putting the config.
 * deleteSshConfig removes the proxy, a hidden identity and any chain-host record before the config
 * itself.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapterAbstract;

public class SshConfigHelper {

	/**
	 * Returns null for null properties; otherwise returns the id that the config adapter's
	 * postItem gives back.
	 */
	public static Long saveSshConfig(SshProperties sshProperties) {
		if (sshProperties == null) return null;
		Long proxyId = ProxyHelper.saveProxy(sshProperties.getProxy());
		// The id is written back only when both the proxy and its saved id exist, so toDBModel
		// below picks up the stored proxy.
		if (sshProperties.getProxy() != null && proxyId != null) sshProperties.getProxy().setId(proxyId);
		Long identityId = IdentityHelper.saveIdentity(sshProperties.getIdentity());
		if (sshProperties.getIdentity() != null && identityId != null) sshProperties.getIdentity().setId(identityId);
		SshRemoteConfigDBModel model = sshProperties.toDBModel();
		return AdapterRegistry.getInstance().getSshConfigApiAdapter().postItem(model);
	}

	public static long updateSshConfig(long configId, SshProperties sshProperties) {
		SshRemoteConfigDBModel config = AdapterRegistry.getInstance().getSshConfigDBAdapter()
				.getItemByLocalId(configId);
		fillSshConfig(config, sshProperties);
		config.setIdOnServer(config.getIdOnServer());
		config.setShared(config.isShared());

		// Both sides hold the same identity id, so that identity is updated in place and its
		// returned id is kept.
		if (sshProperties.getIdentity() != null && config.getIdentityId() != null
				&& sshProperties.getIdentity().getId() == config.getIdentityId().longValue()) {
			config.setIdentityId(IdentityHelper
					.updateSshIdentity(config.getIdentityId(), sshProperties));
		} else if (sshProperties.getIdentity() == null) {
			// The properties carry no identity, but an existing linked identity is still passed
			// with the properties to updateSshIdentity, and its result replaces the link.
			if (config.getIdentityId() != null) {
				config.setIdentityId(IdentityHelper.updateSshIdentity(config
						.getIdentityId(), sshProperties));
			}
		} else {
			// A different identity was chosen. The old one is deleted only if it is hidden, so
			// visible identities are left in place, and then the new identity is saved and linked.
			Long identityId = config.getIdentityId();
			if (identityId != null) {
				IdentityDBModel identityDBModel = AdapterRegistry.getInstance().getIdentityDBAdapter()
						.getItemByLocalId(identityId);
				if (identityDBModel != null && !identityDBModel.isVisible()) {
					IdentityHelper.deleteIdentity(identityId);
				}
			}
			config.setIdentityId(IdentityHelper.saveIdentity(sshProperties
					.getIdentity()));
		}

		if (sshProperties.getProxy() != null) {
			if (config.getProxyId() != null) {
				Long proxyId;
				// A different proxy replaces the old one. The old proxy is deleted and the new
				// proxy's identity id is cleared before saving.
				if (config.getProxyId().longValue() != sshProperties.getProxy().getId()) {
					ProxyHelper.deleteProxy(config.getProxyId());
					Identity proxyIdentity = sshProperties.getProxy().getIdentity();
					if (proxyIdentity != null) {
						proxyIdentity.setId(null);
					}
					proxyId = ProxyHelper.saveProxy(sshProperties.getProxy());
				} else {
					// The same proxy id keeps the existing link.
					proxyId = sshProperties.getProxy().getId();
				}
				config.setProxyId(proxyId);
			} else {
				config.setProxyId(ProxyHelper.saveProxy(sshProperties
						.getProxy()));
			}
		} else {
			// With no proxy in the properties, any old proxy is deleted and the link is cleared.
			if (config.getProxyId() != null) {
				ProxyHelper.deleteProxy(config.getProxyId());
			}
			config.setProxyId(null);
		}

			/* Manage startup snippet */
		if (sshProperties.getStartupSnippet() != null &&
				config.getStartupSnippetId() != null &&
				sshProperties.getStartupSnippet().getId() != config.getStartupSnippetId().longValue()) {
			// The snippet ids differ, so the link takes the new one. A null snippet clears the
			// link, a first snippet on a config without one is set, and an equal id leaves the
			// link unchanged.
			config.setStartupSnippetId(sshProperties.getStartupSnippet().getId());
		} else if (sshProperties.getStartupSnippet() == null) {
			config.setStartupSnippetId(null);
		} else if (config.getStartupSnippetId() == null) {
			config.setStartupSnippetId(sshProperties.getStartupSnippet().getId());
		}

		// Put only after all links are settled, so the synced config carries the final identity,
		// proxy and snippet ids.
		AdapterRegistry.getInstance().getSshConfigApiAdapter()
				.putItem(config);

		return config.getIdInDatabase();
	}

	public static void deleteSshConfig(long sshSettingId) {
		// Obtain config before deletion
		SshRemoteConfigDBModel config = AdapterRegistry.getInstance().getSshConfigDBAdapter()
				.getItemByLocalId(sshSettingId);

		// The proxy is always deleted together with the config.
		if (config.getProxyId() != null) {
			ProxyDBModel proxy = AdapterRegistry.getInstance().getProxyDBAdapter().
					getItemByLocalId(config.getProxyId());
			AdapterRegistry.getInstance().getProxyApiAdapter().deleteItem(proxy);
		}

		// Only a hidden identity is deleted; a visible one stays.
		if (config.getIdentityId() != null) {
			IdentityDBModel identityDBModel = AdapterRegistry.getInstance().getIdentityDBAdapter()
					.getItemByLocalId(config.getIdentityId());
			if (identityDBModel != null && !identityDBModel.isVisible()) {
				AdapterRegistry.getInstance().getIdentityApiAdapter().deleteItem(identityDBModel);
			}
		}

		ChainHostsDBModel chainHosts;
		ApiAdapterAbstract chainHostsApiAdapter = AdapterRegistry.getInstance()
				.getChainHostApiAdapter();

		// Any chain-host record tied to this config's local id is removed before the config.
		chainHosts = AdapterRegistry.getInstance().getChainHostsDBAdapter().
				getChainHostByConfigId(config.getIdInDatabase());
		if (chainHosts != null) chainHostsApiAdapter.deleteItem(chainHosts);
		AdapterRegistry.getInstance().getSshConfigApiAdapter().deleteItem(config);
	}

	/**
	 * Copies only scalar display and connection settings, since identity, proxy and snippet links
	 * are handled in updateSshConfig. Returns the same instance it was given.
	 */
	private static SshRemoteConfigDBModel fillSshConfig(SshRemoteConfigDBModel config, SshProperties sshProperties) {
		config.setCharset(sshProperties.getCharset());
		config.setColorScheme(sshProperties.getColorScheme());
		config.setFontSize(sshProperties.getFontSize());
		config.setIsCursorBlink(sshProperties.isCursorBlink());
		config.setIsPortForwarding(sshProperties.isIsPortForwarding());
		config.setPort(sshProperties.getPort());
		config.setKeepAlivePackages(sshProperties.getKeepAlivePackages());
		config.setStrictCheckHostKey(sshProperties.isStrictCheckHostKey());
		config.setTimeout(sshProperties.getTimeout());
		config.setUseSshKey(sshProperties.isUseSshKey());
		config.setUseMosh(sshProperties.isUseMosh());
		config.setUseAgentForwarding(sshProperties.isUseAgentForwarding());
		config.setEnvironmentVariables(sshProperties.getEnvironmentVariables());
		config.setMoshServerCommand(sshProperties.getMoshServerCommand());
		return config;
	}
}
