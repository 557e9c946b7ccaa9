/*
 * Abstract runnable unit of engine work. Subclasses report their kind as one of four constants and
 * implement run and stop, while this base class keeps an id and the owning NbaWork.
 */
package com.adventnet.nba.engine;

public abstract class NbaTask implements Runnable {

	public static final int PROCESS = 0;
	public static final int INSERT = 1;
	public static final int DEQUEUE = 2;
	public static final int UPDATE = 3;

	private NbaWork owner = null;
	private Long id = null;

	public abstract int getTask();

	protected Long getId() {
		return this.id;
	}

	protected void setId(Long id) {
		this.id = id;
	}

	public NbaWork getWork() {
		return this.owner;
	}

	public void setWork(NbaWork owner) {
		this.owner = owner;
	}

	@Override
	public abstract void run();

	public abstract void stop();
}
