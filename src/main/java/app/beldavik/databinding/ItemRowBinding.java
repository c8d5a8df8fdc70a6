/*
 * Holds typed references to the views of the item_row layout: a LinearLayout top view with icon,
 * title and detail texts and a circular progress indicator named rowSpin. inflate builds the row
 * and passes it to bind. bind finds all four children or throws, so a created binding never has a
 * null field.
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

import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class ItemRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rowDetail;

  @NonNull
  public final TextView rowIcon;

  @NonNull
  public final CircularProgressIndicator rowSpin;

  @NonNull
  public final TextView rowTitle;

  private ItemRowBinding(@NonNull LinearLayout rootView, @NonNull TextView rowDetail,
      @NonNull TextView rowIcon, @NonNull CircularProgressIndicator rowSpin,
      @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.rowDetail = rowDetail;
    this.rowIcon = rowIcon;
    this.rowSpin = rowSpin;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRowBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the inflated row gets no LayoutParams from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attachment is done separately so that parent can provide layout parameters even when the row
    // is not attached. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRowBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order rowDetail, rowIcon, rowSpin, rowTitle. id always holds the id
    // currently being searched, which is what the error path reports.
    missingId: {
      id = R.id.rowDetail;
      TextView rowDetail = ViewBindings.findChildViewById(rootView, id);
      if (rowDetail == null) {
        break missingId;
      }

      id = R.id.rowIcon;
      TextView rowIcon = ViewBindings.findChildViewById(rootView, id);
      if (rowIcon == null) {
        break missingId;
      }

      id = R.id.rowSpin;
      CircularProgressIndicator rowSpin = ViewBindings.findChildViewById(rootView, id);
      if (rowSpin == null) {
        break missingId;
      }

      id = R.id.rowTitle;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      // Only here is the top view cast, so a non-LinearLayout top view with all children present
      // throws ClassCastException.
      return new ItemRowBinding((LinearLayout) rootView, rowDetail, rowIcon, rowSpin, rowTitle);
    }
    // Example: if rowSpin is missing, id is still R.id.rowSpin, so the exception ends with its
    // full resource name, of the form package:id/rowSpin.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
