/*
 * Tests ApkHackHelper under Robolectric by installing the app's own package with chosen
 * certificates, then reading its verdicts. Each test calls install first, which replaces the
 * package seen through the shared context. It then checks either the report string from
 * checkSignature or the boolean from checkSignature1. The report starts with "0$" on a match and
 * "1$" otherwise, then gives the SDK level. One test shadows the package manager and lowers
 * SDK_INT to reach the pre-API-28 path that reads signatures. The last test pins the hex format of
 * the SHA-1 helpers.
 */
package beltaren.appon.com.anitimodhack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApkHackHelperTest {

    private static final Signature CERT = new Signature("cert".getBytes());
    /**
     * The tests expect this to equal the SHA-1 that getSHA1 computes over CERT's bytes, since the
     * valid report repeats it after "#SHA1:".
     */
    private static final String KEY = "CD1B5069963D9878F92F1CFBE77F8912CDD5B2ED";
    /**
     * A key that differs from CERT's SHA-1, so every check against it must fail.
     */
    private static final String OTHER = "0000000000000000000000000000000000000000";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Installs the app's package as the device would, with these certificates. */
    private void install(Signature[] history, Signature[] signatures) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Cleared first so a null history installs a package with no signing info at all, which
        // drives the exception report.
        info.signingInfo = null;
        if (history != null) {
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(history);
        }
        // The pre-API-28 path reads this array, so tests on API 35 leave it null.
        info.signatures = signatures;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void reportsWhetherTheCertificateMatchesTheKey() throws Exception {
        install(new Signature[] {CERT}, null);
        // The expected strings assume the runner's default SDK_INT of 35.
        assertEquals("0$SDK:35#KEYTOCHECK:" + KEY + "#SHA1:" + KEY + "#VALID_APK#",
                ApkHackHelper.checkSignature(context, KEY));
        String report = ApkHackHelper.checkSignature(context, OTHER);
        assertTrue(report, report.startsWith("1$") && report.endsWith("#IN_VALID_APK#"));
    }

    @Test
    public void reportsAMissingCertificateOrAFailure() throws Exception {
        install(new Signature[0], null);
        // An empty signer list gives its own report instead of an exception.
        assertEquals("1$SDK:35#SIGN_LEGTH_LESS#", ApkHackHelper.checkSignature(context, KEY));
        install(null, null);
        String report = ApkHackHelper.checkSignature(context, KEY);
        // With signingInfo null the helper catches the failure, so the text after "EX:" is not
        // fixed.
        assertTrue(report, report.startsWith("1$SDK:35#EX:") && report.endsWith("#"));
    }

    /** A device's package manager fills signatures only when GET_SIGNATURES is asked for. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class FlagsPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageInfo(String name, int flags) throws PackageManager.NameNotFoundException {
            PackageInfo info = super.getPackageInfo(name, flags);
            // Without this line the pre-28 test would pass even if the helper never requested
            // GET_SIGNATURES.
            if ((flags & PackageManager.GET_SIGNATURES) == 0) info.signatures = null;
            return info;
        }
    }

    @Test
    @Config(shadows = FlagsPackageManager.class)
    public void reportsFromSignaturesBeforeApi28() throws Exception {
        // Restored in finally so that a failed assertion does not leave later tests running at
        // level 27.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            install(null, new Signature[] {CERT});
            assertTrue(ApkHackHelper.checkSignature1(context, KEY));
            // On this path the report labels the key "keyToCheck", not "KEYTOCHECK".
            assertEquals("0$SDK:27#keyToCheck:" + KEY + "#SHA1:" + KEY + "#VALID_APK#",
                    ApkHackHelper.checkSignature(context, KEY));
            install(null, null);
            assertEquals("1$SDK:27#ARRAY_NULL#", ApkHackHelper.checkSignature(context, KEY));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void verifiesTheCertificate() throws Exception {
        install(new Signature[] {CERT}, null);
        assertTrue(ApkHackHelper.checkSignature1(context, KEY));
        assertFalse(ApkHackHelper.checkSignature1(context, OTHER));
        install(null, null);
        // With no signing info the boolean check returns false rather than throwing.
        assertFalse(ApkHackHelper.checkSignature1(context, KEY));
    }

    @Test
    public void givesTheSha1AsUppercaseHex() {
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", ApkHackHelper.getSHA1("abc".getBytes()));
        // The byte -1 becomes "FF", so each byte is read as unsigned and gives two uppercase
        // digits.
        assertEquals("FF", ApkHackHelper.bytesToHex(new byte[] {-1}));
        assertEquals("", ApkHackHelper.bytesToHex(new byte[0]));
    }
}
