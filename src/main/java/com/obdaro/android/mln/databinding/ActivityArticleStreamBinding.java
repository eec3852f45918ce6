/*
 * Binds the article-stream activity layout to typed references for its five child views. inflate
 * builds the layout, attaches it to a parent only when asked, and then hands the root to bind.
 * bind looks up each child by id and throws on the first one that is absent. The root
 * ConstraintLayout is stored twice: as rootLayout, which getRoot returns, and as the public
 * rootView field, so both refer to the same view.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.obdaro.android.mln.R;

public final class ActivityArticleStreamBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootLayout;

  @NonNull
  public final ViewStub adStub;

  @NonNull
  public final FrameLayout audioDashFrame;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  /**
   * Not looked up by id: bind casts the inflated root itself into this field.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ViewStub toolbarStub;

  private ActivityArticleStreamBinding(@NonNull ConstraintLayout rootLayout, @NonNull ViewStub adStub,
      @NonNull FrameLayout audioDashFrame, @NonNull FrameLayout container,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull ConstraintLayout rootView,
      @NonNull ViewStub toolbarStub) {
    this.rootLayout = rootLayout;
    this.adStub = adStub;
    this.audioDashFrame = audioDashFrame;
    this.container = container;
    this.coordinatorLayout = coordinatorLayout;
    this.rootView = rootView;
    this.toolbarStub = toolbarStub;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static ActivityArticleStreamBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters generated from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityArticleStreamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create matching layout parameters; attaching
    // is done separately below so the flag alone decides it.
    View root = inflater.inflate(R.layout.activity_article_stream, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityArticleStreamBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each lookup sets id before searching, so a break leaves id holding the view that was not
    // found.
    missingId: {
      id = R.id.adStub;
      ViewStub adStub = rootView.findViewById(id);
      if (adStub == null) {
        break missingId;
      }

      id = R.id.audio_dash_frame;
      FrameLayout audioDashFrame = rootView.findViewById(id);
      if (audioDashFrame == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.coordinator_layout;
      CoordinatorLayout coordinatorLayout = rootView.findViewById(id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      // The cast comes after the coordinator lookup, so a missing earlier child is reported before
      // a root of the wrong type can raise ClassCastException.
      ConstraintLayout rootView_ = (ConstraintLayout) rootView;

      id = R.id.toolbar_stub;
      ViewStub toolbarStub = rootView.findViewById(id);
      if (toolbarStub == null) {
        break missingId;
      }

      return new ActivityArticleStreamBinding((ConstraintLayout) rootView, adStub, audioDashFrame,
          container, coordinatorLayout, rootView_, toolbarStub);
    }
    // Turns the numeric id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
