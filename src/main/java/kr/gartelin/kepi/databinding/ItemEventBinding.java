/*
 * Binds the item_event layout, whose root is a CardView, to typed fields for five TextViews. Both
 * inflate overloads build the view tree and pass it to bind, which finds each child by id in a
 * fixed order and either returns a binding holding all five or throws naming the first id it could
 * not find.
 */
package kr.gartelin.kepi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.gartelin.kepi.R;

public final class ItemEventBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView tvEventDetail;

  @NonNull
  public final TextView tvEventIcon;

  @NonNull
  public final TextView tvEventTime;

  @NonNull
  public final TextView tvEventType;

  @NonNull
  public final TextView tvSyncBadge;

  private ItemEventBinding(@NonNull CardView rootView, @NonNull TextView tvEventDetail,
      @NonNull TextView tvEventIcon, @NonNull TextView tvEventTime, @NonNull TextView tvEventType,
      @NonNull TextView tvSyncBadge) {
    this.rootView = rootView;
    this.tvEventDetail = tvEventDetail;
    this.tvEventIcon = tvEventIcon;
    this.tvEventTime = tvEventTime;
    this.tvEventType = tvEventType;
    this.tvSyncBadge = tvSyncBadge;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEventBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated standalone and left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the root is added below when asked, so bind always receives
    // the inflated root rather than the parent. When attachToParent is true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.item_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEventBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.tv_event_detail;
      // Each lookup searches below rootView; a null result ends the block with id still set to the
      // failing view.
      TextView tvEventDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvEventDetail == null) {
        break missingId;
      }

      id = R.id.tv_event_icon;
      TextView tvEventIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvEventIcon == null) {
        break missingId;
      }

      id = R.id.tv_event_time;
      TextView tvEventTime = ViewBindings.findChildViewById(rootView, id);
      if (tvEventTime == null) {
        break missingId;
      }

      id = R.id.tv_event_type;
      TextView tvEventType = ViewBindings.findChildViewById(rootView, id);
      if (tvEventType == null) {
        break missingId;
      }

      id = R.id.tv_sync_badge;
      TextView tvSyncBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncBadge == null) {
        break missingId;
      }

      // Reached only when all five views were found; the cast requires the layout root to be a
      // CardView.
      return new ItemEventBinding((CardView) rootView, tvEventDetail, tvEventIcon, tvEventTime,
          tvEventType, tvSyncBadge);
    }
    // Turns the numeric id into its resource name so the exception message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
