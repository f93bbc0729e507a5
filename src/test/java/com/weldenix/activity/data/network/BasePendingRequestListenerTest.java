/*
 * Checks how BasePendingRequestListener turns a failed RoboSpice request into a NetworkError. fail
 * passes an exception to the listener's public failure method and returns whatever its
 * NetworkError hook received, so a null result means the hook never ran. Server failures are built
 * as Retrofit HTTP errors with a JSON body. The tests check the error type and the message shown,
 * and for authentication failures they check that the session is cleared and the login screen is
 * started.
 */
package com.weldenix.activity.data.network;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BasePendingRequestListenerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by the hook inside fail and never cleared there, so a check that expects no report must
     * reset it first.
     */
    private NetworkError reported;

    private NetworkError fail(SpiceException exception) {
        new BasePendingRequestListener<Object>(context) {
            @Override
            protected void onRequestFailure(NetworkError networkError) {
                reported = networkError;
            }

            @Override
            public void onRequestSuccess(Object o) {
            }
        }.onRequestFailure(exception);
        return reported;
    }

    private static NetworkException serverError(int status, String body) {
        Response response = new Response("https://acme.company.example/json/GetLead", status, "", Collections.<Header>emptyList(),
                new TypedByteArray("application/json", body.getBytes(StandardCharsets.UTF_8)));
        // RetrofitError.httpError keeps the response and the Gson converter, so the listener can
        // read Message and ExceptionType from the body.
        return new NetworkException("failed", RetrofitError.httpError(response.getUrl(), response, new GsonConverter(new Gson()), Object.class));
    }

    @Test
    public void noConnectionAndCancelledKeepTheirTypes() {
        NetworkError offline = fail(new NoNetworkException());
        // Type 1 marks no connection and 3 a cancelled request; the server and general failures
        // below are type 2.
        assertEquals(1, offline.getType());
        assertEquals("Please check your connection and try again later", offline.getMessage(context));
        assertEquals(3, fail(new RequestCancelledException("x")).getType());
    }

    @Test
    public void aServerErrorCarriesTheServersMessage() {
        NetworkError error = fail(serverError(500, "{\"Message\":\"Lead not found\",\"ExceptionType\":\"System.Exception\"}"));
        assertEquals(2, error.getType());
        assertEquals("Lead not found", error.getMessage(context));
    }

    @Test
    public void authenticationFailuresLogOutInsteadOfReporting() {
        // Each refusal is tried in turn: a 403 with an empty body, a 500 whose Message asks for
        // authentication, and a 500 whose ExceptionType is AuthenticationException.
        for (NetworkException refused : new NetworkException[]{serverError(403, ""),
                serverError(500, "{\"Message\":\"Authentication is required\"}"),
                serverError(500, "{\"Message\":\"x\",\"ExceptionType\":\"System.Security.Authentication.AuthenticationException\"}")}) {
            // A session is stored and reported is cleared before each case, so each case must
            // itself remove the session, start LoginActivity and skip the hook.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_session", "k").commit();
            reported = null;
            assertNull(fail(refused));
            assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("pref_session"));
            assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void anErrorWithoutMessageShowsTheGeneralText() {
        // A SpiceException with a null message still gets type 2 and falls back to the general
        // network error string.
        NetworkError error = fail(new SpiceException((String) null));
        assertEquals(2, error.getType());
        assertEquals(context.getString(R.string.error_network_general), error.getMessage(context));
    }
}
