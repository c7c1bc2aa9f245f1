/*
 * Holds typed references to the views of the activity_home layout, so callers reach them as fields
 * instead of repeated id lookups. An instance is created either through inflate, which builds the
 * layout and hands its root to bind, or through bind directly for a hierarchy that is already
 * inflated. bind resolves every required id beneath the root in a fixed order and calls the
 * private constructor only after that, so each public field of a returned instance refers to a
 * found view. The first id that cannot be found stops binding with a NullPointerException naming
 * that id.
 */
package kr.gartelin.kepi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.gartelin.kepi.R;

/**
 * The class is final and its constructor private, so bind is the only source of instances and
 * every field is filled once and never reassigned.
 */
public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. The ScrollView type comes from the cast in bind, so
   * a layout with another root type fails there with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCheckUpdate;

  @NonNull
  public final Button btnSession;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final Button btnSwitchWorkspace;

  @NonNull
  public final Button btnSync;

  @NonNull
  public final Switch switchNfc;

  @NonNull
  public final TextView tvLastSync;

  @NonNull
  public final TextView tvPendingCount;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTodayCount;

  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final TextView tvWorkspace;

  /**
   * Only stores the references; bind has already checked that none of them is null.
   */
  private ActivityHomeBinding(@NonNull ScrollView rootView, @NonNull Button btnCheckUpdate,
      @NonNull Button btnSession, @NonNull Button btnSettings, @NonNull Button btnSwitchWorkspace,
      @NonNull Button btnSync, @NonNull Switch switchNfc, @NonNull TextView tvLastSync,
      @NonNull TextView tvPendingCount, @NonNull TextView tvStatus, @NonNull TextView tvTodayCount,
      @NonNull TextView tvUserName, @NonNull TextView tvWorkspace) {
    this.rootView = rootView;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnSession = btnSession;
    this.btnSettings = btnSettings;
    this.btnSwitchWorkspace = btnSwitchWorkspace;
    this.btnSync = btnSync;
    this.switchNfc = switchNfc;
    this.tvLastSync = tvLastSync;
    this.tvPendingCount = tvPendingCount;
    this.tvStatus = tvStatus;
    this.tvTodayCount = tvTodayCount;
    this.tvUserName = tvUserName;
    this.tvWorkspace = tvWorkspace;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, the root type this layout is bound with.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters are not resolved against any
    // container and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout parameters for the
    // root from parent, while leaving the attach step to the check below.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any hierarchy that contains every id listed below and whose root is a ScrollView;
   * other views in it are ignored.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id still in "id".
    int id;
    // Each step stores the id before looking it up, so the check that breaks out leaves exactly
    // the failing id. If several ids are missing, the one earliest in this order is reported.
    missingId: {
      id = R.id.btn_check_update;
      Button btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btn_session;
      Button btnSession = ViewBindings.findChildViewById(rootView, id);
      if (btnSession == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btn_switch_workspace;
      Button btnSwitchWorkspace = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchWorkspace == null) {
        break missingId;
      }

      id = R.id.btn_sync;
      Button btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.switch_nfc;
      Switch switchNfc = ViewBindings.findChildViewById(rootView, id);
      if (switchNfc == null) {
        break missingId;
      }

      id = R.id.tv_last_sync;
      TextView tvLastSync = ViewBindings.findChildViewById(rootView, id);
      if (tvLastSync == null) {
        break missingId;
      }

      id = R.id.tv_pending_count;
      TextView tvPendingCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPendingCount == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_today_count;
      TextView tvTodayCount = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayCount == null) {
        break missingId;
      }

      id = R.id.tv_user_name;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      id = R.id.tv_workspace;
      TextView tvWorkspace = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkspace == null) {
        break missingId;
      }

      // Reached only when all twelve lookups returned non-null views.
      return new ActivityHomeBinding((ScrollView) rootView, btnCheckUpdate, btnSession, btnSettings,
          btnSwitchWorkspace, btnSync, switchNfc, tvLastSync, tvPendingCount, tvStatus,
          tvTodayCount, tvUserName, tvWorkspace);
    }
    // getResourceName turns the int id into its full resource name. For example, a missing
    // btn_session yields text ending in id/btn_session.
    String missingId = rootView.getResources().getResourceName(id);
    // No partly filled binding is ever returned; the caller gets this exception instead.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
