/*
 * Holds typed references to the views of the item_bot layout: a MaterialCardView top view with bot
 * name, state and detail texts and open and toggle buttons. An instance comes from inflate, which
 * builds the card and hands it to bind, or from bind on an existing card. There is no separate
 * root field, so getRoot is the only way to reach the card.
 */
package app.beldavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.beldavik.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ItemBotBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView botDetail;

  @NonNull
  public final TextView botName;

  @NonNull
  public final TextView botState;

  @NonNull
  public final MaterialButton open;

  @NonNull
  public final MaterialButton toggle;

  private ItemBotBinding(@NonNull MaterialCardView rootView, @NonNull TextView botDetail,
      @NonNull TextView botName, @NonNull TextView botState, @NonNull MaterialButton open,
      @NonNull MaterialButton toggle) {
    this.rootView = rootView;
    this.botDetail = botDetail;
    this.botName = botName;
    this.botState = botState;
    this.open = open;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBotBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching so that parent only supplies layout parameters. attachToParent
    // true with a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.item_bot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBotBinding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup so that the first missing view leaves its id in id when
    // control breaks out. The remaining lookups are skipped.
    missingId: {
      id = R.id.botDetail;
      TextView botDetail = ViewBindings.findChildViewById(rootView, id);
      if (botDetail == null) {
        break missingId;
      }

      id = R.id.botName;
      TextView botName = ViewBindings.findChildViewById(rootView, id);
      if (botName == null) {
        break missingId;
      }

      id = R.id.botState;
      TextView botState = ViewBindings.findChildViewById(rootView, id);
      if (botState == null) {
        break missingId;
      }

      id = R.id.open;
      MaterialButton open = ViewBindings.findChildViewById(rootView, id);
      if (open == null) {
        break missingId;
      }

      id = R.id.toggle;
      MaterialButton toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      // The top view itself is not checked by id; a non-card top view throws ClassCastException
      // here.
      return new ItemBotBinding((MaterialCardView) rootView, botDetail, botName, botState, open,
          toggle);
    }
    // Example: a card lacking only toggle gets past the other four checks, and the exception names
    // toggle's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
