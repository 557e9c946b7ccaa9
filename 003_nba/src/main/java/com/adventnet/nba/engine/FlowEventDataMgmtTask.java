/*
 * Runs as a background loop that caps table NBA_FE at a configured number of rows by deleting the
 * rows with the lowest EVIDs. It also deletes rows below the same EVID limit from NBA_FE_Util and
 * NBA_FE_SDAgg. Each pass opens a connection, works out the limit, deletes, closes everything and
 * sleeps. stop ends the loop by setting a flag and interrupting the sleep. The public static
 * counters record instances created and finalized, passes run and the time of the last pass.
 */
package com.adventnet.nba.engine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class FlowEventDataMgmtTask implements Runnable {
        
        /**
         * Shared by all instances and updated without locking.
         */
        public static long              news=0;
        public static long              gcs=0;
        
        public static long              runs=0;
        public static long              laston=0;
        
        private Thread         myThread=null;
        private boolean     isStopped=false;
        
        public FlowEventDataMgmtTask() {news++;}
        
        protected void finalize() {
                gcs++;
        }
        
        /**
         * Read once at the start of run, so a changed parameter only applies to a later run. A
         * missing or non-numeric value prints the error and falls back to 3600000 ms.
         */
        private long getSleepTime() {
                try {
                        Parameter param=(Parameter)ParameterCatalog
                                                                        .getInstance().get("DATAMGMTTASK_SLEEPTIME");
                        return Long.parseLong(param.getValue().trim());
                }
                catch (Exception ex) {
                        ex.printStackTrace();
                        return 3600000; // 60 mins.
                }
        }
       
        /**
         * Has effect only once run has recorded its thread and that thread is alive. The interrupt
         * cuts the sleep short, so the loop sees the flag at once rather than after a full sleep.
         */
        public void stop() {
                if (myThread!=null && myThread.isAlive()) {
                        isStopped=true;
                        try {myThread.interrupt();} catch(Exception ex){}
                }
        }
        
        public void run() {
                myThread=Thread.currentThread();
                long sleeptime=getSleepTime();
                // Stays 100000 when the parameter is missing or is not an int.
                int maxrows=100000;
                try {
                        Parameter param=(Parameter)ParameterCatalog
                                                                        .getInstance().get("NBA_FE_MAXROWS");
                        maxrows=Integer.parseInt(param.getValue());
                }
                catch(Exception ex) {ex.printStackTrace();}
                while (!isStopped) {
                        Connection conn=null;
                        Statement stmt=null;
                        ResultSet rset1=null, rset2=null, rset3=null;
                        try {
                                String query1="SELECT count(*), min(EVID)  FROM NBA_FE";
                                conn=RelationalAPI.getInstance().getConnection();
                                stmt=conn.createStatement();
                                rset1=stmt.executeQuery(query1);
                                rset1.next();
                                // The count is parsed from its text form, so whatever numeric type
                                // the driver returns for count(*) is accepted. delrows is how many
                                // rows exceed the cap, and it is zero or negative when none do.
                                int totrows=Integer.parseInt(rset1.getObject(1).toString());
                                int minevid=rset1.getInt(2), delrows=totrows-maxrows;
                                // The first guess assumes EVIDs are contiguous: with 100050 rows,
                                // a cap of 100000 and a minimum EVID of 1000, delrows is 50 and
                                // dellmt is 1050.
                                int dellmt=minevid+delrows, rows=0;
                                // move the delete limit forward until it covers the excess rows
                                while ( delrows > 0 ) {
                                        String query2="SELECT count(*) FROM NBA_FE WHERE EVID < ("+dellmt+")";
                                        rset2=stmt.executeQuery(query2);
                                        rset2.next();
                                        rows=Integer.parseInt(rset2.getObject(1).toString());
                                        // Gaps in EVID make the count fall short. If only 30 rows
                                        // lie below 1050 and the next EVID at or above it is 1100,
                                        // dellmt becomes 1100 + (50 - 30) = 1120 and the count is
                                        // taken again. The loop ends once the count reaches
                                        // delrows.
                                        if (delrows > rows) {
                                                String query3="SELECT min(EVID)  FROM NBA_FE"+
                                                                                        "  WHERE EVID >= ("+(dellmt)+")";
                                                rset3=stmt.executeQuery(query3);
                                                rset3.next();
                                                int _minevid_=rset3.getInt(1);
                                                dellmt=_minevid_ + (delrows - rows);
                                        }
                                        else {
                                                break;
                                        }
                                }
                                // All three tables use the same exclusive limit, so the helper
                                // tables lose the same EVID range as NBA_FE.
                                if (delrows > 0) {
                                        String q1="DELETE FROM NBA_FE WHERE EVID < ("+dellmt+")";
                                        stmt.execute(q1);
                                        
                                        String q2="DELETE FROM NBA_FE_Util WHERE EVID < ("+dellmt+")";
                                        stmt.execute(q2);
                                       
                                        String q4="DELETE FROM NBA_FE_SDAgg WHERE EVID < ("+dellmt+")";
                                        stmt.execute(q4);
                                }
                        }
                        catch (Exception ex) {
                                ex.printStackTrace();
                        }
                        finally {
                                // The connection and statements are closed every pass, each in its
                                // own try so a failing close skips neither the others nor the
                                // sleep, and a fresh connection is taken on the next pass.
                                try {if (rset1 != null) rset1.close();} catch(Exception ex) {ex.printStackTrace();}
                                try {if (rset2 != null) rset2.close();} catch(Exception ex) {ex.printStackTrace();}
                                try {if (rset3 != null) rset3.close();} catch(Exception ex) {ex.printStackTrace();}
                                try {if (stmt != null) stmt.close();} catch(Exception ex) {ex.printStackTrace();}
                                try {if (conn != null) conn.close();} catch(Exception ex) {ex.printStackTrace();}
                                try {
                                        // Counted even for a failed pass. An interrupt from stop
                                        // is swallowed here, and the while test then sees
                                        // isStopped.
                                        runs++;laston=System.currentTimeMillis();
                                        Thread.sleep(sleeptime);
                                }
                                catch(Exception e){}
                        }
                }       
        }
}
