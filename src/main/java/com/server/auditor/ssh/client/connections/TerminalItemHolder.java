/*
 * Binds one entry of the connections list: header and footer text, an OS icon, an optional live
 * terminal preview shown when the holder was built for tablets, and, in snippet mode, the result
 * of a snippet run. bindContent runs these steps in a fixed order: title, icon, subtitle, preview
 * state, then snippet status. Later steps overwrite the footer text, background and close-button
 * visibility set by earlier ones. Session state is looked up each time from the session manager
 * singleton by the connection id cast to int, and the holder keeps none of its own.
 */
package com.server.auditor.ssh.client.connections;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.view.TerminalPreviewView;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.holders.ItemViewHolder;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.icons.os.OsModelType;
import com.server.auditor.ssh.client.session.store.IndexHolder;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.utils.ConnectionUtils;
import com.server.auditor.ssh.client.utils.connection.ConnectionInfoFormatter;

import app.settings.AttributeFactory;
import app.settings.TextAttributes;
import app.terminal.session.base.BaseSession;
import app.terminal.session.TerminalSession;

import java.net.URI;

class TerminalItemHolder extends ItemViewHolder<ConnectionsAdapter.ConnectionItem> {

    TerminalPreviewView previewView;

    /**
     * Set from the tablet flag; when false, the preview container is hidden and no preview is
     * attached.
     */
    boolean showPreview;
    View closeButton;
    /**
     * Whether the close button may be shown at all; even when true, it stays hidden while the
     * connection has no session.
     */
    boolean closable;
    /**
     * In snippet mode the footer shows the run status instead of the connection info string.
     */
    boolean showSnippetStatus;
    View progressView3;
    View exitStatusView;
    View backgroundHolder;
    TextView emptyPreviewText;
    LinearLayout bottomPart;
    View topPartOfPreview;

    TerminalItemHolder(View itemview, final ConnectionsAdapter.AdapterListener listener, boolean isTablet, boolean closable, boolean showSnippetStatus) {
        super(itemview, listener);
        showPreview = isTablet;
        this.showSnippetStatus = showSnippetStatus;
        this.closable = closable;
        closeButton = itemview.findViewById(R.id.button_close);
        previewView = (TerminalPreviewView) itemview.findViewById(R.id.preview_image);
        progressView3 = itemview.findViewById(R.id.progress);
        exitStatusView = itemview.findViewById(R.id.exit_status);
        backgroundHolder = itemview.findViewById(R.id.terminal_item_background_holder);
        emptyPreviewText = (TextView) itemview.findViewById(R.id.empty_preview);
        bottomPart = (LinearLayout) itemview.findViewById(R.id.bottom_part_of_item);
        topPartOfPreview = itemview.findViewById(R.id.top_part_of_preview);
        // Position -1 means the holder has no adapter position any more, so the tap is ignored; a
        // null listener is ignored too.
        closeButton.setOnClickListener(v -> {
            int position = getAdapterPosition();
            if (listener != null && position != -1) {
                listener.onDisconnectItem(position);
            }
        });

        // The button is only hidden here. Later binds show it again only inside closable checks,
        // so it never reappears for a non-closable holder.
        if (!closable) {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses one of three states: a stored result, a live session that has no result yet, or
     * neither.
     */
    private void updateSnippetStatus(Connection connection) {
        Context context = itemView.getContext();
        try {
            TerminalSession session = SessionManager.getInstance().getTerminalSession((int) connection.getId());
            IndexHolder indexHolder = SessionManager.getInstance().getSnippetExecutionResult((int) connection.getId());
            // An index of -1 counts as no result yet and falls through to the session check. For
            // example, index 0 gives the success circle and the exit-code text formatted with 0,
            // while index 127 gives the error circle and the same text formatted with 127.
            if (indexHolder != null && indexHolder.getIndex() != -1) {
                if (indexHolder.getIndex() == 0) {
                    exitStatusView.setBackgroundResource(R.drawable.snippet_success_exit_code_circle);
                    // With no footer view, only the circle changes and the placeholder text is
                    // left as it was.
                    if (getFooterText() != null) {
                        String exitCode = context.getString(R.string.snippet_status_exit_code, indexHolder.getIndex());
                        getFooterText().setText(exitCode);
                        emptyPreviewText.setVisibility(View.VISIBLE);
                        emptyPreviewText.setText(exitCode);
                    }
                } else if (indexHolder.getIndex() == Integer.MIN_VALUE) {
                    // this result value is shown as a refused connection
                    exitStatusView.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                    if (getFooterText() != null) {
                        getFooterText().setText(R.string.snippet_status_connection_refused);
                        emptyPreviewText.setVisibility(View.VISIBLE);
                        emptyPreviewText.setText(R.string.snippet_status_connection_refused);
                    }
                } else {
                    exitStatusView.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                    if (getFooterText() != null) {
                        String exitCode = context.getString(R.string.snippet_status_exit_code, indexHolder.getIndex());
                        getFooterText().setText(exitCode);
                        emptyPreviewText.setVisibility(View.VISIBLE);
                        emptyPreviewText.setText(exitCode);
                    }
                }
                // After any stored result, the spinner is hidden and the status circle is shown,
                // whether or not a footer exists.
                progressView3.setVisibility(View.GONE);
                exitStatusView.setVisibility(View.VISIBLE);
            } else if (session != null) {
                if (getFooterText() != null) {
                    progressView3.setVisibility(View.VISIBLE);
                    exitStatusView.setVisibility(View.GONE);
                    if (session.isConnected()) {
                        getFooterText().setText(R.string.snippet_status_running_snippet);
                        emptyPreviewText.setVisibility(View.GONE);
                    } else {
                        getFooterText().setText(R.string.progressdialog_connecting);
                        emptyPreviewText.setVisibility(View.VISIBLE);
                        emptyPreviewText.setText(R.string.progressdialog_connecting);
                    }
                }
            } else {
                // With neither a result nor a session, the entry is shown the same way as a
                // refused connection.
                exitStatusView.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                if (getFooterText() != null) {
                    progressView3.setVisibility(View.GONE);
                    exitStatusView.setVisibility(View.VISIBLE);
                    emptyPreviewText.setVisibility(View.VISIBLE);
                    emptyPreviewText.setText(R.string.snippet_status_connection_refused);
                    getFooterText().setText(R.string.snippet_status_connection_refused);
                }
            }
            // Runs after the status branches. With no session, the close button and spinner are
            // hidden and the background is tinted, replacing the white set earlier by
            // updatePreviewState.
            if (session == null) {
                closeButton.setVisibility(View.GONE);
                progressView3.setVisibility(View.GONE);
                backgroundHolder.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.primary_light_b95));
            } else if (closable) {
                closeButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any exception is logged to Crashlytics and the remaining steps are skipped, so the
            // views can be left partly updated.
            Crashlytics.logException(e);
        }
    }

    /**
     * A host record found by the connection's host id decides the OS icon. Without one, local
     * connections get the android icon and others use the OS type of the connection cast to
     * ActiveConnection. The connected variant is drawn whenever a session exists.
     */
    void updatePreviewIcon(Connection connection) {
        AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
        HostDBModel hostDBModel =  null;
        if (connection.getHostId() != null) {
            hostDBModel = adapterRegistry.getHostsDBAdapter().getItemByLocalId(connection.getHostId());
        }
        BaseSession session = SessionManager.getInstance().getTerminalSession((int) connection.getId());
        if (hostDBModel == null) {
            if (connection.getType() == ConnectionType.local) {
                if (session != null) {
                    getIconImage().setImageDrawable(OsIconFactory.getIconProvider(OsModelType.android).getConnectedDrawable(itemView.getContext()));
                } else {
                    getIconImage().setImageDrawable(OsIconFactory.getIconProvider(OsModelType.android).getDrawable(itemView.getContext()));
                }
            } else {
                // This cast assumes that every non-local connection without a host record is an
                // ActiveConnection.
                ActiveConnection activeConnection = (ActiveConnection) connection;
                if (session != null) {
                    getIconImage().setImageDrawable(OsIconFactory.getIconProvider(activeConnection.getOsModelType()).getConnectedDrawable(itemView.getContext()));
                } else {
                    getIconImage().setImageDrawable(OsIconFactory.getIconProvider(activeConnection.getOsModelType()).getDrawable(itemView.getContext()));
                }
            }
        } else {
            if (session != null) {
                getIconImage().setImageDrawable(OsIconFactory.getIconProvider(hostDBModel.getOsModelType()).getConnectedDrawable(itemView.getContext()));
            } else {
                getIconImage().setImageDrawable(OsIconFactory.getIconProvider(hostDBModel.getOsModelType()).getDrawable(itemView.getContext()));
            }
        }
    }

    @Override
    protected void bindContent(ConnectionsAdapter.ConnectionItem item, boolean checked) {
        BaseConnection connection = item.connection;
        bindTitle(connection.getUri(), connection.getAlias());
        connection.getHostId();
        ConnectionInfoFormatter formatter = new ConnectionInfoFormatter();
        updatePreviewIcon(connection);
        // Outside snippet mode this replaces the footer text that bindTitle has just set.
        updateSubtitle(connection, formatter);
        updatePreviewState(connection);

        if (showSnippetStatus) {
            updateSnippetStatus(connection);
        }
    }

    void updatePreviewState(Connection connection) {
        // Resets the background to white on every bind, because updateSnippetStatus tints it when
        // there is no session.
        backgroundHolder.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
        if (showPreview) {
            try {
                TerminalSession session = SessionManager.getInstance().getTerminalSession((int) connection.getId());
                // The preview stays attached to the id even without a session; the placeholder
                // text covers it.
                if (session == null) {
                    emptyPreviewText.setVisibility(View.VISIBLE);
                } else {
                    emptyPreviewText.setVisibility(View.GONE);
                }
                previewView.setTerminalSessionId((int) connection.getId());
                previewView.setAttachedView(true);
                previewView.setVisibility(View.VISIBLE);
                String colorSchemeName = connection.getColorScheme();
                // A null or empty scheme name falls back to the adapter-wide
                // ConnectionsAdapter.colorScheme, and white is the fallback colour.
                TextAttributes attributes = AttributeFactory.createEmulationConfig(TextUtils.isEmpty(colorSchemeName) ? ConnectionsAdapter.colorScheme : colorSchemeName);
                previewView.setBackgroundColor(attributes.getBackgroundColor(Color.WHITE));
                // The resource must be set before its drawable is cast to GradientDrawable and
                // recoloured, so the top strip matches the terminal background; a failed cast is
                // caught below.
                topPartOfPreview.setBackgroundResource(R.drawable.terminal_layout_top_preview);
                GradientDrawable gradientDrawable = (GradientDrawable)topPartOfPreview.getBackground();
                gradientDrawable.setColor(attributes.getBackgroundColor(Color.WHITE));
                previewView.requestLayout();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        // The preview is made VISIBLE inside the try, so its parent is hidden only if the preview
        // is disabled or the preview view is still INVISIBLE, for example after an exception
        // before that step.
        if (showPreview) {
            if (previewView.getVisibility() == View.INVISIBLE) {
                ((View) previewView.getParent()).setVisibility(View.GONE);
            } else {
                ((View) previewView.getParent()).setVisibility(View.VISIBLE);
            }
        } else {
            ((View) previewView.getParent()).setVisibility(View.GONE);
        }

        if (showPreview) {
            int theme = TermiusStorage.getInstance().getThemeId();

            // Theme ids 0, 1 and 2 pick the plain, dark or black drawable; any other id leaves the
            // previous background in place.
            switch (theme) {
                case 0:
                    bottomPart.setBackgroundResource(R.drawable.terminal_layout_under_preview);
                    break;
                case 1:
                    bottomPart.setBackgroundResource(R.drawable.terminal_layout_under_preview_dark);
                    break;
                case 2:
                    bottomPart.setBackgroundResource(R.drawable.terminal_layout_under_preview_black);
                    break;
            }
        } else {
            // Without a preview, the bottom part uses the clickable backgrounds instead, keyed by
            // the same theme ids.
            int theme = TermiusStorage.getInstance().getThemeId();

            switch (theme) {
                case 0:
                    bottomPart.setBackgroundResource(R.drawable.clickable_layout_bg);
                    break;
                case 1:
                    bottomPart.setBackgroundResource(R.drawable.clickable_layout_bg_dark);
                    break;
                case 2:
                    bottomPart.setBackgroundResource(R.drawable.clickable_layout_bg_black);
                    break;
            }
        }

        // Applies the same close-button rule as updateSnippetStatus, with or without a preview.
        if (SessionManager.getInstance().getTerminalSession((int) connection.getId()) == null) {
            closeButton.setVisibility(View.GONE);
        } else if (closable) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    void updateSubtitle(Connection connection, ConnectionInfoFormatter formatter) {
        // In snippet mode the footer is left free for the run status.
        if (!showSnippetStatus) {
            getFooterText().setText(formatter.getInfoString(connection));
        }
    }

    /**
     * When the alias is non-empty, the header shows the alias and the footer shows the formatted
     * host. Otherwise the header shows the host and the footer is cleared. A null URI gives an
     * empty host string, so an entry with no alias and no URI shows a blank header.
     */
    void bindTitle(URI uri, String alias) {
        String subtitle;
        if (uri != null) {
            subtitle = ConnectionUtils.formatUriHost(uri);
        } else {
            subtitle = "";
        }
        if (TextUtils.isEmpty(alias)) {
            getHeaderText().setText(subtitle);
            getFooterText().setText("");
        } else {
            getHeaderText().setText(alias);
            getFooterText().setText(subtitle);
        }
    }

}
