/*
 * RecyclerView adapter over the stored identities, listed with an icon and a title. The list is
 * read once from the identity database adapter when the adapter is created; refresh only redraws
 * rows from that same list. Clicks report the row position to the listener, and the selection
 * state kept by the base class picks the accent or normal text color for each row.
 */
package com.server.auditor.ssh.client.session2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;

import java.util.List;

public class IdentityListAdapter extends BaseRecyclerAdapter<IdentityListAdapter.IdentityViewHolder> {
    private int accentColor, textColor;
    private LayoutInflater inflater;
    private OnItemSelectedListener listener;
    /**
     * Loaded when the instance is created, so identities added later do not show up until a new
     * adapter is built.
     */
    private List<Identity> identities = AdapterRegistry.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter();

    public Identity getIdentity(int position) {
        return identities.get(position);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public IdentityListAdapter(Context context, OnItemSelectedListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;

        Resources resources = context.getResources();
        accentColor = resources.getColor(R.color.accent);
        textColor = resources.getColor(R.color.primary_text);

        // Stable ids come from each identity's database id, through getItemId.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(IdentityViewHolder holder, int position) {
        Identity identity = getIdentity(position);
        // An empty title falls back to the username.
        holder.title.setText(identity.getTitle().isEmpty() ? identity.getUsername() : identity.getTitle());
        holder.icon.setImageResource(R.drawable.ic_identity_black);

        // Selected rows use the accent color and other rows the primary text color, for both the
        // icon tint and the text.
        int color = isSelected(position) ? accentColor : textColor;

        holder.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        holder.title.setTextColor(color);
    }

    @Override
    public IdentityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View rootView = inflater.inflate(R.layout.identity_list_item, parent, false);
        final IdentityViewHolder holder = new IdentityViewHolder(rootView);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not when the holder is bound, and
                // NO_POSITION, given while the row is not in the adapter's current layout, is
                // ignored.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemSelected(position);
                }
            }
        });

        return holder;
    }

    /** Redraws the rows, for instance after the selection changed. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return identities.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return identities.size();
    }

    static class IdentityViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;

        IdentityViewHolder(View rootView) {
            super(rootView);
            this.icon = (ImageView) rootView.findViewById(R.id.icon);
            this.title = (TextView) rootView.findViewById(R.id.title);
        }
    }
}
