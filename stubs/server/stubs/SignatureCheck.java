/*
 * Stand-in for the Android package manager's signature check by uid, which Robolectric answers
 * with a match for any two uids: as on a device, the packages behind the two uids are compared
 * by their signing certificates (an unknown uid has no package).
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignatureCheck extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected int checkSignatures(int uid1, int uid2) {
        String[] packages1 = getPackagesForUid(uid1);
        String[] packages2 = getPackagesForUid(uid2);
        if (packages1 == null || packages2 == null) {
            return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
        }
        return checkSignatures(packages1[0], packages2[0]);
    }
}
