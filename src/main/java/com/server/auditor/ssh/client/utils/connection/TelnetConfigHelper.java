/*
 * Persists a connection's telnet settings through the sync API adapters and keeps its linked
 * identity in step. saveTelnetConfig saves the identity first and writes its id into the
 * properties before posting the config. updateTelnetConfig copies plain settings, settles the
 * identity link in one of three ways, then puts the config. deleteTelnetConfig removes a hidden
 * identity before the config.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

public class TelnetConfigHelper {

	/**
	 * Returns null for null properties; otherwise returns the id that postItem gives back.
	 */
	public static Long saveTelnetConfig(TelnetProperties properties) {
		if (properties == null) return null;
		Long identityId = IdentityHelper.saveIdentity(properties.getIdentity());
		if (properties.getIdentity() != null && identityId != null) {
			properties.getIdentity().setId(identityId);
		}
		TelnetRemoteConfigDBModel model = properties.toDBModel();
		return AdapterRegistry.getInstance().getTelnetConfigApiAdapter().postItem(model);
	}

	public static long updateTelnetConfig(long configId, TelnetProperties properties) {
		TelnetRemoteConfigDBModel config = AdapterRegistry.getInstance().getTelnetConfigDBAdapter()
				.getItemByLocalId(configId);
		fillTelnetConfig(config, properties);
		config.setIdOnServer(config.getIdOnServer());
		config.setShared(config.isShared());

		// Matching identity ids update the stored identity in place.
		if (properties.getIdentity() != null && config.getIdentityId() != null
				&& properties.getIdentity().getId() == config.getIdentityId().longValue()) {
			config.setIdentityId(IdentityHelper.updateTelnetIdentity(config.getIdentityId(), properties));
		} else if (properties.getIdentity() == null) {
			// With no identity in the properties, an existing link is still routed through
			// updateTelnetIdentity, and its result replaces the link.
			if (config.getIdentityId() != null) {
				config.setIdentityId(IdentityHelper.updateTelnetIdentity(config.getIdentityId(), properties));
			}
		} else {
			// A different identity was chosen. The old one is deleted only when hidden, then the
			// new one is saved and linked.
			Long identityId = config.getIdentityId();
			if (identityId != null) {
				IdentityDBModel identityDBModel = AdapterRegistry.getInstance().getIdentityDBAdapter()
						.getItemByLocalId(identityId);
				if (identityDBModel != null && !identityDBModel.isVisible()) {
					IdentityHelper.deleteIdentity(identityId);
				}
			}
			config.setIdentityId(IdentityHelper.saveIdentity(properties.getIdentity()));
		}

		// Put last, so the synced config holds the final identity id; the config's local id is
		// returned.
		AdapterRegistry.getInstance().getTelnetConfigApiAdapter().putItem(config);

		return config.getIdInDatabase();
	}

	public static void deleteTelnetConfig(long telnetSettingId) {
		// Obtain config before deletion
		TelnetRemoteConfigDBModel config = AdapterRegistry.getInstance().getTelnetConfigDBAdapter()
				.getItemByLocalId(telnetSettingId);

		// Only a hidden identity is deleted with the config; visible ones remain.
		if (config.getIdentityId() != null) {
			IdentityDBModel identityDBModel = AdapterRegistry.getInstance().getIdentityDBAdapter()
					.getItemByLocalId(config.getIdentityId());
			if (!identityDBModel.isVisible()) {
				AdapterRegistry.getInstance().getIdentityApiAdapter()
						.deleteItem(identityDBModel);
			}
		}

		AdapterRegistry.getInstance().getTelnetConfigApiAdapter().deleteItem(config);
	}

	/**
	 * Copies charset, color scheme, font size, cursor blink and port only; the identity link is
	 * set in updateTelnetConfig. Returns the same instance it was given.
	 */
	private static TelnetRemoteConfigDBModel fillTelnetConfig(TelnetRemoteConfigDBModel config, TelnetProperties properties) {
		config.setCharset(properties.getCharset());
		config.setColorScheme(properties.getColorScheme());
		config.setFontSize(properties.getFontSize());
		config.setIsCursorBlink(properties.isCursorBlink());
		config.setPort(properties.getPort());
		return config;
	}
}
