/*
 * Holds one purchase session's record: identifiers, a date stamped at creation, the purchase, and
 * an ordered list of timestamped state entries. appendTrx_Logs keeps last_state in step with the
 * newest entry; setting the list directly does not update it. UserActionState supplies the state
 * strings that the entries carry.
 */
package com.melvolin.esiatalk.model;

import com.melvolin.esiatalk.utils.iab.Purchase;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class IabLogs {
    
    private String iab_session_code;
    private String init_date;
    private String last_state;
    private String mdn;
    private String session_id;
    private Purchase trx_data;
    /**
     * Starts as an empty list; if setTrx_logs replaces it with null, appendTrx_Logs throws
     * NullPointerException.
     */
    private List<Logs> trx_logs;

    public IabLogs() {
        // Date only, taken from the device's default time zone, in date4j's token syntax rather
        // than SimpleDateFormat letters.
        init_date = DateTime.today(TimeZone.getDefault()).format("YYYY-MM-DD");
        trx_logs = new ArrayList<Logs>();
    }

    public String getIab_session_code() {
        return iab_session_code;
    }

    public void setIab_session_code(String iab_session_code) {
        this.iab_session_code = iab_session_code;
    }

    public String getInit_date() {
        return init_date;
    }

    public void setInit_date(String init_date) {
        this.init_date = init_date;
    }

    public String getLast_state() {
        return last_state;
    }

    public void setLast_state(String last_state) {
        this.last_state = last_state;
    }

    public String getMdn() {
        return mdn;
    }

    public void setMdn(String mdn) {
        this.mdn = mdn;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public Purchase getTrx_data() {
        return trx_data;
    }

    public void setTrx_data(Purchase trx_data) {
        this.trx_data = trx_data;
    }

    public List<Logs> getTrx_logs() {
        return trx_logs;
    }

    public void setTrx_logs(List<Logs> trx_logs) {
        this.trx_logs = trx_logs;
    }
    
    /**
     * The entry is stored before its state is copied, so after appending a Logs built with
     * IAB_LOG_BUY_FAILED, getLast_state returns that same string.
     */
    public void appendTrx_Logs (Logs trx_log) {
        this.trx_logs.add(trx_log);
        setLast_state(trx_log.getLog_state());
    }
    
    /**
     * Each constant's value is spelled exactly like its name, so the stored strings read the same
     * as the Java identifiers.
     */
    public static class UserActionState {
        public static final String IAB_LOG_BUY_REQ  =   "IAB_LOG_BUY_REQ";
        public static final String IAB_LOG_BUY_SUCCESS  =   "IAB_LOG_BUY_SUCCESS";
        public static final String IAB_LOG_BUY_CONSUMED  =   "IAB_LOG_BUY_CONSUMED";
        public static final String IAB_LOG_BUY_CONSUMED_FAILED  =   "IAB_LOG_BUY_CONSUMED_FAILED";
        public static final String IAB_LOG_BUY_FAILED  =  "IAB_LOG_BUY_FAILED" ;
        public static final String IAB_LOG_TOPUP_CONF_API_TIMEOUT_ERR   =   "IAB_LOG_TOPUP_CONF_API_TIMEOUT_ERR";
        public static final String IAB_LOG_TOPUP_CONF_API_SERVER_ERR    =   "IAB_LOG_TOPUP_CONF_API_SERVER_ERR";
        public static final String IAB_LOG_TOPUP_CONF_API_EMPTY_ERR =   "IAB_LOG_TOPUP_CONF_API_EMPTY_ERR";
        public static final String IAB_LOG_TRX_FINISHED =   "IAB_LOG_TRX_FINISHED";
        
    }

    /**
     * One timestamped state entry; the timestamp is taken when the entry is constructed, not when
     * it is appended.
     */
    public static class Logs {
        
        /**
         * Uses date4j tokens, like the session date, but adds the time of day.
         */
        private static final String DATE_FORMAT =   "YYYY-MM-DD hh:mm:ss";
        
    	private String log_datetime;
        private String log_state;
        private String log_message;
        
        /**
         * The message defaults to "Request Buy" whatever state is passed in.
         */
        public Logs (String state) {
        	log_datetime = DateTime.now(TimeZone.getDefault()).format(DATE_FORMAT);
        	log_state = state;
        	log_message = "Request Buy";
        }
        
        public Logs (String state, String message) {
        	log_datetime = DateTime.now(TimeZone.getDefault()).format(DATE_FORMAT);
        	log_state = state;
        	log_message = message;
        }
        
        public String getLog_datetime() {
            return log_datetime;
        }

        public void setLog_datetime(String log_datetime) {
            this.log_datetime = log_datetime;
        }

        public String getLog_state() {
            return log_state;
        }

        public void setLog_state(String log_state) {
            this.log_state = log_state;
        }

        public String getLog_message() {
            return log_message;
        }

        public void setLog_message(String log_message) {
            this.log_message = log_message;
        }
        
        
        
    }
}
