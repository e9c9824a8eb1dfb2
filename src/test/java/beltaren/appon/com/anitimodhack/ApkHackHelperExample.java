package beltaren.appon.com.anitimodhack;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: Robolectric, as the device, installs the app signed with the DER certificate
 * given as -Dcert=FILE, then the app checks it against -Dkey=KEY.
 * Run: mvn -B test -Dtest=ApkHackHelperExample -Dcert=FILE -Dkey=KEY
 */
@RunWith(RobolectricTestRunner.class)
public class ApkHackHelperExample {

    @Test
    public void run() throws Exception {
        // The host's part: the system fills signingInfo from the APK's certificate on API 28+.
        Context context = RuntimeEnvironment.getApplication();
        // The package manager already holds this app's entry, so start from it and only attach the
        // certificate before reinstalling.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {
                new Signature(Files.readAllBytes(Paths.get(System.getProperty("cert"))))});
        shadowOf(context.getPackageManager()).installPackage(info);

        // The app's part.
        String key = System.getProperty("key");
        // The same key goes to both checks, so the text report and the boolean can be compared.
        System.out.println(ApkHackHelper.checkSignature(context, key));
        System.out.println(ApkHackHelper.checkSignature1(context, key));
    }
}
