/*
 * Binds the six required views of the activity_login layout to public fields: two buttons, two
 * text inputs and two text views. inflate builds the layout and passes its root to bind, and bind
 * looks up each id under that root in a fixed order. The instance is constructed only after all
 * six ids are found. A missing id ends binding with a NullPointerException carrying that id's
 * resource name.
 */
package kr.gartelin.kepi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.gartelin.kepi.R;

/**
 * Instances exist only through bind, so every public field is non-null for the life of the
 * binding.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnDoLogin;

  @NonNull
  public final Button btnGoSettings;

  @NonNull
  public final EditText etLoginEmail;

  @NonNull
  public final EditText etLoginPassword;

  @NonNull
  public final TextView tvLoginHelp;

  @NonNull
  public final TextView tvLoginMessage;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull Button btnDoLogin,
      @NonNull Button btnGoSettings, @NonNull EditText etLoginEmail,
      @NonNull EditText etLoginPassword, @NonNull TextView tvLoginHelp,
      @NonNull TextView tvLoginMessage) {
    this.rootView = rootView;
    this.btnDoLogin = btnDoLogin;
    this.btnGoSettings = btnGoSettings;
    this.etLoginEmail = etLoginEmail;
    this.etLoginPassword = etLoginPassword;
    this.tvLoginHelp = tvLoginHelp;
    this.tvLoginMessage = tvLoginMessage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters here. Attaching happens below and
    // requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects rootView to be the ScrollView root of activity_login. The cast happens after all
   * lookups, so a missing id is reported before a wrong root type would be.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id still in "id".
    int id;
    // Lookup order decides which id appears in the error: if both et_login_email and
    // tv_login_message are missing, only et_login_email is named.
    missingId: {
      id = R.id.btn_do_login;
      Button btnDoLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnDoLogin == null) {
        break missingId;
      }

      id = R.id.btn_go_settings;
      Button btnGoSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnGoSettings == null) {
        break missingId;
      }

      id = R.id.et_login_email;
      EditText etLoginEmail = ViewBindings.findChildViewById(rootView, id);
      if (etLoginEmail == null) {
        break missingId;
      }

      id = R.id.et_login_password;
      EditText etLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (etLoginPassword == null) {
        break missingId;
      }

      id = R.id.tv_login_help;
      TextView tvLoginHelp = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginHelp == null) {
        break missingId;
      }

      id = R.id.tv_login_message;
      TextView tvLoginMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginMessage == null) {
        break missingId;
      }

      // Runs only once the six checks above have all passed.
      return new ActivityLoginBinding((ScrollView) rootView, btnDoLogin, btnGoSettings,
          etLoginEmail, etLoginPassword, tvLoginHelp, tvLoginMessage);
    }
    // The resolved name ends in id/ and the entry name, for example id/btn_do_login when that
    // button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
