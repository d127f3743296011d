/*
 * Generic spinner adapter that inflates a card layout and leaves per-item binding to subclasses.
 * getView reuses a recycled view only if it carries a tag, calls bindHolder and stores the result
 * back as the view's tag. createView builds the default holder from the card's header, footer and
 * icon views.
 */
package com.server.auditor.ssh.client.adapters.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.holders.SpinnerCardHolder;
import com.server.auditor.ssh.client.models.holders.SpinnerCardHolderImpl;
import com.server.auditor.ssh.client.models.holders.TagHolder;

import java.util.ArrayList;
import java.util.List;

public class CardSpinnerAdapter<T> extends BaseAdapter {

    protected final LayoutInflater inflater;
    /**
     * An owned copy: setItems clears and refills it, so later changes to the caller's list are not
     * seen here.
     */
    private List<T> items = new ArrayList<>();

    public CardSpinnerAdapter(Context context) {
        super();
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getStableId(items.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view without a tag is treated as unusable and replaced by a fresh one.
        if (convertView == null || (convertView.getTag() == null)) {
            convertView = createView(inflater, parent);
        }

        convertView.setTag(bindHolder(position, convertView));

        return convertView;
    }

    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        View selectedView = inflater.inflate(R.layout.spinner_card_item, parent, false);
        SpinnerCardHolder holder = new SpinnerCardHolderImpl();
        holder.headerText = (TextView)selectedView.findViewById(R.id.header_text);
        holder.footerText = (TextView)selectedView.findViewById(R.id.footer_text);
        TextView clickableInfoView = (TextView)selectedView.findViewById(R.id.additional_clickable_info);
        holder.iconImage = (ImageView)selectedView.findViewById(R.id.icon_image);
        selectedView.setTag(holder);
        return selectedView;
    }

    /**
     * By default, returns the holder stored on the view unchanged; subclasses fill it in.
     */
    protected TagHolder bindHolder(int position, View view) {
        return (TagHolder) view.getTag();
    }

    /**
     * Every item gets id 0 unless a subclass overrides this.
     */
    protected long getStableId(T item) {
        return 0;
    }
}
