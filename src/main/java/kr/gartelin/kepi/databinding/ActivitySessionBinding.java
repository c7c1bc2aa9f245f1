/*
 * Binds the activity_session layout, whose root is a LinearLayout, to typed fields: a back
 * ImageButton, three filter buttons, an empty-state LinearLayout, a RecyclerView and a count
 * TextView. inflate builds the hierarchy and hands its root to bind, and bind checks the seven
 * required ids in order before calling the private constructor. Each field holds the widget type
 * found, so a RecyclerView can be configured through rvEvents without a cast. The first missing id
 * aborts binding with a NullPointerException naming it.
 */
package kr.gartelin.kepi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.gartelin.kepi.R;

/**
 * Unlike the ScrollView-rooted bindings in the same package, this getRoot returns a LinearLayout,
 * matching the cast in bind.
 */
public final class ActivitySessionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnFilterAll;

  @NonNull
  public final Button btnFilterPending;

  @NonNull
  public final Button btnFilterSynced;

  @NonNull
  public final LinearLayout layoutEmpty;

  /**
   * findChildViewById is generic, so the RecyclerView type comes from the assignment in bind. A
   * view with this id of another class fails there with a ClassCastException.
   */
  @NonNull
  public final RecyclerView rvEvents;

  @NonNull
  public final TextView tvEventCount;

  private ActivitySessionBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnFilterAll, @NonNull Button btnFilterPending, @NonNull Button btnFilterSynced,
      @NonNull LinearLayout layoutEmpty, @NonNull RecyclerView rvEvents,
      @NonNull TextView tvEventCount) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnFilterAll = btnFilterAll;
    this.btnFilterPending = btnFilterPending;
    this.btnFilterSynced = btnFilterSynced;
    this.layoutEmpty = layoutEmpty;
    this.rvEvents = rvEvents;
    this.tvEventCount = tvEventCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySessionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here. Attaching is done below, and attachToParent set
    // to true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySessionBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id still in "id".
    int id;
    // With seven ids checked in order, a layout lacking btn_back fails at the first step, before
    // any filter button is looked up.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_filter_all;
      Button btnFilterAll = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterAll == null) {
        break missingId;
      }

      id = R.id.btn_filter_pending;
      Button btnFilterPending = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterPending == null) {
        break missingId;
      }

      id = R.id.btn_filter_synced;
      Button btnFilterSynced = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterSynced == null) {
        break missingId;
      }

      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.rv_events;
      RecyclerView rvEvents = ViewBindings.findChildViewById(rootView, id);
      if (rvEvents == null) {
        break missingId;
      }

      id = R.id.tv_event_count;
      TextView tvEventCount = ViewBindings.findChildViewById(rootView, id);
      if (tvEventCount == null) {
        break missingId;
      }

      // The cast of rootView to LinearLayout is the last step, done only once all seven lookups
      // have succeeded.
      return new ActivitySessionBinding((LinearLayout) rootView, btnBack, btnFilterAll,
          btnFilterPending, btnFilterSynced, layoutEmpty, rvEvents, tvEventCount);
    }
    // The saved id becomes a readable name, for example one ending in id/rv_events when the list
    // is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
