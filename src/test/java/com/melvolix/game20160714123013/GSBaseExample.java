/*
 * Runs the library end to end against a real URL: a size query, a GET, a download into a file and
 * a permission check. Each request runs on its own thread and is awaited through a
 * GSBaseTestHandler that idles the main looper. The download resumes from the file's header when a
 * file left by an earlier run is longer than the header, and it prints progress as messages
 * arrive.
 */
package com.melvolix.game20160714123013;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Message;

import com.melvolix.game20160714123013.GSBaseHTTPConnector.kConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * The library's example, run by Robolectric as the Android host and left out of the test run:
 * the size of a URL by HEAD, its GET body, a resumable download of it and a permission check,
 * with the inputs given as -Dexample.* properties (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class GSBaseExample {

    //逗号分隔的列表，未给出时为空
    private static String[] listProperty(String name)
    {
        String value = System.getProperty(name, "");
        // An unset or empty property gives an empty array, because "".split(",") would give one
        // empty string.
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    @Test
    public void run() throws Exception
    {
        String url = System.getProperty("example.url", "");
        String path = new File(System.getProperty("example.output", "target/example-download.bin")).getAbsolutePath();
        String[] permissions = listProperty("example.permissions");
        String[] granted = listProperty("example.granted");

        //文件大小
        GSBaseTestHandler sizeHandler = new GSBaseTestHandler();
        new GSBaseHTTPFileSizeGetter().getFileSizeFromURLWithHandler(url, sizeHandler, true);
        // The size getter reports the size as the message's what, so awaitFinal returns the size
        // itself.
        System.out.println("size: " + sizeHandler.awaitFinal());

        //GET
        GSBaseTestHandler getHandler = new GSBaseTestHandler();
        new GSBaseHTTPConnector().getToURLWithHandler(url, getHandler, true);
        kConnectionState getState = kConnectionState.valueOf(getHandler.awaitFinal());
        // The obj of the final message holds the response.
        GSBaseHTTPResponse response = (GSBaseHTTPResponse)getHandler.lastObj();
        System.out.println("get: " + getState + ", type " + response.getContentType() + ", length " + response.contentBytes.length);

        //下载，文件中已有信息头时从中继续
        GSBaseHTTPDownloadFileHeaderInfo headerInfo = null;
        File file = new File(path);
        // A file no longer than the header has no downloaded bytes to keep, so headerInfo stays
        // null and the download starts over.
        if (file.length() > GSBaseHTTPDownloadFileHeaderInfo.kHeaderLength)
        {
            RandomAccessFile fileOperator = new RandomAccessFile(file, "r");
            headerInfo = GSBaseHTTPDownloadFileHeaderInfo.headInfoFromFileWithFileOperator(fileOperator);
            fileOperator.close();
            System.out.println("resume from byte " + headerInfo.getDownloadNextByteIndex());
        }
        // Overriding didHandleDirectMessage also catches queued messages, because
        // GSBaseTestHandler routes handleMessage to it.
        GSBaseTestHandler downloadHandler = new GSBaseTestHandler()
        {
            @Override
            public void didHandleDirectMessage(Message msg)
            {
                // super records the message; without it, awaitFinal would never see the final
                // state.
                super.didHandleDirectMessage(msg);
                if (msg.what == kConnectionState.progress.value())
                {
                    System.out.println("progress: " + ((GSBaseHTTPResponse)msg.obj).downloadProgress);
                }
            }
        };
        new GSBaseHTTPDownloaderCylinder().downloadFromURLWithHandler(url, path, headerInfo, downloadHandler, true);
        System.out.println("download: " + kConnectionState.valueOf(downloadHandler.awaitFinal()) + " into " + path);

        //权限
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric's shadow grants these permissions, so the checker lists only the others.
        shadowOf(application).grantPermissions(granted);
        System.out.println("to request: " + new GSBasePermissionsChecker(application).getPermissionsNeedToRequestedWithPermissions(permissions));
    }

}
