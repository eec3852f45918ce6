/*
 * Binds the paywall meter layout, a FrameLayout root that wraps one PaywallDialogView. inflate
 * creates the layout, attaches it to a parent only on request, and calls bind. bind finds the
 * dialog by id, throws with its resource name if it is absent, and casts the root to FrameLayout.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.paywall.PaywallDialogView;

public final class FragmentPaywallMeterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PaywallDialogView paywallDialog;

  private FragmentPaywallMeterBinding(@NonNull FrameLayout rootView,
      @NonNull PaywallDialogView paywallDialog) {
    this.rootView = rootView;
    this.paywallDialog = paywallDialog;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPaywallMeterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPaywallMeterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout parameters; attachment happens below and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_paywall_meter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPaywallMeterBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // With a single lookup, the only id that can be reported is the paywall dialog's.
    missingId: {
      id = R.id.paywallDialog;
      // A view under this id must be a PaywallDialogView, or this assignment throws
      // ClassCastException.
      PaywallDialogView paywallDialog = rootView.findViewById(id);
      if (paywallDialog == null) {
        break missingId;
      }

      // The root is cast, not searched for, so a root of another type throws ClassCastException.
      return new FragmentPaywallMeterBinding((FrameLayout) rootView, paywallDialog);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
