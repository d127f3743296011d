/*
 * Turns local database models into the ChangePasswordModel request types, with one static
 * converter per entity type behind the common ConverterToApi interface. Seven converters return
 * null for items whose server id is zero or below, so callers get no model for such items. The
 * known host, proxy and SSH key converters have no such check and convert every item. Converters
 * either hand the whole database model to the request model or copy selected fields alongside the
 * server id.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagChangePasswordModel;

public class ChangePasswordConverters {

    /**
     * Maps one database model type T to its API model type Ta; an implementation may return null
     * instead of a model.
     */
    public interface ConverterToApi<T, Ta> {
        Ta toApiModel(T dbModel);
    }

    public static class KnownHostConverter implements ConverterToApi<KnownHostsDBModel, KnownHostChangePasswordModel> {
        @Override
        public KnownHostChangePasswordModel toApiModel(KnownHostsDBModel dbModel) {
            // Unlike most converters here there is no server id check, so every known host is
            // converted, with its Long server id narrowed to int.
            return new KnownHostChangePasswordModel(dbModel, dbModel.getIdOnServer().intValue());
        }
    }

    public static class TagConverter implements ConverterToApi<TagDBModel, TagChangePasswordModel> {
        @Override
        public TagChangePasswordModel toApiModel(TagDBModel dbModel) {
            // The Long server id is unboxed for the comparison, so an id of 0 or -1 gives null and
            // an id of 5 goes on to build a model.
            if (dbModel.getIdOnServer() <= 0) {
                return null;
            }

            // The tag request model takes the whole database model plus the server id narrowed to
            // int.
            return new TagChangePasswordModel(dbModel, dbModel.getIdOnServer().intValue());
        }
    }

    public static class GroupConverter implements ConverterToApi<GroupDBModel, GroupChangePasswordModel> {

        @Override
        public GroupChangePasswordModel toApiModel(GroupDBModel dbModel) {
            if (dbModel.getIdOnServer() <= 0) {
                return null;
            }

            // Groups copy title, shared flag, server id and SSH config id one by one instead of
            // passing the database model.
            return new GroupChangePasswordModel(
                    dbModel.getTitle(),
                    dbModel.isShared(),
                    dbModel.getIdOnServer(),
                    dbModel.getSshConfigId());
        }
    }

    public static class RuleConverter implements ConverterToApi<RuleDBModel, RuleChangePasswordModel> {

        @Override
        public RuleChangePasswordModel toApiModel(RuleDBModel dbModel) {
            if (dbModel.getIdOnServer() <= 0) {
                return null;
            }

            // The rule request model takes the whole database model with the server id kept as a
            // Long.
            return new RuleChangePasswordModel(dbModel, dbModel.getIdOnServer());
        }
    }

    public static class ProxyConverter implements  ConverterToApi<ProxyDBModel, ProxyChangePasswordModel> {

        @Override
        public ProxyChangePasswordModel toApiModel(ProxyDBModel dbModel) {
            // No server id check here, so a proxy with server id -1 is converted too.
            return new ProxyChangePasswordModel(dbModel, dbModel.getIdOnServer());
        }
    }

    public static class PortKnockingConverter implements  ConverterToApi<PortKnockingDBModel, PortKnockingChangePasswordModel> {

        @Override
        public PortKnockingChangePasswordModel toApiModel(PortKnockingDBModel dbModel) {
            if (dbModel.getIdOnServer() <= 0) {
                return null;
            }

            // Only title, expression and server id are sent for port knocking entries.
            return new PortKnockingChangePasswordModel(
                    dbModel.getTitle(),
                    dbModel.getExpression(),
                    dbModel.getIdOnServer());
        }
    }

    public static class SnippetConverter implements ConverterToApi<SnippetDBModel, SnippetChangePasswordModel> {

        @Override
        public SnippetChangePasswordModel toApiModel(SnippetDBModel dbModel) {
            if (dbModel.getIdOnServer() <= 0) {
                return null;
            }

            // Snippets send title, expression, the close-after-run default, server id and shared
            // flag.
            return new SnippetChangePasswordModel(
                    dbModel.getTitle(),
                    dbModel.getExpression(),
                    dbModel.getCloseAfterRunDefault(),
                    dbModel.getIdOnServer(),
                    dbModel.isShared());
        }
    }

    public static class IdentityConverter implements ConverterToApi<IdentityDBModel, IdentityChangePasswordModel> {

        @Override
        public IdentityChangePasswordModel toApiModel(IdentityDBModel dbModel) {
            if (dbModel.getIdOnServer() <= 0) {
                return null;
            }

            // Identities copy username, title and password together with the server id and shared
            // flag.
            return new IdentityChangePasswordModel(
                    dbModel.getUsername(),
                    dbModel.getTitle(),
                    dbModel.getPassword(),
                    dbModel.getIdOnServer(),
                    dbModel.isShared());
        }
    }

    public static class HostConverter implements ConverterToApi<HostDBModel, HostChangePasswordModel> {

        @Override
        public HostChangePasswordModel toApiModel(HostDBModel dbModel) {
            if (dbModel.getIdOnServer() <= 0) {
                return null;
            }

            // The OS model type is sent as its toString() text, while address, icon, interaction
            // date, backspace type and SSH config id are copied as they are.
            return new HostChangePasswordModel(
                    dbModel.getAddress(),
                    dbModel.getTitle(),
                    dbModel.getOsModelType().toString(),
                    dbModel.getIcon(),
                    dbModel.getIdOnServer(),
                    dbModel.getInteractionDate(),
                    dbModel.getBackspaceType(),
                    dbModel.getSshConfigId(),
                    dbModel.isShared());
        }
    }

    public static class SshKeyConverter implements ConverterToApi<SshKeyDBModel, SshKeyChangePasswordModel> {

        @Override
        public SshKeyChangePasswordModel toApiModel(SshKeyDBModel dbModel) {
            // Like proxies, SSH keys are converted with no server id check.
            return new SshKeyChangePasswordModel(dbModel, dbModel.getIdOnServer());
        }
    }
}
