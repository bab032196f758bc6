/*
 * Loads an optional pipe-delimited access log into the access_log table, then prints each IP
 * address whose request count inside a time window exceeds a threshold. main reads either four
 * arguments (log file, start, duration, threshold) or three (start, duration, threshold). It
 * batch-inserts any parsed entries in one transaction on the Config connection, derives the window
 * end with getEndDate, and runs the grouped query on that same connection before closing it.
 */
package com.ef;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Parser {

	public static void main(String[] args) throws Exception {
        List<AccessLog> logs = null;
        Date startDate = null;
        Date endDate = null;
        String duration = null;
        Integer threshold = null;
        // Exactly four arguments means args[0] is a log file; any other count of three or more
        // reads start date, duration and threshold from args[0..2], so extra arguments are
        // ignored.
        if (args.length < 3){
            throw new Exception("Arguments must contains atleast thre parameters");
        }
        Connection con = Config.getCon();
        if (args.length == 4){
            logs = readAccessLogs(args[0]);
            startDate = getStartDateFromString(args[1]);
            duration = args[2];
            threshold = Integer.valueOf(args[3]);
            if (logs != null){
                System.out.println("Access log size is "+logs.size());
            }
        }
        else{
            startDate = getStartDateFromString(args[0]);
            duration = args[1];
            threshold = Integer.valueOf(args[2]);
        }

        PreparedStatement preparedStatement = null;
        try{
            if ((logs != null) && (logs.size() > 0)){
                System.out.println(String.format("About to persist %d records", logs.size()));
                // With auto-commit off, the batched rows become visible together at con.commit()
                // below.
                con.setAutoCommit(false);

                StringBuffer query = new StringBuffer();
                query.append("insert into access_log (id, ipAddress, requestTime) values (?, ?, ?)");
                preparedStatement = con.prepareStatement(query.toString());
                // Create a new batch
                for (AccessLog accessLog : logs) {
                    preparedStatement.setString(1, null);
                    preparedStatement.setString(2, accessLog.getIpAddress());
                    // Entries whose timestamp failed to parse carry a null date and are stored
                    // with a null requestTime.
                    preparedStatement.setTimestamp(3, accessLog.getDate() == null ? null : new java.sql.Timestamp(accessLog.getDate().getTime()));
                    preparedStatement.addBatch();
                }

                // executeBatch returns one update count per queued row, so the printed number is
                // the count of batched inserts.
                int[] executeBatch = preparedStatement.executeBatch();

                System.out.println(String.format("%d records successfully persisted", executeBatch.length));

                con.commit();

                preparedStatement.close();
            }

        }catch(Exception ex){
            System.out.println(ex);
        }finally{
            if (preparedStatement != null){
                preparedStatement.close();
            }
        }
        // This check runs after the insert, so a malformed start date still lets the log file be
        // persisted before main fails.
        if (startDate == null){
            throw new Exception("Start date must be in the format yyyy-MM-dd.HH:mm:ss");
        }
        endDate = getEndDate(startDate, duration);

        getFilteredAccessLogs(startDate, endDate, threshold, con);
        con.close();
    }

    private static void getFilteredAccessLogs(Date startDate, Date endDate, Integer threshold, Connection con) {
        // The threshold is concatenated in, but it came from Integer.valueOf and so is always a
        // number. BETWEEN includes both ends and HAVING uses a strict greater-than: with an hourly
        // window of 13:00:00 to 14:00:00 and threshold 100, an IP with exactly 100 requests is not
        // printed, and a request at 14:00:00 counts.
        String query = "select ipAddress from access_log where requestTime between ? and ? GROUP BY ipAddress HAVING count(ipAddress) > " + threshold;
        // Errors are printed rather than rethrown, so main still reaches con.close() afterwards.
        try (PreparedStatement preparedStatement = con.prepareStatement(query)) {
            preparedStatement.setTimestamp(1, new java.sql.Timestamp(startDate.getTime()));
            preparedStatement.setTimestamp(2, new java.sql.Timestamp(endDate.getTime()));
            ResultSet resulltSet = preparedStatement.executeQuery();
            while (resulltSet.next()) {
                System.out.println(resulltSet.getString("ipAddress"));
            }
        } catch (SQLException e) {
            System.out.println("SQL error occurred due to " + e);
        } catch (Exception e){
            e.printStackTrace();
            System.out.println("Error occurred due to "+e);
        }

    }

    private static Date getStartDateFromString(String startDate){
        try{
            // Command-line dates put a dot between date and time, e.g. 2017-01-01.13:00:00; on
            // failure null is returned and main rejects it.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss");
            return sdf.parse(startDate);
        }catch(Exception ex){
            System.out.println("Error occurred while parsing date " + startDate + " due to " + ex);
        }
        return null;
    }

    private static List<AccessLog> readAccessLogs(String fileName) throws IOException {
        List<AccessLog> result = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            // Every line is printed, and every non-blank line is split on '|', with the timestamp
            // in field 0 and the IP in field 1. A line without '|' throws and ends main.
            String line;
            while ((line = br.readLine()) != null) {
                System.out.println(line);
                if (!line.trim().equals("")){
                    String[] split = line.split("\\|");
                    AccessLog e = new AccessLog(split[1], getDateFromString(split[0]));
                    result.add(e);
                }

            }
        }
        return result;
    }

    private static Date getDateFromString(String startDate){
        try{
            // Log-file timestamps use a space and milliseconds, e.g. 2017-01-01 00:00:11.763,
            // unlike the command-line format.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            return sdf.parse(startDate);
        }catch(Exception ex){
            System.out.println("Error occurred while parsing date " + startDate + " due to " + ex);
        }
        return null;
    }

    /**
     * "hourly" adds one hour and "daily" adds 24 hours to the start; for example,
     * 2017-01-01.13:00:00 with hourly ends at 14:00:00. Any other duration, including null,
     * returns startDate itself, giving a zero-length window that matches only requests at exactly
     * that instant.
     */
    private static Date getEndDate(Date startDate, String duration){
        if (duration != null && duration.equals("hourly")){
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            c.add(Calendar.HOUR_OF_DAY, 1);
            System.out.println("End time is " + c.getTime().toString());
            return c.getTime();
        }else if (duration != null && duration.equals("daily")){
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            c.add(Calendar.HOUR_OF_DAY, 24);
            System.out.println("End time is " + c.getTime().toString());
            return c.getTime();
        }else{
            return startDate;
        }
    }

}
