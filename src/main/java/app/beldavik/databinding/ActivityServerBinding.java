/*
 * Holds typed references to the views of the activity_server layout, whose top view is a
 * LinearLayout. It contains name, address, status and log texts, a linear progress indicator, a
 * refresh button, a bots container and an install card with a title, text and button. inflate
 * builds the layout and passes its top view to bind. bind checks that all the named children exist
 * in one fixed order and builds the binding only when every one is present, so each public field
 * is non-null once an instance exists.
 */
package app.beldavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.beldavik.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ActivityServerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView address;

  /**
   * Container view: bind only checks that it exists and adds nothing to it.
   */
  @NonNull
  public final LinearLayout bots;

  @NonNull
  public final MaterialButton installButton;

  @NonNull
  public final MaterialCardView installCard;

  @NonNull
  public final TextView installText;

  @NonNull
  public final TextView installTitle;

  @NonNull
  public final TextView log;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final MaterialButton refresh;

  /**
   * Same object as rootView, taken by casting the top view in bind instead of an id lookup.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView status;

  private ActivityServerBinding(@NonNull LinearLayout rootView, @NonNull TextView address,
      @NonNull LinearLayout bots, @NonNull MaterialButton installButton,
      @NonNull MaterialCardView installCard, @NonNull TextView installText,
      @NonNull TextView installTitle, @NonNull TextView log, @NonNull TextView name,
      @NonNull LinearProgressIndicator progress, @NonNull MaterialButton refresh,
      @NonNull LinearLayout root, @NonNull TextView status) {
    this.rootView = rootView;
    this.address = address;
    this.bots = bots;
    this.installButton = installButton;
    this.installCard = installCard;
    this.installText = installText;
    this.installTitle = installTitle;
    this.log = log;
    this.name = name;
    this.progress = progress;
    this.refresh = refresh;
    this.root = root;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the returned top view is detached and has no
    // LayoutParams from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflation so that parent can still supply layout
    // parameters. Passing true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before every lookup, so when a break jumps out, id holds the id of the
    // view that was not found, and the views after it are skipped.
    missingId: {
      id = R.id.address;
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.bots;
      LinearLayout bots = ViewBindings.findChildViewById(rootView, id);
      if (bots == null) {
        break missingId;
      }

      id = R.id.installButton;
      MaterialButton installButton = ViewBindings.findChildViewById(rootView, id);
      if (installButton == null) {
        break missingId;
      }

      id = R.id.installCard;
      MaterialCardView installCard = ViewBindings.findChildViewById(rootView, id);
      if (installCard == null) {
        break missingId;
      }

      id = R.id.installText;
      TextView installText = ViewBindings.findChildViewById(rootView, id);
      if (installText == null) {
        break missingId;
      }

      id = R.id.installTitle;
      TextView installTitle = ViewBindings.findChildViewById(rootView, id);
      if (installTitle == null) {
        break missingId;
      }

      id = R.id.log;
      TextView log = ViewBindings.findChildViewById(rootView, id);
      if (log == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.refresh;
      MaterialButton refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      // Throws ClassCastException if the top view is not a LinearLayout, even when all earlier
      // lookups succeeded.
      LinearLayout root = (LinearLayout) rootView;

      // status is still looked up after the cast, so a tree lacking it reaches the error below
      // with id set to R.id.status.
      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // rootView is cast again for the private field, so getRoot and root return the same
      // LinearLayout.
      return new ActivityServerBinding((LinearLayout) rootView, address, bots, installButton,
          installCard, installText, installTitle, log, name, progress, refresh, root, status);
    }
    // Example: with address and bots found but installButton absent, id holds R.id.installButton,
    // and getResourceName turns it into a name of the form package:id/installButton for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
