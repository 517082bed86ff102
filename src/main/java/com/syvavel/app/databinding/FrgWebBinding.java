/*
 * Binds the web layout: a CoordinatorLayout root containing one required WebView. inflate builds
 * the tree from R.layout.frg_web and bind finds the WebView by id. If the WebView is missing, bind
 * throws a NullPointerException naming its resource.
 */
package com.syvavel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvavel.app.R;

public final class FrgWebBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final WebView webview;

  @NonNull
  public final CoordinatorLayout webviewLayout;

  private FrgWebBinding(@NonNull CoordinatorLayout rootView, @NonNull WebView webview,
      @NonNull CoordinatorLayout webviewLayout) {
    this.rootView = rootView;
    this.webview = webview;
    this.webviewLayout = webviewLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrgWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrgWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the parent supplies layout params, then added only when attachToParent
    // is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.frg_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrgWebBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The WebView is the only child the code searches for, so after a break id always names
      // R.id.webview.
      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // webviewLayout is the root view itself, so the webviewLayout field and getRoot() return the
      // same object.
      CoordinatorLayout webviewLayout = (CoordinatorLayout) rootView;

      return new FrgWebBinding((CoordinatorLayout) rootView, webview, webviewLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
