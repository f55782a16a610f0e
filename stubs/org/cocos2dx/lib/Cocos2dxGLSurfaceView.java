/*
 * Stand-in for Cocos2d-x's org.cocos2dx.lib.Cocos2dxGLSurfaceView (the game engine's GL view, made
 * by the engine's game Activity). Only what the bridge calls: getInstance() and queueEvent(Runnable).
 * No OpenGL here: the view owns one background thread named "GLThread" that runs queued events one
 * at a time, in order, as the engine's GL thread would.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxGLSurfaceView extends View {

    private static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

    private final ExecutorService glThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "GLThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The game Activity makes the view; from then on getInstance() returns it. */
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        mCocos2dxGLSurfaceView = this;
    }

    /** The view of the running game; null until the game Activity has made one. */
    public static Cocos2dxGLSurfaceView getInstance() {
        return mCocos2dxGLSurfaceView;
    }

    /** Runs the event on the GL thread, after the events queued before it. */
    public void queueEvent(Runnable event) {
        glThread.execute(event);
    }
}
