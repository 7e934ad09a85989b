/*
 * Passes each pjsua2 log entry's message text to Log.d under one fixed tag.
 */
package com.melvolin.esiatalk.utils;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class MyLogWriter extends LogWriter {
    private String TAG = "PJSIP LOGS";
    @Override
    public void write(LogEntry entry) {
        Log.d(TAG, entry.getMsg());
    }
}
