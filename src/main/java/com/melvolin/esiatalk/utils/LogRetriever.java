/*
 * Runs logcat as a child process and turns its output into text. Each public method starts its own
 * process with -d, so logcat dumps its buffer and exits, and the read loop ends at end of stream.
 * getLogCat returns the whole dump with line breaks, or null on failure; the other two keep only
 * lines containing this process id and return whatever they collected on error.
 */
package com.melvolin.esiatalk.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class LogRetriever {
    private static final String TAG = LogRetriever.class.getCanonicalName();
    /**
     * Character buffer size given to the BufferedReader in getLogCat only.
     */
    static final int BUFFER_SIZE = 1024;

    /**
     * Decimal text of this process's pid, read once when the class loads and used below as a
     * substring filter.
     */
    private static final String processId = Integer.toString(android.os.Process.myPid());


    /**
     * Starts logcat with -d, so it dumps the current buffer and exits, and the read loop below ends
     * when its output stream closes.
     */
    public static String getLogCat() {

//The Logcat arguments to read the log in "time" format
        String[] logCatArgs = new String[]{"logcat", "-d", "-v", "time"};

        String logOutput = null;

        java.lang.Process logcatProc;
        try {
            logcatProc = Runtime.getRuntime().exec(logCatArgs);
        }
        catch (IOException e) {
            return logOutput;   // Return null on exception
        }

        BufferedReader reader = null;

        try {

            // readLine strips line terminators, so each line gets the platform separator appended
            // again.
            String separator = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder();

            reader = new BufferedReader(
                    new InputStreamReader(logcatProc.getInputStream()), BUFFER_SIZE
            );

            String line;

             // Read until there are no more lines in the Logcat "file"
            while ( null != (line = reader.readLine()) ){

                sb.append(line);
                sb.append(separator);
            }

            // Set only after the loop ends normally; an IOException mid-read skips this, so the
            // method returns null and the partial text is dropped.
            logOutput = sb.toString();
        }
        catch (IOException e) {
            // Ignore read errors; null is returned
        }
        finally {
            if (null != reader){
                try {
                    reader.close();
                }

                // Ignore all IO exceptions closing the buffer
                catch(IOException e){}
            }
        }

        return logOutput;
    }



    public static StringBuilder getCurrentProcessLog(){
        StringBuilder logcat = new StringBuilder();
        try {
            String[] args = new String[] { "logcat", "-v" , "threadtime"};
            java.lang.Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                // Plain substring test: with pid 1234, a line containing 12345 also matches.
                if (line.contains(processId)) {
                    // Lines are appended with no separator, so the result is one run-on string.
                    logcat.append(line) ;
                }
            }
        } catch (IOException e) {
            android.util.Log.e(TAG,"getCurrentProcessLog failed",e);
        }
        return logcat;
    }

    public static StringBuilder showLogProcess() {
        StringBuilder logcat2 = new StringBuilder();
        BufferedReader reader = null;
        try
        {

            java.lang.Process mProcess = Runtime.getRuntime().exec("logcat -d SipService");

            reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (line.contains(processId)) {
                    logcat2.append(line) ;
                }
            }
        }
        catch (Exception e) {
            // Any exception ends reading, and the lines gathered so far are still returned.
            e.printStackTrace();
        }

        return logcat2;

    }
}
