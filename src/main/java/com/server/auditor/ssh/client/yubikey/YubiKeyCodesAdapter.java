/*
 * Binds each YubiKeyCode to the two text lines of the platform's two-line list item through
 * CodeHolder, which finds those views once per row view. The list given to the constructor is kept
 * as is, not copied, so rows follow it once the caller notifies the adapter. A tap reports the
 * code bound to that row.
 */
package com.server.auditor.ssh.client.yubikey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Lists the codes read from a hardware key, code over label; a tap hands the code to the listener.
 */
public class YubiKeyCodesAdapter extends RecyclerView.Adapter<YubiKeyCodesAdapter.CodeHolder> {
    private final LayoutInflater inflater;
    private final List<YubiKeyCode> codes;
    /**
     * Null until set; taps before then do nothing.
     */
    private ItemClickListener listener;

    public YubiKeyCodesAdapter(Context context, List<YubiKeyCode> codes) {
        this.inflater = LayoutInflater.from(context);
        this.codes = codes;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public CodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CodeHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(CodeHolder holder, int position) {
        final YubiKeyCode code = codes.get(position);
        holder.code.setText(code.getCode());
        holder.label.setText(code.getLabel());
        // The lambda captures the code for this position, and rebinding a recycled view replaces
        // the listener, so a recycled row reports its current code.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(code);
            }
        });
    }

    @Override
    public int getItemCount() {
        return codes.size();
    }

    static class CodeHolder extends RecyclerView.ViewHolder {
        final TextView code;
        final TextView label;

        CodeHolder(View view) {
            super(view);
            code = view.findViewById(android.R.id.text1);
            label = view.findViewById(android.R.id.text2);
        }
    }
}
