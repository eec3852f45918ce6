/*
 * Holds typed references to the radar layout's views, found once by id. inflate builds the layout
 * without attaching it, adds it to parent only when asked, and hands the root to bind. bind looks
 * up each required view in turn and builds the binding only when all of them are found.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obdaro.android.mln.R;
import com.wsi.mapsdk.map.WSIMapView;

/**
 * Binding for fragment_twc_radar. The included controls layout is bound as its own binding,
 * reached through the controls field.
 */
public final class FragmentTwcRadarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TwcRadarControlsBinding controls;

  @NonNull
  public final ImageView legend;

  @NonNull
  public final View legendBacking;

  @NonNull
  public final WSIMapView mapView;

  @NonNull
  public final TextView timestamp;

  private FragmentTwcRadarBinding(@NonNull FrameLayout rootView,
      @NonNull TwcRadarControlsBinding controls, @NonNull ImageView legend,
      @NonNull View legendBacking, @NonNull WSIMapView mapView, @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.controls = controls;
    this.legend = legend;
    this.legendBacking = legendBacking;
    this.mapView = mapView;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTwcRadarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that bind always receives the layout's own root; parent must
    // not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_twc_radar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTwcRadarBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block is left at the first view not found; id still holds that view's id, which
    // names it in the exception.
    missingId: {
      id = R.id.controls;
      View controls = rootView.findViewById(id);
      if (controls == null) {
        break missingId;
      }
      // The controls view is bound as a nested binding, which does its own lookups.
      TwcRadarControlsBinding binding_controls = TwcRadarControlsBinding.bind(controls);

      id = R.id.legend;
      ImageView legend = rootView.findViewById(id);
      if (legend == null) {
        break missingId;
      }

      id = R.id.legend_backing;
      View legendBacking = rootView.findViewById(id);
      if (legendBacking == null) {
        break missingId;
      }

      id = R.id.map_view;
      WSIMapView mapView = rootView.findViewById(id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = rootView.findViewById(id);
      if (timestamp == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout.
      return new FragmentTwcRadarBinding((FrameLayout) rootView, binding_controls, legend,
          legendBacking, mapView, timestamp);
    }
    // getResourceName turns the missing id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
