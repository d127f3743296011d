/*
 * Renders a list of Feature rows in three shapes: section headers, plain rows, and rows with a
 * title, a subtitle and a check icon. Each Feature works out its own view type from which of its
 * fields are filled. RecyclerView passes that type to onCreateViewHolder, which inflates the
 * matching layout and holder, and onBindViewHolder hands the Feature at that position to the
 * holder's bind. Item ids are the positions themselves.
 */
package com.server.auditor.ssh.client.navigation;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;

import java.util.List;

public class FeatureListAdapter extends RecyclerView.Adapter<FeatureListAdapter.FeatureViewHolder> {
    /**
     * Kept as the reference passed in and read live for counts, types and binds, so a caller that
     * changes the list must notify the adapter.
     */
    private List<Feature> features;

    /**
     * Built only through the static factories, since the constructor is private and there are no
     * setters; which fields are set decides the row's view type.
     */
    public static final class Feature {
        private boolean checked;
        private String header;
        private String subtitle;
        private String title;

        private Feature() {
        }

        public static Feature header(String str) {
            Feature feature = new Feature();
            feature.header = str;
            return feature;
        }

        /**
         * Has no header, title or subtitle, so getViewType returns 0 and the row gets a
         * RegularFeatureViewHolder, whose bind does nothing.
         */
        public static Feature empty() {
            return new Feature();
        }

        public String getTitle() {
            return this.title;
        }

        public String getSubtitle() {
            return this.subtitle;
        }

        public String getHeader() {
            return this.header;
        }

        /**
         * A non-empty header wins and gives -1. Otherwise both title and subtitle must be
         * non-empty to get 1, and either missing gives 0; TextUtils.isEmpty treats null and ""
         * alike. Example: create("Sync", "", true) gives 0 because the subtitle is empty, so its
         * checked flag is never shown.
         */
        public int getViewType() {
            if (!TextUtils.isEmpty(this.header)) {
                return -1;
            }
            if (TextUtils.isEmpty(this.subtitle) || TextUtils.isEmpty(this.title)) {
                return 0;
            }
            return 1;
        }

        public boolean isChecked() {
            return this.checked;
        }

        /**
         * Leaves header null so the row is never a header; it becomes a premium row only if both
         * strings are non-empty.
         */
        public static Feature create(String str, String str2, boolean z) {
            Feature feature = new Feature();
            feature.title = str;
            feature.subtitle = str2;
            feature.checked = z;
            return feature;
        }
    }

    /**
     * bind runs for every position, including recycled holders, so it must set every view it uses.
     */
    public static abstract class FeatureViewHolder extends RecyclerView.ViewHolder {
        protected abstract void bind(Feature feature);

        FeatureViewHolder(View view) {
            super(view);
        }
    }

    public static class PremiumFeatureViewHolder extends FeatureViewHolder {
        ImageView checkerIcon;
        TextView subtitleView;
        TextView titleView;

        public PremiumFeatureViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.subtitleView = (TextView) view.findViewById(R.id.subtitle);
            this.checkerIcon = (ImageView) view.findViewById(R.id.checker_icon);
        }

        @Override // com.server.auditor.ssh.client.navigation.FeatureListAdapter.FeatureViewHolder
        protected void bind(Feature feature) {
            this.titleView.setText(feature.getTitle());
            this.subtitleView.setText(feature.getSubtitle());
            // Both branches set an icon so a recycled holder never keeps the previous row's
            // checked state.
            if (feature.isChecked()) {
                this.checkerIcon.setImageResource(R.drawable.ic_checker_circle);
            } else {
                this.checkerIcon.setImageResource(R.drawable.ic_checker_circle_gray);
            }
        }
    }

    public static class RegularFeatureViewHolder extends FeatureViewHolder {
        public RegularFeatureViewHolder(View view) {
            super(view);
        }

        @Override // com.server.auditor.ssh.client.navigation.FeatureListAdapter.FeatureViewHolder
        protected void bind(Feature feature) {
        }
    }

    public static class HeaderViewHolder extends FeatureViewHolder {
        TextView textView;

        public HeaderViewHolder(View view) {
            super(view);
            // Uses the platform id android.R.id.text1, so the header_features layout must contain
            // a TextView with that id.
            this.textView = (TextView) view.findViewById(android.R.id.text1);
        }

        @Override // com.server.auditor.ssh.client.navigation.FeatureListAdapter.FeatureViewHolder
        protected void bind(Feature feature) {
            this.textView.setText(feature.getHeader());
        }
    }

    public FeatureListAdapter(List<Feature> list) {
        this.features = list;
        // With stable ids equal to positions (see getItemId), ids only stay matched to rows while
        // rows are not inserted, removed or reordered.
        setHasStableIds(true);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(FeatureViewHolder featureViewHolder, int i) {
        featureViewHolder.bind(this.features.get(i));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int i) {
        return this.features.get(i).getViewType();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public FeatureViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        // The header layout is inflated on every call, but it is used only when the type is
        // neither 0 nor 1.
        View inflate = from.inflate(R.layout.header_features, viewGroup, false);
        // Types 0 and 1 match getViewType; any other value, in practice -1 for headers, falls
        // through to HeaderViewHolder.
        if (i == 0) {
            return new RegularFeatureViewHolder(from.inflate(R.layout.regular_feature_item_layout, viewGroup, false));
        }
        if (i == 1) {
            return new PremiumFeatureViewHolder(from.inflate(R.layout.premium_feature_item_layout, viewGroup, false));
        }
        return new HeaderViewHolder(inflate);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.features.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public long getItemId(int i) {
        return (long) i;
    }
}
