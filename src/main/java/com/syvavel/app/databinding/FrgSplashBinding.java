/*
 * Binds the splash layout, which has no child views the code needs, so the binding holds only its
 * RelativeLayout root. inflate builds the tree from R.layout.frg_splash and passes its root to
 * bind.
 */
package com.syvavel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syvavel.app.R;

public final class FrgSplashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private FrgSplashBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrgSplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrgSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added only on request; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.frg_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrgSplashBinding bind(@NonNull View rootView) {
    // With no child ids to check, this null check is the only validation of the view.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast requires the layout root to be a RelativeLayout.
    return new FrgSplashBinding((RelativeLayout) rootView);
  }
}
