/*
 * Binds the 25 required views of the activity_settings layout, rooted in a ScrollView, to public
 * final fields. These are nine buttons, four check boxes, four Material text inputs, two spinners,
 * a switch, three text views, a status layout and a plain status view. inflate builds the layout
 * and passes its root to bind, which resolves each id beneath the root in field order. The binding
 * is constructed only when every lookup succeeds, so callers read and write these widgets directly
 * through the fields. The first absent id stops binding with a NullPointerException carrying its
 * resource name.
 */
package kr.gartelin.kepi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import kr.gartelin.kepi.R;

/**
 * With a private constructor and final fields, the only way to get an instance is bind, so a
 * binding either holds all 25 views or does not exist.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnLinkManual;

  @NonNull
  public final Button btnLinkPricing;

  @NonNull
  public final Button btnLinkPrivacy;

  @NonNull
  public final Button btnLinkRefund;

  @NonNull
  public final Button btnLinkTerms;

  @NonNull
  public final Button btnLoadWorkspaces;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnSaveConfig;

  @NonNull
  public final CheckBox cbAccelerometer;

  @NonNull
  public final CheckBox cbBle;

  @NonNull
  public final CheckBox cbGps;

  @NonNull
  public final CheckBox cbGyroscope;

  /**
   * Declared as the Material TextInputEditText, so the layout must use that class or a subclass
   * for this id. A plain EditText would fail the implicit cast in bind, and the same holds for the
   * other three text inputs.
   */
  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etSupabaseKey;

  @NonNull
  public final TextInputEditText etSupabaseUrl;

  @NonNull
  public final LinearLayout layoutLoginStatus;

  @NonNull
  public final Spinner spinnerRole;

  @NonNull
  public final Spinner spinnerWorkspace;

  @NonNull
  public final Switch switchHce;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvHceStatus;

  @NonNull
  public final TextView tvLoginStatus;

  /**
   * Typed as plain View, so any widget class under view_status_dot satisfies bind; only the id has
   * to exist.
   */
  @NonNull
  public final View viewStatusDot;

  /**
   * The parameter order must match the argument list in bind exactly. Nine Button parameters sit
   * side by side, and swapping two of them would still compile while binding the wrong widget to a
   * field.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnLinkManual,
      @NonNull Button btnLinkPricing, @NonNull Button btnLinkPrivacy,
      @NonNull Button btnLinkRefund, @NonNull Button btnLinkTerms,
      @NonNull Button btnLoadWorkspaces, @NonNull Button btnLogin, @NonNull Button btnLogout,
      @NonNull Button btnSaveConfig, @NonNull CheckBox cbAccelerometer, @NonNull CheckBox cbBle,
      @NonNull CheckBox cbGps, @NonNull CheckBox cbGyroscope, @NonNull TextInputEditText etEmail,
      @NonNull TextInputEditText etPassword, @NonNull TextInputEditText etSupabaseKey,
      @NonNull TextInputEditText etSupabaseUrl, @NonNull LinearLayout layoutLoginStatus,
      @NonNull Spinner spinnerRole, @NonNull Spinner spinnerWorkspace, @NonNull Switch switchHce,
      @NonNull TextView tvAppVersion, @NonNull TextView tvHceStatus, @NonNull TextView tvLoginStatus,
      @NonNull View viewStatusDot) {
    this.rootView = rootView;
    this.btnLinkManual = btnLinkManual;
    this.btnLinkPricing = btnLinkPricing;
    this.btnLinkPrivacy = btnLinkPrivacy;
    this.btnLinkRefund = btnLinkRefund;
    this.btnLinkTerms = btnLinkTerms;
    this.btnLoadWorkspaces = btnLoadWorkspaces;
    this.btnLogin = btnLogin;
    this.btnLogout = btnLogout;
    this.btnSaveConfig = btnSaveConfig;
    this.cbAccelerometer = cbAccelerometer;
    this.cbBle = cbBle;
    this.cbGps = cbGps;
    this.cbGyroscope = cbGyroscope;
    this.etEmail = etEmail;
    this.etPassword = etPassword;
    this.etSupabaseKey = etSupabaseKey;
    this.etSupabaseUrl = etSupabaseUrl;
    this.layoutLoginStatus = layoutLoginStatus;
    this.spinnerRole = spinnerRole;
    this.spinnerWorkspace = spinnerWorkspace;
    this.switchHce = switchHce;
    this.tvAppVersion = tvAppVersion;
    this.tvHceStatus = tvHceStatus;
    this.tvLoginStatus = tvLoginStatus;
    this.viewStatusDot = viewStatusDot;
  }

  /**
   * Narrows getRoot to ScrollView, the type rootView is cast to in bind.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root detached and without container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with attachToRoot false lets parent supply the root's layout parameters while
    // the attach step stays explicit below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it without
    // a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any hierarchy whose root is a ScrollView and that contains all 25 ids; other views in
   * it are ignored.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id still in "id".
    int id;
    // The lookups run in the same order as the fields, so a layout missing both cb_ble and
    // tv_app_version reports only cb_ble.
    missingId: {
      id = R.id.btn_link_manual;
      Button btnLinkManual = ViewBindings.findChildViewById(rootView, id);
      if (btnLinkManual == null) {
        break missingId;
      }

      id = R.id.btn_link_pricing;
      Button btnLinkPricing = ViewBindings.findChildViewById(rootView, id);
      if (btnLinkPricing == null) {
        break missingId;
      }

      id = R.id.btn_link_privacy;
      Button btnLinkPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnLinkPrivacy == null) {
        break missingId;
      }

      id = R.id.btn_link_refund;
      Button btnLinkRefund = ViewBindings.findChildViewById(rootView, id);
      if (btnLinkRefund == null) {
        break missingId;
      }

      id = R.id.btn_link_terms;
      Button btnLinkTerms = ViewBindings.findChildViewById(rootView, id);
      if (btnLinkTerms == null) {
        break missingId;
      }

      id = R.id.btn_load_workspaces;
      Button btnLoadWorkspaces = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadWorkspaces == null) {
        break missingId;
      }

      id = R.id.btn_login;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btn_save_config;
      Button btnSaveConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveConfig == null) {
        break missingId;
      }

      id = R.id.cb_accelerometer;
      CheckBox cbAccelerometer = ViewBindings.findChildViewById(rootView, id);
      if (cbAccelerometer == null) {
        break missingId;
      }

      id = R.id.cb_ble;
      CheckBox cbBle = ViewBindings.findChildViewById(rootView, id);
      if (cbBle == null) {
        break missingId;
      }

      id = R.id.cb_gps;
      CheckBox cbGps = ViewBindings.findChildViewById(rootView, id);
      if (cbGps == null) {
        break missingId;
      }

      id = R.id.cb_gyroscope;
      CheckBox cbGyroscope = ViewBindings.findChildViewById(rootView, id);
      if (cbGyroscope == null) {
        break missingId;
      }

      // The four text inputs are fetched as TextInputEditText, so a matching id on a different
      // view class throws ClassCastException here rather than a NullPointerException.
      id = R.id.et_email;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.et_password;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_supabase_key;
      TextInputEditText etSupabaseKey = ViewBindings.findChildViewById(rootView, id);
      if (etSupabaseKey == null) {
        break missingId;
      }

      id = R.id.et_supabase_url;
      TextInputEditText etSupabaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (etSupabaseUrl == null) {
        break missingId;
      }

      id = R.id.layout_login_status;
      LinearLayout layoutLoginStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoginStatus == null) {
        break missingId;
      }

      // Both spinners are only fetched here; their adapters and selection are left as the layout
      // defines them.
      id = R.id.spinner_role;
      Spinner spinnerRole = ViewBindings.findChildViewById(rootView, id);
      if (spinnerRole == null) {
        break missingId;
      }

      id = R.id.spinner_workspace;
      Spinner spinnerWorkspace = ViewBindings.findChildViewById(rootView, id);
      if (spinnerWorkspace == null) {
        break missingId;
      }

      id = R.id.switch_hce;
      Switch switchHce = ViewBindings.findChildViewById(rootView, id);
      if (switchHce == null) {
        break missingId;
      }

      id = R.id.tv_app_version;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tv_hce_status;
      TextView tvHceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvHceStatus == null) {
        break missingId;
      }

      id = R.id.tv_login_status;
      TextView tvLoginStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginStatus == null) {
        break missingId;
      }

      // This is the last lookup; reaching the return below means none of the 25 checks broke out.
      id = R.id.view_status_dot;
      View viewStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (viewStatusDot == null) {
        break missingId;
      }

      // Only now is rootView cast to ScrollView, so a wrong root type surfaces as a
      // ClassCastException only after every id was found.
      return new ActivitySettingsBinding((ScrollView) rootView, btnLinkManual, btnLinkPricing,
          btnLinkPrivacy, btnLinkRefund, btnLinkTerms, btnLoadWorkspaces, btnLogin, btnLogout,
          btnSaveConfig, cbAccelerometer, cbBle, cbGps, cbGyroscope, etEmail, etPassword,
          etSupabaseKey, etSupabaseUrl, layoutLoginStatus, spinnerRole, spinnerWorkspace, switchHce,
          tvAppVersion, tvHceStatus, tvLoginStatus, viewStatusDot);
    }
    // getResourceName maps the saved id to its full name, for example one ending in id/et_password
    // when that input is absent, so the message points at the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    // No partly filled binding escapes; the caller receives this exception instead.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
