/*
 * Holds one log entry's client IP address and timestamp, set in the constructor and read through
 * getters only.
 */
package com.ef;

import java.util.Date;

public class AccessLog {

    private String ipAddress;
    private Date date;

    public AccessLog(String ipAddress, Date date) {
        this.ipAddress = ipAddress;
        this.date = date;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Date getDate() {
        return date;
    }
}
