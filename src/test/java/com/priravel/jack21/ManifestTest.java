/*
 * Checks that the app's manifest declares the C2D_MESSAGE permission named by the generated
 * Manifest class, with signature protection.
 */
package com.priravel.jack21;

import static org.junit.Assert.assertEquals;

import android.content.pm.PermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void manifestDeclaresTheC2dMessagePermission() throws Exception {
        PermissionInfo permission = RuntimeEnvironment.getApplication().getPackageManager()
                .getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
    }
}
