/*
 * Stores, updates and removes local shell configs through the local config DB adapter, mapping
 * LocalProperties onto LocalConfigDBModel fields.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;
import com.server.auditor.ssh.client.models.properties.LocalProperties;

public class LocalConfigHelper {
    /**
     * Returns null for null properties, otherwise the id that add gives the new row.
     */
    public static Long saveLocalConfig(LocalProperties localProperties) {
        if (localProperties == null) {
            return null;
        }
        LocalConfigDBModel localDBModel = localProperties.toDBModel();

        return AdapterRegistry.getInstance().getLocalConfigDBAdapter().add(localDBModel);
    }

    /**
     * Loads the stored row, overwrites its display and shell fields, settles the startup snippet
     * link, writes the row back under the same local id and returns the model's id.
     */
    public static long updateLocalConfig(long idInDB, LocalProperties localProperties) {
        LocalConfigDBModel model = AdapterRegistry
                .getInstance()
                .getLocalConfigDBAdapter()
                .getItemByLocalId(idInDB);
        applyLocalProperties(model, localProperties);
        // A null new snippet clears the link, and a stored null takes the new snippet's id. When
        // both exist the id is replaced only if it differs, so equal ids leave it unchanged.
        if (localProperties.getStartupSnippet() != null && model.getStartupSnippetId() != null &&
                localProperties.getStartupSnippet().getId() != model.getStartupSnippetId()) {
            model.setStartupSnippetId(localProperties.getStartupSnippet().getId());
        } else if (localProperties.getStartupSnippet() == null) {
            model.setStartupSnippetId(null);
        } else if (model.getStartupSnippetId() == null){
            model.setStartupSnippetId(localProperties.getStartupSnippet().getId());
        }

        AdapterRegistry.getInstance()
                .getLocalConfigDBAdapter()
                .editByLocalId(idInDB, model.toContentValues());
        return model.getId();
    }

    public static void deleteLocalConfig (long idInDB) {
        AdapterRegistry.getInstance()
                .getLocalConfigDBAdapter()
                .removeItemByLocalId(idInDB);
    }


    /**
     * Copies charset, color scheme, font size, shell path and arguments, leaving the startup
     * snippet to the caller; returns the same model it changed.
     */
    private static LocalConfigDBModel applyLocalProperties
            (LocalConfigDBModel model, LocalProperties localConfig) {
        model.setCharset(localConfig.getCharset());
        model.setColorScheme(localConfig.getColorScheme());
        model.setFontSize(localConfig.getFontSize());
        model.setLocalShellPath(localConfig.getLocalPath());
        model.setLocalShellArgc(localConfig.getLocalArgv());
        return model;
    }

}
