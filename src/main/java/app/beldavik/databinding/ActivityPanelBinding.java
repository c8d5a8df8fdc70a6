/*
 * Holds typed references to the views of the activity_panel layout: a FrameLayout top view with a
 * WebView, a circular spinner and an overlay, plus a message text and close and retry buttons. A
 * caller either calls inflate, which builds the layout and hands its top view to bind, or calls
 * bind on a view tree it has already inflated. bind resolves each child by id once, so later code
 * reads the public fields instead of searching the tree again.
 */
package app.beldavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.beldavik.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class ActivityPanelBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton close;

  @NonNull
  public final TextView message;

  @NonNull
  public final LinearLayout overlay;

  @NonNull
  public final MaterialButton retry;

  /**
   * Same object as rootView: bind casts the top view rather than looking it up by id.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final CircularProgressIndicator spinner;

  @NonNull
  public final WebView web;

  private ActivityPanelBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton close,
      @NonNull TextView message, @NonNull LinearLayout overlay, @NonNull MaterialButton retry,
      @NonNull FrameLayout root, @NonNull CircularProgressIndicator spinner,
      @NonNull WebView web) {
    this.rootView = rootView;
    this.close = close;
    this.message = message;
    this.overlay = overlay;
    this.retry = retry;
    this.root = root;
    this.spinner = spinner;
    this.web = web;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated top view gets no LayoutParams from a parent, so whoever
    // adds it later must supply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so that parent only supplies layout parameters. If
    // attachToParent is true, parent must not be null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPanelBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id in id before searching, so a break leaves id naming the first view
    // not found. Views are checked in this fixed order, and the ones after a missing view are
    // never looked up.
    missingId: {
      id = R.id.close;
      MaterialButton close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.overlay;
      LinearLayout overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.retry;
      MaterialButton retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      // A top view that is not a FrameLayout fails here with ClassCastException, not with the
      // missing-view error below.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.spinner;
      CircularProgressIndicator spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      return new ActivityPanelBinding((FrameLayout) rootView, close, message, overlay, retry, root,
          spinner, web);
    }
    // Example: if close, message and overlay are found but retry is not, id still holds R.id.retry
    // and the message ends with its full resource name, of the form package:id/retry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
