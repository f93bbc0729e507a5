/*
 * Sends the sign-in DTO to the service and returns the parsed response. A malformed JSON body
 * becomes a null result instead of an exception.
 */
package com.weldenix.activity.data.network.sso;

import com.google.gson.JsonSyntaxException;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.util.DevLogger;

public class SignInWithGoogleRequest extends RetrofitSpiceRequest<GoogleSignInResponseDTO, WeldenixApiInterface> {

    private GoogleSignInRequestDTO requestDto;

    public SignInWithGoogleRequest(GoogleSignInRequestDTO requestDto){
        super( GoogleSignInResponseDTO.class, WeldenixApiInterface.class );
        this.requestDto = requestDto;
    }

    @Override
    public GoogleSignInResponseDTO loadDataFromNetwork() throws Exception {
        // Stays null if parsing fails, so callers must check for null before calling isSuccessful.
        GoogleSignInResponseDTO response = null;
        try {
            response = getService().signInWithGoogle( requestDto );
        } catch (JsonSyntaxException e) {
            // Only JSON syntax errors are swallowed here; network and other errors still propagate
            // to the request framework.
            DevLogger.d("SignInWithGoogleRequest", "response is null");
        }
        return response;
    }

}
