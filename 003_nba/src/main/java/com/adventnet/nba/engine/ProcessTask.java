/*
 * Runs one work group's processing loop on its own thread. Each pass walks every stream of the
 * group's work load across every session: it rationalizes and processes records or events, and
 * dequeues them when the insert mode asks. It then waits a configured time before the next pass.
 * The task registers in its NbaWork under its thread id, and on leaving it removes itself and
 * decrements the scheduler's count. It ends on stop, when there are no streams or no sessions, or
 * when a pass skips every stream.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.data.Event;
import com.adventnet.nba.data.Record;
import com.adventnet.nba.data.RecordKey;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.store.EventCache;
import com.adventnet.nba.store.EventLine;
import com.adventnet.nba.store.EventList;
import com.adventnet.nba.store.RecordCache;
import com.adventnet.nba.store.RecordLine;

import java.util.logging.Logger;

public class ProcessTask extends NbaTask {

	static private final Logger LOGGER = Logger.getLogger(ProcessTask.class.getName());

	/**
	 * Class-wide counters: instances built and finalized, loop passes, time of the last pass, and
	 * the skip count of the latest pass.
	 */
	public static long news = 0;
	public static long gcs = 0;
	public static long runs = 0;
	public static long laston = 0;
	public static long skips = 0;

	private Thread myThread = null;

	private boolean isStopped = false;

	/**
	 * Monitor used only for the timed wait between passes.
	 */
	private Object syncobj = null;

	public ProcessTask() {
		this.syncobj = new Object();
		news++;
	}

	@Override
	protected void finalize() {
		gcs++;
	}

	@Override
	public int getTask() {
		return NbaTask.PROCESS;
	}

	/**
	 * Reads the trimmed PROCESSTASK_SLEEPTIME parameter as the wait in milliseconds. A missing or
	 * unparsable value prints the error and falls back to 5.
	 */
	private long getSleepTime() {
		try {
			Parameter param = ParameterCatalog.getInstance().get("PROCESSTASK_SLEEPTIME");
			return Long.parseLong(param.getValue().trim());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 5l;
	}

	@Override
	public void stop() {
		// Acts only while the thread runs and has not already stopped itself, so the removal and
		// the scheduler decrement are not repeated. The interrupt breaks the wait between passes.
		if (this.myThread != null && this.myThread.isAlive() && !this.isStopped) {
			super.getWork().remove(super.getId());
			this.isStopped = true;
			try {
				this.myThread.interrupt();
			} catch (Exception ex) {
			}
			NbaEngine.getInstance().getSchedulerTask().decrement();
		}
	}

	@Override
	public void run() {
		this.myThread = Thread.currentThread();
		long sleeptime = getSleepTime();
		// The thread id becomes the task id, so it must be set before nbawork.add, which ignores
		// tasks without an id.
		super.setId(new Long(this.myThread.getId()));

		NbaWork nbawork = super.getWork();
		nbawork.add(this);
		Integer[] stmidlist = nbawork.getWorkLoad().getStreamList();
		// With no streams or no sessions there is nothing to do, so the task unregisters and ends
		// at once.
		if (stmidlist == null || stmidlist.length == 0) {
			nbawork.remove(super.getId());
			this.isStopped = true;
			NbaEngine.getInstance().getSchedulerTask().decrement();
			return;
		}
		NbaSession[] sesslist = nbawork.getSessionList();
		if (sesslist == null || sesslist.length == 0) {
			nbawork.remove(super.getId());
			this.isStopped = true;
			NbaEngine.getInstance().getSchedulerTask().decrement();
			return;
		}

		while (!this.isStopped) {
			try {
				int skip = bulkProcess(stmidlist, sesslist);
				ProcessTask.skips = skip;
				// every stream skipped: nothing left to process, so the task ends
				if (skip == stmidlist.length) {
					nbawork.remove(super.getId());
					this.isStopped = true;
					NbaEngine.getInstance().getSchedulerTask().decrement();
				}
			} catch (Exception ex) {
				// A failing pass is counted and printed but does not end the loop.
				NbaEngine.stats_processexceptions++;
				ex.printStackTrace();
			} finally {
				try {
					NbaEngine.stats_processruns++;
					NbaEngine.stats_processlaston = System.currentTimeMillis();
					ProcessTask.runs++;
					ProcessTask.laston = System.currentTimeMillis();
					// The wait is skipped once the task has stopped, so the loop exits at once. An
					// interrupt from stop lands in the catch below, and the loop condition then
					// ends the task.
					if (!this.isStopped) {
						synchronized (this.syncobj) {
							this.syncobj.wait(sleeptime);
						}
					}
				} catch (Exception iex) {
					iex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns how many streams were skipped this pass: null ids, streams that don't resolve,
	 * streams whose state isn't 1, and streams that are both empty and inactive. For example, with
	 * three streams where one is null and two resolve in state 0, the result is 3 and run ends the
	 * task.
	 */
	private int bulkProcess(Integer[] stmidlist, NbaSession[] sesslist) {
		int skip = 0;

		for (int i = 0; i < stmidlist.length; i++) {

			if (stmidlist[i] == null) {
				skip++;
				continue;
			}

			Stream stm = StreamCatalog.getInstance().getResolvedStream(stmidlist[i]);

			if (stm == null || stm.getState().intValue() != 1) {
				skip++;
				continue;
			}

			// Counted as skipped but, with no continue, still processed on this pass.
			if (stm.isEmpty() && !stm.isActive()) {
				skip++;
			}

			// pmode 1 processes every unprocessed item, pmode 0 only items whose own process flag
			// is 1, and pmode -1 none. imode -2 dequeues items as soon as they are processed or
			// passed over.
			int pmode = stm.getProcessMode();
			int imode = stm.getInsertMode();

			for (int j = 0; j < sesslist.length; j++) {

				if (sesslist[j] == null) {
					continue;
				}

				// Type 2 streams hold records in each session's record cache; type 1 streams hold
				// events, handled further down.
				if (stm.getType().intValue() == 2) {

					RecordCache recCache = sesslist[j].getStore().getRecordCache();
					if (recCache == null) {
						continue;
					}

					RecordLine rline = recCache.get(new RecordKey(stmidlist[i]));
					if (rline == null) {
						continue;
					}

					try {
						Object[] rlist = rline.getList();
						if (rlist == null || rlist.length == 0) {
							continue;
						}

						for (int k = 0; k < rlist.length; k++) {

							Record r = (Record) rlist[k];
							if (r == null || !r.isReady()) {
								continue;
							}

							// process modes
							if (!r.isRationalized() && r.getRationalize() == 1) {
								sesslist[j].rationalize(r);
								r.setRationalized();
							}

							if (!r.isProcessed() && (pmode == 1
									|| (r.getProcess() == 1 && pmode == 0))) {
								sesslist[j].process(r);
								r.setProcessed();
								RecordCache.recdsprocessed++;
								stm.recdsprocessed++;
							}

							// An item moves on once it is processed, or under pmode 0 when its
							// flag is 2, or under pmode -1. For example, with pmode 0 a record
							// flagged 2 is not processed, is counted as skipped and, if imode is
							// -2, dequeued.
							if (r.isProcessed() || (r.getProcess() == 2
									&& pmode == 0)
									|| pmode == -1) {
								if (!r.isProcessed()) {// processing skipped
									RecordCache.recdsskipped++;
									stm.recdsskipped++;
								}
								if (imode == -2) {
									sesslist[j].deQueueFast(r, rline);
									if (!r.isInserted()) {
										RecordCache.recdsdropped++;
										stm.recdsdropped++;
									}
								}
							}
						}
					} catch (Exception ex) {
						// Any failure discards the whole record line for this stream and session.
						rline.clear();
						NbaEngine.stats_processexceptions++;
						ex.printStackTrace();
					}
				}

				else if (stm.getType().intValue() == 1) {

					EventCache eveCache = sesslist[j].getStore().getEventCache();
					if (eveCache == null) {
						continue;
					}

					try {
						// Pending events for the stream go through the same rationalize, process
						// and dequeue steps before the keyed event lines are handled.
						EventList evelist = eveCache.getPendingEventList(stmidlist[i]);
						Object[] pelist = (evelist == null) ? null : evelist.getList();
						if (pelist != null && pelist.length > 0) {
							for (int k = 0; k < pelist.length; k++) {
								Event pe = (Event) pelist[k];
								if (pe == null || !pe.isReady()) {
									continue;
								}
								if (!pe.isRationalized() && pe.getRationalize() == 1) {
									sesslist[j].rationalize(pe);
									pe.setRationalized();
								}

								if (!pe.isProcessed() && (pmode == 1
										|| (pe.getProcess() == 1
												&& pmode == 0))) {
									sesslist[j].process(pe);
									pe.setProcessed();
									EventCache.eventsprocessed++;
									stm.eventsprocessed++;
								}

								if (pe.isProcessed() || (pe.getProcess() == 2
										&& pmode == 0)
										|| pmode == -1) {
									if (!pe.isProcessed()) {
										EventCache.eventsskipped++;
										stm.eventsskipped++;
									}

									if (imode == -2) {
										sesslist[j].getStore().removePendingEvent(pe);
										if (!pe.isInserted()) {
											NbaEngine.stats_eventsdropped++;
											EventCache.eventsdropped++;
											stm.eventsdropped++;
										}
									}
								}
							}
						}
					} catch (Exception ex) {
						// A failure clears every pending event of this stream in this cache.
						eveCache.clearPendingEvents(stmidlist[i]);
						NbaEngine.stats_processexceptions++;
						ex.printStackTrace();
					}

					Object[] elinelist = eveCache.getList(1, stmidlist[i]);
					if (elinelist == null || elinelist.length == 0) {
						continue;
					}

					for (int k = 0; k < elinelist.length; k++) {

						EventLine eline = (EventLine) elinelist[k];
						if (eline == null) {
							continue;
						}

						// Empty lines are removed once neither their process ledger nor their
						// insert ledger holds anything. The test is repeated under the cache lock,
						// so a line that gained events or ledger entries in the meantime is kept.
						if (eline.isEmpty()) {
							GenLedger pledger = (GenLedger) eline.getProcessLedger();
							GenLedger iledger = (GenLedger) eline.getInsertLedger();

							if ((pledger == null || pledger.isClear()) && (iledger == null || iledger.isClear())) {
								synchronized (eveCache) {
									if (eline.isEmpty() && (pledger == null || pledger.isClear())
											&& (iledger == null || iledger.isClear())) {
										eveCache.remove(eline.getEventKey());
									}
								}
							}
							continue;
						}

						try {
							Event[] elist = eline.getList();
							if (elist == null || elist.length == 0) {
								continue;
							}

							for (int m = 0; m < elist.length; m++) {
								Event e = elist[m];
								if (e == null || !e.isReady()) {
									continue;
								}

								if (!e.isRationalized() && e.getRationalize() == 1) {
									sesslist[j].rationalize(e);
									e.setRationalized();
								}

								if (!e.isProcessed() && (pmode == 1
										|| (e.getProcess() == 1
												&& pmode == 0))) {
									sesslist[j].process(e);
									e.setProcessed();
									EventCache.eventsprocessed++;
									stm.eventsprocessed++;
								}

								if (e.isProcessed() || (e.getProcess() == 2
										&& pmode == 0)
										|| pmode == -1) {
									if (!e.isProcessed()) {
										EventCache.eventsskipped++;
										stm.eventsskipped++;
									}
									if (imode == -2) {
										sesslist[j].deQueueFast(e, eline);
										if (!e.isInserted()) {
											NbaEngine.stats_eventsdropped++;
											EventCache.eventsdropped++;
											stm.eventsdropped++;
										}
									}
								}
							}
						} catch (Exception ex) {
							// A failure clears only this event line; the stream's other lines
							// still run.
							eline.clear();
							NbaEngine.stats_processexceptions++;
							ex.printStackTrace();
						}
					}
				}
			}
		}
		return skip;
	}
}
