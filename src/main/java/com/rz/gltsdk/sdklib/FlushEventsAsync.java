/*
 * Runs EventManager.flushEvents on an AsyncTask background thread, then clears the shared
 * in-progress flag under the flush lock so that endSession can start another flush.
 */
package com.rz.gltsdk.sdklib;

import android.os.AsyncTask;

public class FlushEventsAsync extends AsyncTask<Void, Void, Void> {
    public static boolean m_EventFlushInProgress = false;

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            LibManager.instance.m_EventManager.flushEvents();

            synchronized(LibManager.instance.m_FlushEventsSyncLock) {
                m_EventFlushInProgress = false;
            }
        } catch (Exception ex) {
        }
        return null;
    }
}
