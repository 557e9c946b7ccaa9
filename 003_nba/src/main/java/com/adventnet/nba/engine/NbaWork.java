/*
 * Groups the threads of one work load as a ThreadGroup whose parent is the WorkLoad, and indexes
 * the tasks and sessions running in it. Tasks sit in a TreeMap keyed by Long id and sessions in
 * one keyed by Integer id, so the list getters return them in ascending id order. Both maps are
 * built on the first add, and the task map is dropped again once it is empty. The list and id
 * getters return null, not an empty array, when nothing is held.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.meta.WorkLoad;

import java.util.TreeMap;

public class NbaWork extends ThreadGroup {

	/**
	 * Class-wide counts of groups constructed and finalized; news minus gcs approximates the
	 * groups not yet collected.
	 */
	public static long news = 0;
	public static long gcs = 0;

	private TreeMap taskMap = null;
	private TreeMap sessMap = null;
	private Integer id = null;

	public NbaWork(WorkLoad wload, String name) {
		super(wload, name);
		news++;
	}

	@Override
	protected void finalize() {
		gcs++;
	}

	public WorkLoad getWorkLoad() {
		return (WorkLoad) super.getParent();
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * activeCount is only an estimate, so threads that end between the two calls leave null slots
	 * at the end of the array.
	 */
	public Thread[] getThreadList() {
		if (super.activeCount() == 0) {
			return null;
		}
		Thread[] threadlist = new Thread[super.activeCount()];
		super.enumerate(threadlist);
		return threadlist;
	}

	public int tasks() {
		return (this.taskMap == null) ? 0 : taskMap.size();
	}

	public synchronized Long[] getTaskIdList() {
		if (tasks() == 0) {
			return null;
		}
		Object[] keys = taskMap.keySet().toArray();
		Long[] idlist = new Long[keys.length];
		System.arraycopy(keys, 0, idlist, 0, keys.length);
		return idlist;
	}

	public synchronized NbaTask[] getTaskList() {
		if (tasks() == 0) {
			return null;
		}
		Object[] values = taskMap.values().toArray();
		NbaTask[] tasklist = new NbaTask[values.length];
		System.arraycopy(values, 0, tasklist, 0, values.length);
		return tasklist;
	}

	public synchronized NbaTask getTask(Long taskid) {
		return (taskid == null || tasks() == 0) ? null : (NbaTask) taskMap.get(taskid);
	}

	public synchronized void add(NbaTask nbatask) {
		// Tasks without an id are ignored, so a task must call setId before registering. A second
		// task with the same id replaces the first.
		if (nbatask == null || nbatask.getId() == null) {
			return;
		}
		if (tasks() == 0) {
			taskMap = new TreeMap();
		}
		if (super.activeCount() == 0) {
			taskMap.put(nbatask.getId(), nbatask);
		} else {
			synchronized (taskMap) {
				taskMap.put(nbatask.getId(), nbatask);
			}
		}
	}

	public synchronized void remove(Long taskid) {
		if (taskid == null || tasks() == 0) {
			return;
		}
		if (super.activeCount() == 0) {
			taskMap.remove(taskid);
		} else {
			synchronized (taskMap) {
				taskMap.remove(taskid);
			}
		}
		// Releasing the empty map lets tasks() and the getters treat it as unset until the next
		// add.
		if (tasks() == 0) {
			taskMap = null;
		}
	}

	public int sessions() {
		return (this.sessMap == null) ? 0 : sessMap.size();
	}

	public Integer[] getSessionIdList() {
		if (sessions() == 0) {
			return null;
		}
		Object[] keys = sessMap.keySet().toArray();
		Integer[] idlist = new Integer[keys.length];
		System.arraycopy(keys, 0, idlist, 0, keys.length);
		return idlist;
	}

	public NbaSession[] getSessionList() {
		if (sessions() == 0) {
			return null;
		}
		Object[] values = sessMap.values().toArray();
		NbaSession[] sesslist = new NbaSession[values.length];
		System.arraycopy(values, 0, sesslist, 0, values.length);
		return sesslist;
	}

	public NbaSession getSession(Integer sessid) {
		return (sessid == null || sessions() == 0) ? null : (NbaSession) sessMap.get(sessid);
	}

	public synchronized void add(NbaSession session) {
		if (sessions() == 0) {
			sessMap = new TreeMap();
		}
		if (super.activeCount() == 0) {
			sessMap.put(session.getId(), session);
		} else {
			synchronized (sessMap) {
				sessMap.put(session.getId(), session);
			}
		}
	}

	/**
	 * Returns the removed session, or null if none was held under that id.
	 */
	public synchronized NbaSession remove(Integer id) {
		if (sessions() == 0) {
			return null;
		}
		if (super.activeCount() == 0) {
			return (NbaSession) sessMap.remove(id);
		}
		synchronized (sessMap) {
			return (NbaSession) sessMap.remove(id);
		}
	}
}
