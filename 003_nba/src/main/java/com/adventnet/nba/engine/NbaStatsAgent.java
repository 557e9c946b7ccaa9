/*
 * Exposes read-only engine statistics through one eagerly created instance. Most getters return
 * counters kept as static fields on NbaEngine, or JVM memory figures. Others walk the engine's
 * session list and add up cache sizes from each session's store. The elapsed-time getters turn
 * stored timestamps into ages, and treat zero as never set.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.data.RecordKey;

public class NbaStatsAgent {

	/**
	 * Created by the static initializer when the class loads, so getInstance never returns null
	 * and needs no locking.
	 */
	private static NbaStatsAgent nbastatsOne = null;

	static {
		nbastatsOne = new NbaStatsAgent();
	}

	private NbaStatsAgent() {
	}

	public static NbaStatsAgent getInstance() {
		return nbastatsOne;
	}

	public long getBootOn() {
		return NbaEngine.stats_booton;
	}

	public long getBootSpan() {
		// Gives the age since boot, in milliseconds when stats_booton holds a currentTimeMillis
		// stamp. A stamp of 0 means the engine has not booted and gives 0. For example, a stamp of
		// 1000 read at 4000 gives 3000.
		return (getBootOn() == 0) ? 0 : (System.currentTimeMillis() - getBootOn());
	}

	/**
	 * Delegates to the Translator singleton, passing fmt through unchanged.
	 */
	public long getOutputs(int fmt) {
		return Translator.getInstance().getOutputs(fmt);
	}

	public long getRecordOverflows() {
		return NbaEngine.stats_recdoverflows;
	}

	public long getResourceOverflows() {
		return NbaEngine.stats_rsrcoverflows;
	}

	public long getEventKeyOverflows() {
		return NbaEngine.stats_ekeyoverflows;
	}

	public long getEventsInserted() {
		return NbaEngine.stats_eventsinserted;
	}

	public long getEventsDropped() {
		return NbaEngine.stats_eventsdropped;
	}

	public long getQueryUrlApproxd() {
		return NbaEngine.stats_qurlapproxd;
	}

	public long getMinEventsInserted() {
		return NbaEngine.stats_insertminevents;
	}

	public long getMaxEventsInserted() {
		return NbaEngine.stats_insertmaxevents;
	}

	public long getInsertedCounts() {
		return NbaEngine.stats_insertcount;
	}

	/**
	 * Sums, over every session, the size of the record line stored under the RecordKey for stream
	 * stm, so sessions holding 3 and 4 records give 7. An exception from any session throws away
	 * the partial sum and returns 0.
	 */
	public long getRecords(int stm) {
		try {
			long records = 0;
			RecordKey rkey = new RecordKey(new Integer(stm));
			NbaSession[] sesslist = NbaEngine.getInstance().getSessionList();
			for (int i = 0; i < sesslist.length; i++) {
				records += sesslist[i].getStore().getRecordCache().get(rkey).size();
			}
			return records;
		} catch (Exception ex) {
		}
		return 0;//No I18n
	}

	/**
	 * Counts resource cache entries across all sessions. Like the other summing getters, it
	 * returns 0 on any exception.
	 */
	public long getResources() {
		try {
			long size = 0;
			NbaSession[] sesslist = NbaEngine.getInstance().getSessionList();
			for (int i = 0; i < sesslist.length; i++) {
				size += sesslist[i].getStore().getResourceCache().size();
			}
			return size;
		} catch (Exception ex) {
		}
		return 0;//No I18n
	}

	/**
	 * Counts the events held in every session's event cache, while getEventKeys counts that
	 * cache's keys. Both fall back to 0 on an exception.
	 */
	public long getEvents() {
		try {
			long size = 0;
			NbaSession[] sesslist = NbaEngine.getInstance().getSessionList();
			for (int i = 0; i < sesslist.length; i++) {
				size += sesslist[i].getStore().getEventCache().events();
			}
			return size;
		} catch (Exception ex) {
		}
		return 0;//No I18n
	}

	public long getEventKeys() {
		try {
			long size = 0;
			NbaSession[] sesslist = NbaEngine.getInstance().getSessionList();
			for (int i = 0; i < sesslist.length; i++) {
				size += sesslist[i].getStore().getEventCache().size();
			}
			return size;
		} catch (Exception ex) {
		}
		return 0;//No I18n
	}

	/**
	 * pendingsize and pendingevents are summed separately, giving pending streams and pending
	 * events across all sessions.
	 */
	public long getPendingStreams() {
		try {
			long size = 0;
			NbaSession[] sesslist = NbaEngine.getInstance().getSessionList();
			for (int i = 0; i < sesslist.length; i++) {
				size += sesslist[i].getStore().getEventCache().pendingsize();
			}
			return size;
		} catch (Exception ex) {
		}
		return 0;//No I18n
	}

	public long getPendingEvents() {
		try {
			long size = 0;
			NbaSession[] sesslist = NbaEngine.getInstance().getSessionList();
			for (int i = 0; i < sesslist.length; i++) {
				size += sesslist[i].getStore().getEventCache().pendingevents();
			}
			return size;
		} catch (Exception ex) {
		}
		return 0;//No I18n
	}

	/**
	 * Asks each session's event cache to write itself to the test log. Unlike the getters, a
	 * failure is printed and stops the loop at that session.
	 */
	public void showEventCache() {
		try {
			NbaSession[] sesslist = NbaEngine.getInstance().getSessionList();
			for (int i = 0; i < sesslist.length; i++) {
				sesslist[i].getStore().getEventCache().toTestLog();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * These three getters report the JVM heap figures from Runtime, in bytes.
	 */
	public long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	public long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	public long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	/**
	 * Returns the task count of the engine's scheduler work group, or 0 if it can't be read.
	 */
	public long getNbaTasks() {
		try {
			return NbaEngine.getInstance().getSchedulerTask().tasks();
		} catch (Exception ex) {
		}
		return 0;//No I18n
	}

	public long getProcessRuns() {
		return NbaEngine.stats_processruns;
	}

	public long getInsertRuns() {
		return NbaEngine.stats_insertruns;
	}

	public long getProcessLastOn() {
		return NbaEngine.stats_processlaston;
	}

	public long getInsertLastOn() {
		return NbaEngine.stats_insertlaston;
	}

	/**
	 * Returns the milliseconds since the last process run, or 0 if none has been recorded.
	 * getInsertElapsed applies the same rule to inserts.
	 */
	public long getProcessElapsed() {
		return (getProcessLastOn() == 0) ? 0 : (System.currentTimeMillis() - getProcessLastOn());
	}

	public long getInsertElapsed() {
		return (getInsertLastOn() == 0) ? 0 : (System.currentTimeMillis() - getInsertLastOn());
	}

	public long getProcessExceptions() {
		return NbaEngine.stats_processexceptions;
	}

	public long getInsertExceptions() {
		return NbaEngine.stats_insertexceptions;
	}

	public long getEventsIgnored() {
		return NbaEngine.stats_eventsignored;
	}

	public long getFlowsDiscarded() {
		return NbaEngine.stats_flowsdiscarded;
	}
}
