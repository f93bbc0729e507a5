/*
 * Hosts the login screen and builds the PendingIntent that brings the app back to it after an
 * OpenID authorization. createPostAuthorizationIntent copies only the non-null discovery document,
 * domain, email and password into extras under the public key constants. onCreate lays out the
 * screen, tints the background image, makes the status bar translucent on KitKat and later, and
 * leaves lock-task mode when pinning is on.
 */
package com.weldenix.activity.controllers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.weldenix.activity.R;
import com.weldenix.activity.util.CosuUtils;
import com.weldenix.activity.util.SdkUtils;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationServiceDiscovery;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    public static String EXTRA_AUTH_SERVICE_DISCOVERY = "authServiceDiscovery";
    public static String ARGS_DOMAIN = "login_domain";
    public static String ARGS_EMAIL = "login_email";
    public static String ARGS_PASS = "login_pass";

    public static PendingIntent createPostAuthorizationIntent(@NonNull Context context,
                                                              @NonNull AuthorizationRequest request,
                                                              @Nullable AuthorizationServiceDiscovery discoveryDoc,
                                                              @Nullable String domain,
                                                              @Nullable String email,
                                                              @Nullable String pass) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (discoveryDoc != null) {
            // The discovery document is carried as its JSON text.
            intent.putExtra(EXTRA_AUTH_SERVICE_DISCOVERY, discoveryDoc.docJson.toString());
        }

        if (domain != null) {
            intent.putExtra(ARGS_DOMAIN, domain);
        }

        if (email != null) {
            intent.putExtra(ARGS_EMAIL, email);
        }

        if (pass != null) {
            intent.putExtra(ARGS_PASS, pass);
        }

        // Using request.hashCode() as the request code keeps PendingIntents for different
        // authorization requests apart; with flags 0, an existing PendingIntent with the same code
        // and intent is returned unchanged, without its extras being updated.
        return PendingIntent.getActivity(context, request.hashCode(), intent, 0);
    }

    private ImageView mBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        initBackgroundImage();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Leaves screen pinning when it is active, only on Lollipop and later where stopLockTask
        // exists.
        if (SdkUtils.isAtLeastLollipop() && CosuUtils.isPinningOn(this)) {
            stopLockTask();
        }
    }

    /**
     * Applies the same MULTIPLY tint of intro_bg with graydark_darker that the intro pager uses on
     * its login page, so both screens look alike.
     */
    private void initBackgroundImage() {
        mBackground = (ImageView) findViewById(R.id.screen_bg);

        Drawable backgroundDrawable = this.getResources().getDrawable(R.drawable.intro_bg);
        Drawable wrapperDrawable = DrawableCompat.wrap(backgroundDrawable);
        wrapperDrawable = wrapperDrawable.mutate();
        DrawableCompat.setTintMode(wrapperDrawable, PorterDuff.Mode.MULTIPLY);
        DrawableCompat.setTint(wrapperDrawable,
                this.getResources().getColor(R.color.graydark_darker));

        mBackground.setImageDrawable(wrapperDrawable);
    }
}
