/*
 * Signs a user in by one of two routes and then moves on to the next screen; it can also request a
 * password reset. The password route posts domain, email and password through a Retrofit callback.
 * The Google route fetches the discovery document and opens the authorization page. When the
 * result returns in a new activity intent, it exchanges the code for tokens, reads the email and
 * subject claims from the id token, and sends them to the server through the SpiceManager. A
 * successful result on either route goes to onLoggedIn, which writes the session to shared
 * preferences and starts the settings or main screen. Managed restrictions are resolved on each
 * onStart and also reach the form through the LoginView callback and a broadcast receiver.
 */
package com.weldenix.activity.controllers;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.settings.SettingsActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.sso.GoogleSignInRequestDTO;
import com.weldenix.activity.data.network.sso.GoogleSignInResponseDTO;
import com.weldenix.activity.data.network.sso.SignInWithGoogleRequest;
import com.weldenix.activity.models.Session;
import com.weldenix.activity.network.ApiClient;
import com.weldenix.activity.network.ApiHeaders;
import com.weldenix.activity.network.BaseUrl;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.UserLoginRequest;
import com.weldenix.activity.network.requests.PasswordResetRequest;
import com.weldenix.activity.presentation.models.SessionViewModel;
import com.weldenix.activity.presentation.restrictions.AppRestrictions;
import com.weldenix.activity.presentation.restrictions.LoginRestrictionsPresenter;
import com.weldenix.activity.presentation.restrictions.RestrictionsReceiver;
import com.weldenix.activity.presentation.views.LoginView;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.SdkUtils;
import com.weldenix.activity.widgets.dialogs.ProgressDialogFragment;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Login form: domain, email and password, or Google sign-in through AppAuth. A stored session with
 * keep-logged-in skips the form. The managed restrictions prefill the domain and can disable
 * keep-logged-in.
 */
public class LoginFragment extends Fragment implements LoginView {

    private EditText mDomain;
    private EditText mEmail;
    private EditText mPassword;
    private CheckBox mKeepLoggedIn;

    private SharedPreferences mPrefs;
    private AppRestrictions appRestrictions;
    private LoginRestrictionsPresenter restrictionsPresenter;
    private RestrictionsReceiver restrictionsReceiver;

    /**
     * Runs the password reset and Google sign-in requests. RestService takes its host from
     * "pref_url" when it is created, so the manager is started only after that is written.
     */
    private SpiceManager spiceManager = new SpiceManager(RestService.class);
    /**
     * Created on first use by getAuthService and disposed in onDestroy. It stays null unless
     * Google sign-in is used.
     */
    private AuthorizationService mAuthService;
    /**
     * Only the latest dialog is kept, because each showProgressDialog call replaces this
     * reference.
     */
    private ProgressDialogFragment mProgressDialogFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        appRestrictions = new AppRestrictions(getActivity());
        // The presenter reads AppRestrictions and calls back into this fragment as its LoginView.
        // The receiver forwards restriction-change broadcasts to the same presenter.
        restrictionsPresenter = new LoginRestrictionsPresenter(this, appRestrictions);
        restrictionsReceiver = new RestrictionsReceiver(restrictionsPresenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_form, container, false);
        mDomain = (EditText) rootView.findViewById(R.id.domain);
        mEmail = (EditText) rootView.findViewById(R.id.email);
        mPassword = (EditText) rootView.findViewById(R.id.password);
        mKeepLoggedIn = (CheckBox) rootView.findViewById(R.id.keep_logged_in);
        // The checkbox starts checked when the preference was never written.
        // loginWithStoredSession reads the same key with a default of false, so the stored-session
        // shortcut works only after onLoggedIn has saved the choice.
        mKeepLoggedIn.setChecked(mPrefs.getBoolean(Constants.USER_SETTING_KEEP_LOGGED_IN, true));

        rootView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        rootView.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
        rootView.findViewById(R.id.google_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoogleSignIn();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only on a fresh creation, not after a configuration change. The authorization check
        // comes first: when the screen was opened with a Google result, that result is handled and
        // the stored-session shortcut is skipped.
        if (savedInstanceState == null && !handleAuthorizationResponse()) {
            loginWithStoredSession();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // If either call throws IllegalStateException, the pending-restrictions dialog is
            // shown and the checkbox keeps its current state.
            restrictionsPresenter.resolveRestrictions();
            configureKeepLoggedIn(appRestrictions.getDisableKeepLoggedIn());
        } catch (IllegalStateException e) {
            DialogUtil.showPendingRestrictionsDialog(getActivity());
        }

        // Registered only on Lollipop and later, and onStop unregisters under the same check. The
        // two checks must stay in step, because unregistering a receiver that was never registered
        // throws.
        if (SdkUtils.isAtLeastLollipop()) {
            getActivity().registerReceiver(restrictionsReceiver, RestrictionsReceiver.getIntentFilter());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (SdkUtils.isAtLeastLollipop()) {
            getActivity().unregisterReceiver(restrictionsReceiver);
        }
        // Only execute starts the manager, so it may not be running here.
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAuthService != null) {
            // Frees the AuthorizationService if Google sign-in created one.
            mAuthService.dispose();
        }
    }

    @Override
    public void setDomain(String dstName) {
        // An empty prefill keeps what is already in the field.
        if (!TextUtils.isEmpty(dstName)) {
            mDomain.setText(dstName);
        }
    }

    private void configureKeepLoggedIn(boolean disableKeepLoggedIn) {
        // When a restriction disables the option, the box is hidden and unchecked. onLoggedIn then
        // stores false, and the next launch shows the form.
        mKeepLoggedIn.setVisibility(disableKeepLoggedIn ? View.GONE : View.VISIBLE);
        if (disableKeepLoggedIn) {
            mKeepLoggedIn.setChecked(false);
        }
    }

    /**
     * Skips the form when the user chose to stay logged in and a session is stored, going through
     * the PIN screen when the PIN lock is on.
     */
    private void loginWithStoredSession() {
        boolean keepLoggedInDisabled;
        try {
            // If the restriction state cannot be read, the method returns early and leaves the
            // form showing, the same as when keep-logged-in is disabled.
            keepLoggedInDisabled = appRestrictions.getDisableKeepLoggedIn();
        } catch (IllegalStateException e) {
            return;
        }
        // All three conditions must hold to continue: not disabled by restriction, the saved
        // keep-logged-in choice is true, and a stored session key is non-empty.
        if (keepLoggedInDisabled
                || !mPrefs.getBoolean(Constants.USER_SETTING_KEEP_LOGGED_IN, false)
                || TextUtils.isEmpty(mPrefs.getString(Constants.USER_SESSION_KEY, ""))) {
            return;
        }

        // The returned instance is discarded. The call is made only for what getInstance does when
        // given the activity context, before the next screen runs.
        ApiHeaders.getInstance(getActivity());
        SecuritySingleton security = SecuritySingleton.get();
        // Cleared before the branch, so it applies to both the PIN path and the direct path.
        security.setLockRequired(false);
        if (security.isPinLockEnabled(getActivity())) {
            Intent intent = new Intent(getActivity(), UnlockActivity.class);
            intent.putExtra("source", UnlockActivity.SOURCE_ID_LOGIN);
            // NEW_TASK together with CLEAR_TASK ends the current task, so Back from the unlock
            // screen cannot return to this form.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            launchNextScreen();
        }
    }

    private boolean isFormFilled(boolean withPassword) {
        // Domain and email are trimmed before the empty check, so entries of only whitespace fail.
        // The password is checked untrimmed, so a password of spaces passes.
        if (TextUtils.isEmpty(textOf(mDomain)) || TextUtils.isEmpty(textOf(mEmail))
                || (withPassword && TextUtils.isEmpty(mPassword.getText()))) {
            // The message names the fields the calling action needs: all three for login, only
            // domain and email for a password reset.
            Toast.makeText(getActivity(), withPassword ? R.string.login_fields_required
                    : R.string.login_domain_email_required, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private static String textOf(EditText editText) {
        return editText.getText().toString().trim();
    }

    private void login() {
        if (!isFormFilled(true)) return;

        // The same BaseUrl goes to onLoggedIn, so the stored URL and domain match the server that
        // accepted the login.
        final BaseUrl url = new BaseUrl(textOf(mDomain));
        showProgressDialog();
        // This call goes through Retrofit directly rather than execute, so the URL preference is
        // not written beforehand; onLoggedIn stores it on success.
        ApiClient.getWeldenixApiClient(url.getUrl()).login(
                new UserLoginRequest(textOf(mEmail), mPassword.getText().toString()),
                new Callback<Session>() {
                    @Override
                    public void success(Session session, Response response) {
                        dismissProgressDialog();
                        // A body whose code is not CODE_SUCCESS is a refused login and is shown
                        // with the server's message. A null body falls back to the general error
                        // text.
                        if (session != null && session.getCode() == Session.CODE_SUCCESS) {
                            onLoggedIn(url, session);
                        } else {
                            showLoginFailed(session != null ? session.getMessage() : null);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        dismissProgressDialog();
                        // The dialog shows the error's message, or the general error text when
                        // that message is empty.
                        showLoginFailed(error.getMessage());
                    }
                });
    }

    private void resetPassword() {
        if (!isFormFilled(false)) return;

        // Goes through execute, which stores the URL, starts the manager if needed and shows the
        // progress dialog.
        execute(new BaseUrl(textOf(mDomain)), new PasswordResetRequest(textOf(mEmail)),
                new BasePendingRequestListener<Boolean>(getActivity()) {
                    @Override
                    protected void onRequestFailure(NetworkError networkError) {
                        dismissProgressDialog();
                        // The isAdded check covers a fragment that was detached while the request
                        // ran, when getActivity would return null.
                        if (isAdded()) DialogUtil.showNetworkErrorDialog(networkError, getActivity());
                    }

                    @Override
                    public void onRequestSuccess(Boolean sent) {
                        dismissProgressDialog();
                        if (isAdded()) {
                            // A null or false result is reported as a failed reset.
                            Toast.makeText(getActivity(), Boolean.TRUE.equals(sent)
                                    ? R.string.login_password_reset_sent
                                    : R.string.login_password_reset_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private <T> void execute(BaseUrl url, SpiceRequest<T> request, RequestListener<T> listener) {
        // commit writes synchronously, so the URL is stored before the manager starts and before
        // the request runs.
        mPrefs.edit().putString(Constants.USER_URL, url.getUrl()).commit();
        // Started only on first use; later calls reuse the running manager.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }
        showProgressDialog();
        spiceManager.execute(request, listener);
    }

    /**
     * Opens Google's sign-in page. The result comes back as a new LoginActivity whose intent
     * carries the AuthorizationResponse and the form values.
     */
    private void startGoogleSignIn() {
        // Only the domain is required here; email and password may be empty.
        if (TextUtils.isEmpty(textOf(mDomain))) {
            Toast.makeText(getActivity(), R.string.login_domain_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Read now because they travel inside the completion intent, and
        // handleAuthorizationResponse puts them back into the fields on the new screen.
        final String domain = textOf(mDomain);
        final String email = textOf(mEmail);
        final String pass = mPassword.getText().toString();

        // Fetching the discovery document is asynchronous, and the fragment may be detached by the
        // time the callback runs, hence the isAdded check.
        AuthorizationServiceConfiguration.fetchFromUrl(Uri.parse(getString(R.string.google_discovery_uri)),
                new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                    @Override
                    public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration configuration,
                                                              AuthorizationException ex) {
                        if (!isAdded()) return;
                        if (configuration == null) {
                            showLoginFailed(ex != null ? ex.getMessage() : null);
                            return;
                        }
                        // Authorization-code flow with the openid and email scopes, so the id
                        // token read later carries the email and sub claims.
                        AuthorizationRequest request = new AuthorizationRequest.Builder(configuration,
                                getString(R.string.google_client_id), ResponseTypeValues.CODE,
                                Uri.parse(getString(R.string.google_redirect_uri)))
                                .setScope("openid email")
                                .build();
                        PendingIntent completion = LoginActivity.createPostAuthorizationIntent(getActivity(),
                                request, configuration.discoveryDoc, domain, email, pass);
                        // Hands the request to AppAuth; nothing further happens in this instance
                        // after this call.
                        getAuthService().performAuthorizationRequest(request, completion);
                    }
                });
    }

    /**
     * @return true when this screen was opened with the result of a Google authorization.
     */
    private boolean handleAuthorizationResponse() {
        Intent intent = getActivity().getIntent();
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException exception = AuthorizationException.fromIntent(intent);
        // With neither a response nor an error in the launching intent, this is an ordinary
        // launch.
        if (response == null && exception == null) {
            return false;
        }

        // The fields are restored before anything else, so a failure leaves the form as the user
        // filled it in.
        mDomain.setText(intent.getStringExtra(LoginActivity.ARGS_DOMAIN));
        mEmail.setText(intent.getStringExtra(LoginActivity.ARGS_EMAIL));
        mPassword.setText(intent.getStringExtra(LoginActivity.ARGS_PASS));

        // Only an error came back, so its description is shown and the method stops.
        if (response == null) {
            showLoginFailed(exception.errorDescription);
            return true;
        }

        // Built from the restored domain, which is the one typed before authorization began.
        final BaseUrl url = new BaseUrl(textOf(mDomain));
        showProgressDialog();
        // Exchanges the authorization code for tokens. This dialog covers only the exchange and is
        // dismissed before execute shows one for the server call.
        getAuthService().performTokenRequest(response.createTokenExchangeRequest(),
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                        dismissProgressDialog();
                        if (!isAdded()) return;
                        // A missing token response and an unreadable id token both end as a failed
                        // login, using the exchange error's message when there is one.
                        JSONObject claims = tokenResponse != null ? readIdToken(tokenResponse.idToken) : null;
                        if (claims == null) {
                            showLoginFailed(ex != null ? ex.getMessage() : null);
                            return;
                        }
                        // optString does not throw on a missing claim, so the request is sent with
                        // whatever it returns.
                        GoogleSignInRequestDTO dto = new GoogleSignInRequestDTO(
                                claims.optString("email"), claims.optString("sub"));
                        // The listener keeps the same BaseUrl, so onLoggedIn stores the domain
                        // this request went to.
                        execute(url, new SignInWithGoogleRequest(dto), new GoogleSignInRequestListener(url));
                    }
                });
        return true;
    }

    /**
     * The claims of an OpenID id token: its middle part, base64url-encoded JSON. The token comes
     * straight from the token endpoint over TLS.
     */
    private static JSONObject readIdToken(String idToken) {
        if (idToken == null) return null;
        // split takes a regular expression, so the dot is escaped. A token "h.p.s" gives three
        // parts, and the claims are the part at index 1.
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) return null;
        try {
            // An id token uses base64url without padding, which is why URL_SAFE and NO_PADDING are
            // set.
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, "UTF-8"));
        } catch (IllegalArgumentException | JSONException | java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    private AuthorizationService getAuthService() {
        // One instance per fragment, created on first use.
        if (mAuthService == null) {
            mAuthService = new AuthorizationService(getActivity());
        }
        return mAuthService;
    }

    /**
     * Stores the session for the rest of the app and leaves the login screen.
     */
    private void onLoggedIn(BaseUrl url, SessionViewModel session) {
        // A result that arrives after the fragment is detached is dropped and nothing is stored.
        if (!isAdded()) return;
        // Both login routes pass their response here as a SessionViewModel. commit rather than
        // apply, so every value is written before the next activity starts and reads them.
        mPrefs.edit()
                .putString(Constants.USER_SESSION_KEY, session.getSessionKey())
                .putInt(Constants.USER_ID, session.getEntityID())
                .putString(Constants.USER_EMAIL, session.getEmail())
                .putString(Constants.USER_URL, url.getUrl())
                .putString(Constants.USER_DOMAIN, url.getDomain())
                .putString(Constants.USER_DOMAIN_WITH_SUFFIX, url.getDomainWithSuffix())
                .putBoolean(Constants.USER_SETTING_KEEP_LOGGED_IN, mKeepLoggedIn.isChecked())
                .commit();
        // Later requests take the new session key from the shared headers instance.
        ApiHeaders.getInstance(null).setSessionKey(session.getSessionKey());
        SecuritySingleton.get().setLockRequired(false);
        launchNextScreen();
    }

    /**
     * A first-time user sets the access options first; everyone else goes to the main screen.
     */
    private void launchNextScreen() {
        // A missing flag counts as a first login, so a fresh install goes to SettingsActivity.
        boolean firstTime = mPrefs.getBoolean(Constants.USER_FIRST_LOGIN, true);
        Intent intent = new Intent(getActivity(), firstTime ? SettingsActivity.class : MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void showLoginFailed(String message) {
        if (!isAdded()) return;
        // A null or empty message falls back to the general network error text.
        DialogUtil.showAcknowledgementDialog(getString(R.string.login_failed),
                TextUtils.isEmpty(message) ? getString(R.string.error_network_general) : message, getActivity());
    }

    private void showProgressDialog() {
        mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity(),
                getString(R.string.login_progress_title), getString(R.string.login_progress_message));
    }

    private void dismissProgressDialog() {
        // A dialog that is not resumed is not dismissed.
        if (mProgressDialogFragment != null && mProgressDialogFragment.isResumed()) {
            mProgressDialogFragment.dismiss();
        }
    }

    private class GoogleSignInRequestListener extends BasePendingRequestListener<GoogleSignInResponseDTO> {
        /**
         * The URL captured when the exchange began, used by onLoggedIn to store the matching
         * domain.
         */
        private BaseUrl mUrl;

        GoogleSignInRequestListener(BaseUrl url) {
            super(getActivity());
            mUrl = url;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            dismissProgressDialog();
            if (isAdded()) DialogUtil.showNetworkErrorDialog(networkError, getActivity());
        }

        @Override
        public void onRequestSuccess(GoogleSignInResponseDTO response) {
            dismissProgressDialog();
            // Success needs a non-null response that reports itself successful. Anything else is
            // shown as a failed login, with the server's message if there is one.
            if (response != null && response.isSuccessful()) {
                onLoggedIn(mUrl, response);
            } else {
                showLoginFailed(response != null ? response.getMessage() : null);
            }
        }
    }
}
