// Stand-in for firebase-appcheck (not served by Maven Central).
package com.google.firebase.appcheck;

/**
 * Declares no create method, unlike the library's interface.
 */
public interface AppCheckProviderFactory {
}
