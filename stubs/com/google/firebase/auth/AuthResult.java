/*
 * Stand-in for Firebase Authentication's AuthResult (not served by any registry): the result of
 * a successful sign-in. The app reads nothing from it.
 */
package com.google.firebase.auth;

/**
 * Declares no methods here; Firebase's AuthResult offers getUser().
 */
public interface AuthResult {
}
