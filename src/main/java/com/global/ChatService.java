package com.global;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service whose only job is to keep one background polling thread alive; binding returns an
 * empty binder that exposes nothing.
 */
public class ChatService extends Service {

    private IBinder binder = new ChatBinder();
    private Thread worker;

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startWorker();
        // return START_STICKY - tells the OS to recreate the service after it has enough
        // memory and call onStartCommand() again with a null intent.
         return START_STICKY;
    }

    /**
     * Synchronized with the null check so repeated start commands, including the null-intent
     * restart after START_STICKY, never spawn a second worker thread.
     */
    private synchronized void startWorker() {
        if (worker == null) {

            // polls continuously; after a failure waits five seconds and starts again
            worker = new Thread() {
                @Override public void run() {
                    // The loop has no exit, so the thread runs until the process dies; only a
                    // thrown exception triggers the pause.
                    for(;;) {
                        try {
                            pollOnce();
                        } catch ( Exception e ) {
                            try {
                                Thread.sleep( 5 * 1000 );
                            } catch ( InterruptedException ie ) {
                            }
                        }
                    }
                }
            };

            worker.start();
        }
    }

    private void pollOnce() {

    }

    public class ChatBinder extends Binder {
    }
}
