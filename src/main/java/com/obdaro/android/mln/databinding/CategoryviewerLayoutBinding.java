/*
 * Binds the category viewer layout, which holds ad and toolbar stubs, an audio frame, a
 * coordinator layout and the subcategory pager. inflate creates the layout and attaches it to a
 * parent only when asked, then calls bind. bind fills the fields by id lookups and stops at the
 * first missing view, throwing with that view's resource name. The container field is not a child
 * but the root FrameLayout itself, so container and getRoot return the same view.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.SubcategoryViewPager;

public final class CategoryviewerLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ViewStub adStub;

  @NonNull
  public final FrameLayout audioDashFrame;

  /**
   * Same object as rootView; bind casts the root into it instead of searching for it.
   */
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final CoordinatorLayout contentLayout;

  @NonNull
  public final SubcategoryViewPager pager;

  @NonNull
  public final ViewStub toolbarStub;

  private CategoryviewerLayoutBinding(@NonNull FrameLayout rootView, @NonNull ViewStub adStub,
      @NonNull FrameLayout audioDashFrame, @NonNull FrameLayout container,
      @NonNull CoordinatorLayout contentLayout, @NonNull SubcategoryViewPager pager,
      @NonNull ViewStub toolbarStub) {
    this.rootView = rootView;
    this.adStub = adStub;
    this.audioDashFrame = audioDashFrame;
    this.container = container;
    this.contentLayout = contentLayout;
    this.pager = pager;
    this.toolbarStub = toolbarStub;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CategoryviewerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CategoryviewerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false lets the inflater build layout parameters while leaving
    // attachment to the flag below.
    View root = inflater.inflate(R.layout.categoryviewer_layout, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CategoryviewerLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is updated before each lookup so that, after a break, it names the view that was missing.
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

      // The root must be a FrameLayout; otherwise this cast throws ClassCastException, which
      // happens only after the adStub and audio frame lookups have succeeded.
      FrameLayout container = (FrameLayout) rootView;

      id = R.id.contentLayout;
      CoordinatorLayout contentLayout = rootView.findViewById(id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.pager;
      // Typed lookup: a view under this id that is not a SubcategoryViewPager fails at this
      // assignment.
      SubcategoryViewPager pager = rootView.findViewById(id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.toolbar_stub;
      ViewStub toolbarStub = rootView.findViewById(id);
      if (toolbarStub == null) {
        break missingId;
      }

      return new CategoryviewerLayoutBinding((FrameLayout) rootView, adStub, audioDashFrame,
          container, contentLayout, pager, toolbarStub);
    }
    // For example, a layout without the pager reaches this line with id set to the pager id, and
    // the message carries that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
