package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.tokenautocomplete.TokenCompleteTextView;

/**
 * The tags field of the editors: each tag is a chip with its title; typed text becomes a new,
 * not yet stored tag. Empty text gives the placeholder tag that the editor drops.
 */
public class TagChipsCompletionView extends TokenCompleteTextView<Object> {

    public TagChipsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object tag) {
        TextView chip = new TextView(getContext());
        // Every token must be a TagDBModel; any other object makes this cast throw.
        chip.setText(((TagDBModel) tag).getTitle());
        chip.setBackgroundResource(R.drawable.circle_btn_inactive);
        // Padding values are raw pixels, so chips look smaller on denser screens.
        chip.setPadding(24, 8, 24, 8);
        return chip;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // TextUtils.isEmpty treats null and "" alike; both give the placeholder title.
        return new TagDBModel(TextUtils.isEmpty(completionText) ? "default_empty_tag" : completionText);
    }
}
