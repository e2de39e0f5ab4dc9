/*
 * Picks, from given permission names, those the app has not been granted, using
 * ContextCompat.checkSelfPermission against the application context.
 */
package com.melvolix.game20160714123013;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class GSBasePermissionsChecker {

    private final Context _context;

    public GSBasePermissionsChecker(Context context) {
        // Only the application context is kept, so a passed Activity is not retained by the
        // checker.
        _context = context.getApplicationContext();
    }

    //从传进来的权限中选出尚未被授予、需要请求的权限
    public ArrayList<String> getPermissionsNeedToRequestedWithPermissions(String... permissions)//可变长度数组
    {
        // Input order is kept and duplicates stay; no names give an empty list.
        ArrayList<String> permissionsNeedToRequested = new ArrayList<String>();

        for (String permission: permissions)
        {
            if (isPermissionNeedToRequested(permission))
            {
                permissionsNeedToRequested.add(permission);
            }
        }
        return permissionsNeedToRequested;
    }

    //权限是否需要请求
    private boolean isPermissionNeedToRequested(String permission)
    {
        // A permission counts as needing a request only when the check returns PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(_context, permission) == PackageManager.PERMISSION_DENIED;
    }

}
