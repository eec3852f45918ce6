/*
 * Holds typed references to the four views of the twc_radar_controls layout, under its FrameLayout
 * root. inflate builds the layout's view tree, adds it to parent when asked, and hands it to bind.
 * bind looks up each view by id and builds the binding only when all four are found. A missing
 * view throws a NullPointerException that names the resource id, so a layout that drops or renames
 * one of these ids fails at bind time.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obdaro.android.mln.R;

/**
 * Binding for twc_radar_controls, the radar screen's controls (included by fragment_twc_radar).
 */
public final class TwcRadarControlsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton actionButton;

  @NonNull
  public final ProgressBar animationProgress;

  @NonNull
  public final LinearLayout conditionsWidget;

  @NonNull
  public final FloatingActionButton layerButton;

  private TwcRadarControlsBinding(@NonNull FrameLayout rootView,
      @NonNull FloatingActionButton actionButton, @NonNull ProgressBar animationProgress,
      @NonNull LinearLayout conditionsWidget, @NonNull FloatingActionButton layerButton) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.animationProgress = animationProgress;
    this.conditionsWidget = conditionsWidget;
    this.layerButton = layerButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TwcRadarControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the inflated root; with true the inflater would
    // return the parent, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.twc_radar_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TwcRadarControlsBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of the labeled block while id still holds the id being
    // searched for, so the error names exactly that view.
    missingId: {
      id = R.id.action_button;
      FloatingActionButton actionButton = rootView.findViewById(id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.animation_progress;
      ProgressBar animationProgress = rootView.findViewById(id);
      if (animationProgress == null) {
        break missingId;
      }

      id = R.id.conditions_widget;
      LinearLayout conditionsWidget = rootView.findViewById(id);
      if (conditionsWidget == null) {
        break missingId;
      }

      id = R.id.layer_button;
      FloatingActionButton layerButton = rootView.findViewById(id);
      if (layerButton == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type throws
      // ClassCastException here.
      return new TwcRadarControlsBinding((FrameLayout) rootView, actionButton, animationProgress,
          conditionsWidget, layerButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
