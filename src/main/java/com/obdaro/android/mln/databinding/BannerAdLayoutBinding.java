/*
 * Wraps the banner ad layout, whose root view is itself the BannerAdView. bind therefore does no
 * child lookups: it checks for null and casts the given view, and inflate creates the layout and
 * passes its root to bind.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.views.BannerAdView;

public final class BannerAdLayoutBinding implements ViewBinding {
  @NonNull
  private final BannerAdView rootView;

  /**
   * Refers to the same object as rootView, because the layout has no separate ad child.
   */
  @NonNull
  public final BannerAdView adView;

  private BannerAdLayoutBinding(@NonNull BannerAdView rootView, @NonNull BannerAdView adView) {
    this.rootView = rootView;
    this.adView = adView;
  }

  @Override
  @NonNull
  public BannerAdView getRoot() {
    return rootView;
  }

  @NonNull
  public static BannerAdLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BannerAdLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.banner_ad_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BannerAdLayoutBinding bind(@NonNull View rootView) {
    // Casting null would succeed, so this check makes a null root fail here instead of yielding a
    // binding with null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type fails here with ClassCastException.
    BannerAdView adView = (BannerAdView) rootView;

    return new BannerAdLayoutBinding((BannerAdView) rootView, adView);
  }
}
