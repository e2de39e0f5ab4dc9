package com.melvolix.game20160714123013;

import android.util.Log;

/**
 * Writes the library's log lines through android.util.Log.
 */
public class GSBaseLog {

    /**
     * Every line goes out under this one tag, so filter logcat by it.
     */
    private static final String TAG = "GSBase";

    //输出错误日志
    public static void error(String text)
    {
        Log.e(TAG, text);
    }

}
