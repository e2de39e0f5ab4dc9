/*
 * Checks GSBasePermissionsChecker with Robolectric's shadow application: it must return only the
 * permissions not granted, in the order given, and an empty list when called with no arguments.
 */
package com.melvolix.game20160714123013;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GSBasePermissionsCheckerTest {

    @Test
    public void returnsPermissionsNotGrantedInOrder()
    {
        Application application = RuntimeEnvironment.getApplication();
        // Only CAMERA is granted, so it has to be removed from the middle of the list.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        GSBasePermissionsChecker checker = new GSBasePermissionsChecker(application);

        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS),
                checker.getPermissionsNeedToRequestedWithPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS));
        // An empty varargs call must return an empty list.
        assertEquals(0, checker.getPermissionsNeedToRequestedWithPermissions().size());
    }

}
