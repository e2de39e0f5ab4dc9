/*
 * Collects the messages a connector sends so that tests can wait for the final state and inspect
 * its obj. The handler uses the looper of the thread that builds it, so messages from a connection
 * thread are queued and handled only when awaitFinal idles the main looper. Messages sent on that
 * looper's own thread are handled at once, and both paths end in didHandleDirectMessage.
 */
package com.melvolix.game20160714123013;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.net.ServerSocket;
import java.util.ArrayList;

/**
 * Test handler on the main looper: records what and obj of every message, queued or direct, and
 * idles the main looper while a test waits for them.
 */
public class GSBaseTestHandler extends GLHandler {

    /**
     * Both lists are written only on the looper's thread and read by awaitFinal on that same
     * thread, so no locking is used.
     */
    public final ArrayList<Integer> whats = new ArrayList<Integer>();
    public final ArrayList<Object> objs = new ArrayList<Object>();

    @Override
    public void handleMessage(Message msg)
    {
        // Sends queued messages into the same record as direct ones.
        didHandleDirectMessage(msg);
    }

    @Override
    public void didHandleDirectMessage(Message msg)
    {
        whats.add(msg.what);
        objs.add(msg.obj);
    }

    //等到收到一个非progress的消息，返回其what
    public int awaitFinal() throws InterruptedException
    {
        // After 10 s, the wait returns the last what even if it is a progress message; with no
        // message at all, whats.get(-1) throws IndexOutOfBoundsException.
        long endTicket = System.currentTimeMillis() + 10000;
        // Progress messages do not end the wait; any other what does, including a size reported by
        // the size getter.
        while ((whats.isEmpty() || lastWhat() == GSBaseHTTPConnector.kConnectionState.progress.value()) && System.currentTimeMillis() < endTicket)
        {
            // idle delivers the messages queued by the connection thread, and the short sleep
            // gives that thread time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return lastWhat();
    }

    public int lastWhat()
    {
        return whats.get(whats.size() - 1);
    }

    public Object lastObj()
    {
        return objs.get(objs.size() - 1);
    }

    //一个没有服务在监听的本机端口
    public static String closedPortURL() throws Exception
    {
        // Port 0 lets the system choose a free port, and closing the socket leaves that port with
        // no listener.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

}
