/*
 * Feeds a dropdown of weather channels with name search. The adapter shows the current channels
 * list, and its Filter replaces that list. Short queries fall back to the default channels. Longer
 * queries ask the channel name lookup and wait for the full result on the filter's worker thread,
 * turning any error into an empty list. publishResults stores an immutable copy and notifies
 * observers, and each row shows the channel name plus a location icon for the user-location entry.
 */
package com.obdaro.android.mln.weather.search;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.channels.lookups.ChannelNameLookup;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import rx.functions.Func1;

public class WeatherSearchAdapter extends BaseAdapter implements Filterable {

    /**
     * A single instance is created in the constructor and returned by every getFilter call.
     */
    private final Filter channelLookupFilter;

    /**
     * Rows currently displayed; it starts empty and is replaced by setDefaultChannels or by filter
     * results.
     */
    private List<WeatherContentChannel> channels = Collections.emptyList();

    /**
     * Shown for queries of fewer than three characters.
     */
    private List<WeatherContentChannel> defaultChannels = Collections.emptyList();

    public WeatherSearchAdapter(final ChannelNameLookup<WeatherContentChannel> channelNameLookup) {
        this.channelLookupFilter = new ChannelLookupFilter(channelNameLookup);
    }

    public void setDefaultChannels(List<WeatherContentChannel> channels) {
        // Both lists get the same immutable copy, so later changes to the caller's list do not
        // reach the adapter, and any previous search results are dropped.
        this.channels = this.defaultChannels = ImmutableList.copyOf(channels);
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return channels.size();
    }

    @Override public Object getItem(int position) {
        return channels.get(position);
    }

    @Override public long getItemId(int position) {
        // Derives a long id from the hash of the channel's id, so rows are identified by channel
        // rather than by position.
        return channels.get(position).getId().hashCode();
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View root = convertView;
        // Reuses a recycled row when one is given, and inflates a new one only otherwise.
        if (null == root) {
            root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dropdown_item_1line_end_image, parent, false);
        }

        WeatherContentChannel channel = channels.get(position);

        TextView textView = root.findViewById(R.id.item_name);
        textView.setText(channel.getName());

        int iconId;
        if (channel instanceof WeatherSearchFragment.UserLocationChannel) {
            iconId = R.drawable.ic_location_24dp;
        } else {
            // Resource 0 leaves the image view with no drawable, so only the user-location entry
            // shows an icon.
            iconId = 0;
        }

        ImageView imageView = root.findViewById(R.id.item_icon);
        imageView.setImageResource(iconId);
        // The tint comes from the app theme on every bind, so rows follow the current theme color.
        imageView.setImageTintList(
                ColorStateList.valueOf(MobileLocalNews.getAppThemeTinter().getColor()));
        return root;
    }

    @Override public Filter getFilter() {
        return channelLookupFilter;
    }

    private class ChannelLookupFilter extends Filter {
        private final ChannelNameLookup<WeatherContentChannel> channelNameLookup;

        public ChannelLookupFilter(ChannelNameLookup<WeatherContentChannel> nameLookup) {
            this.channelNameLookup = nameLookup;
        }

        @Override protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread, which is why blocking on the lookup below does
            // not stall the UI.
            String query = constraint.toString();
            final List<WeatherContentChannel> items;
            // For example, "Ba" (two characters) returns the defaults unchanged, while "Bal"
            // triggers a lookup.
            if (query.length() < 3) {
                items = defaultChannels;
            } else {
                // Collects every emitted channel into one list and blocks until the lookup
                // completes; an error yields an empty list instead of propagating.
                items = channelNameLookup.lookupChannelByName(query)
                        .toList()
                        .onErrorReturn(
                                new Func1<Throwable, List<WeatherContentChannel>>() {
                            @Override
                            public List<WeatherContentChannel> call(Throwable throwable) {
                                return Collections.emptyList();
                            }
                        }).toBlocking()
                        .single();
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = items;
            filterResults.count = items.size();

            return filterResults;
        }

        @Override public CharSequence convertResultToString(Object resultValue) {
            // Puts the channel name into the text field when a suggestion is chosen; other values
            // use the default conversion.
            if (resultValue instanceof WeatherContentChannel) {
                return ((WeatherContentChannel) resultValue).getName();
            }

            return super.convertResultToString(resultValue);
        }

        @Override protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // Null values become an empty list, so channels is never null after publishing.
            if (null != results.values) {
                channels = ImmutableList.copyOf((List<WeatherContentChannel>) results.values);
            } else {
                channels = ImmutableList.of();
            }
            notifyDataSetChanged();
        }
    }
}
