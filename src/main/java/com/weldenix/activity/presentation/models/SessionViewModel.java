package com.weldenix.activity.presentation.models;

/**
 * Read-only contract exposing a session's email, entity id and session key.
 */
public interface SessionViewModel {
    String getEmail();
    int getEntityID();
    String getSessionKey();
}
