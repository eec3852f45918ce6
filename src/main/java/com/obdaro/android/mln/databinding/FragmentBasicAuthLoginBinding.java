/*
 * Binds the basic-auth login form, a ScrollView holding an app icon, a title, an assist text,
 * username and password fields, a login button and a progress bar. inflate creates the layout,
 * adds it to a parent only when attachToParent is set, and passes the root to bind. bind looks up
 * the seven children in a fixed order and builds the binding only if all are found. If one is
 * missing, it throws a NullPointerException that names the first missing id in that order.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obdaro.android.mln.R;

public final class FragmentBasicAuthLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView appTitle;

  @NonNull
  public final TextView assistText;

  @NonNull
  public final Button loginButton;

  /**
   * Password input; the binding only exposes it and applies no input type or masking.
   */
  @NonNull
  public final EditText paywallPassword;

  @NonNull
  public final EditText paywallUsername;

  /**
   * Exposed so callers can show or hide progress.
   */
  @NonNull
  public final ProgressBar progressBar;

  private FragmentBasicAuthLoginBinding(@NonNull ScrollView rootView, @NonNull ImageView appIcon,
      @NonNull TextView appTitle, @NonNull TextView assistText, @NonNull Button loginButton,
      @NonNull EditText paywallPassword, @NonNull EditText paywallUsername,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.appTitle = appTitle;
    this.assistText = assistText;
    this.loginButton = loginButton;
    this.paywallPassword = paywallPassword;
    this.paywallUsername = paywallUsername;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBasicAuthLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the form without a parent, so it is neither attached nor given layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBasicAuthLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies only layout parameters; the flag below decides attachment.
    View root = inflater.inflate(R.layout.fragment_basic_auth_login, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order of checks decides which id is reported: if both appTitle and progressBar are absent,
   * the message names appTitle.
   */
  @NonNull
  public static FragmentBasicAuthLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Holds the id of the lookup in progress, so after a break it names the first view that was
    // not found.
    missingId: {
      id = R.id.appIcon;
      ImageView appIcon = rootView.findViewById(id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.appTitle;
      TextView appTitle = rootView.findViewById(id);
      if (appTitle == null) {
        break missingId;
      }

      id = R.id.assistText;
      TextView assistText = rootView.findViewById(id);
      if (assistText == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = rootView.findViewById(id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.paywallPassword;
      EditText paywallPassword = rootView.findViewById(id);
      if (paywallPassword == null) {
        break missingId;
      }

      id = R.id.paywallUsername;
      EditText paywallUsername = rootView.findViewById(id);
      if (paywallUsername == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a ScrollView throws
      // ClassCastException here.
      return new FragmentBasicAuthLoginBinding((ScrollView) rootView, appIcon, appTitle, assistText,
          loginButton, paywallPassword, paywallUsername, progressBar);
    }
    // Converts the id into its full resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
