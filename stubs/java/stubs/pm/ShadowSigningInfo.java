/*
 * Stand-in that gives SigningInfo back its real behaviour: Robolectric's own shadow of it answers
 * getApkContentsSigners and getSigningCertificateHistory from fields of its own, so the signers
 * the framework's package parser found (or the installed package's, TestBackend) read as null.
 * This shadow has no methods; given in @Config(shadows = ShadowSigningInfo.class) it replaces
 * Robolectric's, and the real class answers from its SigningDetails.
 */
package stubs.pm;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}
