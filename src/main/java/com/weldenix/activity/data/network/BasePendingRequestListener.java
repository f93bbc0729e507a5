/*
 * Turns RoboSpice request failures into NetworkError values for subclasses, and sends the user to
 * the login screen when the server signals a missing or refused login.
 * onRequestFailure(SpiceException) sorts each failure by exception type. For Retrofit failures it
 * also checks the HTTP status and the parsed error body. Every path except the login redirects
 * ends in the abstract onRequestFailure(NetworkError). The Context from the constructor or
 * setContext is used only by the redirect, so with a null Context an auth failure is dropped
 * without reaching the subclass.
 */
package com.weldenix.activity.data.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.weldenix.activity.controllers.BaseModuleAddEditActivity;
import com.weldenix.activity.controllers.LoginActivity;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.SimpleModuleAddEditActivity;
import com.weldenix.activity.controllers.SpicedActivity;
import com.weldenix.activity.controllers.SpicedController;
import com.weldenix.activity.data.network.dto.error.VeetroException;
import com.weldenix.activity.util.ViewHelper;

import retrofit.RetrofitError;

public abstract class BasePendingRequestListener<RESULT> implements PendingRequestListener<RESULT> {

    /**
     * HTTP status treated as a lost login before the response body is read.
     */
    public static final int CODE_FORBIDDEN = 403;
    /**
     * May be null; only redirectToLogin uses it, to start LoginActivity and show the toast.
     */
    private Context mContext;

    public BasePendingRequestListener(Context context) {
        mContext = context;
    }

    /**
     * Lets a listener built without a Context get one later, as the case and event listeners do
     * when a presenter is set.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        NetworkError networkError;
        if (spiceException instanceof NetworkException) {
            // Only a Retrofit cause carries a response whose status and body can be inspected; any
            // other network cause becomes a server error with the exception's message.
            if (spiceException.getCause() instanceof RetrofitError) {
                final RetrofitError retrofitError = ((RetrofitError) spiceException.getCause());
                // getResponse is null when no HTTP response arrived, so it is checked before the
                // status is read.
                if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == CODE_FORBIDDEN) {
                    redirectToLogin("You must be logged in to perform this function");
                    return;
                }
                try {
                    // Any exception from converting the body is caught below and becomes a server
                    // error with the SpiceException's message.
                    final VeetroException error = (VeetroException) retrofitError.getBodyAs(VeetroException.class);
                    if (error != null) {
                        final String message = error.getMessage();
                        final String exceptionType = error.getExceptionType();
                        // Three markers mean a lost login: an ExceptionType containing
                        // AuthenticationException, or a message equal, ignoring case, to either
                        // authentication text.
                        if ((!TextUtils.isEmpty(exceptionType) && exceptionType.contains("AuthenticationException"))
                                || (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("Authentication is required"))
                                || (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("Employee Authentication is required"))) {
                            redirectToLogin("You must be logged in to perform this function");
                            return;
                        } else if (!TextUtils.isEmpty(message) && message.contains("ACCESS DENIED")) {
                            redirectToLogin("You must be logged in to perform this function");
                            return;
                        } else {
                            networkError = new NetworkError(NetworkError.TYPE_SERVER, error.getMessage());
                        }
                    } else {
                        networkError = new NetworkError(NetworkError.TYPE_SERVER, spiceException.getMessage());
                    }
                } catch (final Exception e) {
                    networkError = new NetworkError(NetworkError.TYPE_SERVER, spiceException.getMessage());
                }
            } else {
                networkError = new NetworkError(NetworkError.TYPE_SERVER, spiceException.getMessage());
            }
        } else if (spiceException instanceof NoNetworkException) {
            networkError = new NetworkError(NetworkError.TYPE_NO_CONNECTION, "Please check your connection and try again later");
        } else if (spiceException instanceof RequestCancelledException) {
            networkError = new NetworkError(NetworkError.TYPE_CANCELLED, "Request has been cancelled");
        } else {
            // Unknown server error
            networkError = new NetworkError(NetworkError.TYPE_SERVER, spiceException.getMessage());
        }
        // Reached only when no redirect happened, so subclasses see every non-login failure and
        // never the login ones.
        onRequestFailure(networkError);
    }

    protected abstract void onRequestFailure(final NetworkError networkError);

    /**
     * Called when there is no pending request to reattach to, so there is nothing to do.
     */
    @Override
    public void onRequestNotFound() {
        // IGNORE
    }

    private void redirectToLogin(final String message) {
        if (mContext != null) {
            ViewHelper.removeData(mContext);
            Intent intent = new Intent(mContext, LoginActivity.class);
            // CLEAR_TASK works only together with NEW_TASK; combined, they drop the existing
            // activities, so Back cannot return to the screen that failed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            // Picks the manager from whichever known activity or controller type the Context is;
            // any other Context leaves it null and skips the stop step.
            SpiceManager manager = null;
            if (mContext instanceof MainActivity) {
                final MainActivity act = (MainActivity) mContext;
                manager = act.getSpiceManager();
            } else if (mContext instanceof BaseModuleAddEditActivity) {
                final BaseModuleAddEditActivity baseActivity = (BaseModuleAddEditActivity) mContext;
                manager = baseActivity.getSpiceManager();
            } else if (mContext instanceof SimpleModuleAddEditActivity) {
                final SimpleModuleAddEditActivity baseActivity = (SimpleModuleAddEditActivity) mContext;
                manager = baseActivity.getSpiceManager();
            } else if (mContext instanceof SpicedActivity) {
                final SpicedActivity baseActivity = (SpicedActivity) mContext;
                manager = baseActivity.getSpiceManager();
            } else if (mContext instanceof SpicedController) {
                manager = ((SpicedController) mContext).getSpiceManager();
            }
            // Cancels outstanding requests before stopping the manager; a manager that isn't
            // started is left untouched.
            if (manager != null && manager.isStarted()) {
                manager.cancelAllRequests();
                manager.shouldStop();
            }
        }
    }
}
