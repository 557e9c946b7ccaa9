/*
 * Exercises the event store, which files events in an event cache by key, one event line per key,
 * and also lists the lines per stream. The tests check adding events, refusing an overlapping one,
 * finding an event by a time, and removing events so that an emptied line is dropped. They also
 * check that removing through an outdated line reference leaves alone the newer line that replaced
 * it. A stream with id 1 is put into the stream catalog for the class and removed after it.
 */
package com.adventnet.nba.store;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.math.BigInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.nba.data.EventKey;
import com.adventnet.nba.data.GenEvent;
import com.adventnet.nba.data.Resource;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;

public class NbaStoreTest {

	private static final Integer STM = Integer.valueOf(1);

	@BeforeClass
	public static void eventStream() throws Exception {
		// streams are built by the catalog itself (package-private constructor)
		Constructor<Stream> sc = Stream.class.getDeclaredConstructor();
		sc.setAccessible(true);
		Stream stm = sc.newInstance();
		stm.setId(STM);
		stm.setName("flows");
		stm.setCtgy(Integer.valueOf(1));
		stm.setType(Integer.valueOf(Stream.EVENT));
		StreamCatalog.getInstance().add(stm);
	}

	@AfterClass
	public static void clearStream() {
		StreamCatalog.getInstance().remove(STM);
	}

	/**
	 * Each call builds a new key, and the lines are later found with new keys rather than the ones
	 * added, so the test relies on keys with the same id being equal by value.
	 */
	private static EventKey key(long id) {
		Resource rsc = new Resource();
		rsc.setType(Integer.valueOf(2));
		rsc.setBigId(BigInteger.valueOf(id));
		rsc.setName("host" + id);
		return new EventKey(STM, rsc);
	}

	private static GenEvent event(EventKey ekey, long starton, long endon) {
		GenEvent e = new GenEvent();
		e.setEventKey(ekey);
		e.setStartOn(Long.valueOf(starton));
		e.setEndOn(Long.valueOf(endon));
		return e;
	}

	@Test
	public void storeKeepsFindsAndRemovesEventsByKeyAndSegment() {
		NbaStore store = new NbaStore(null);
		GenEvent a1 = event(key(10), 1000, 2000), a2 = event(key(10), 3000, 4000), b1 = event(key(20), 1000, 2000);
		store.add(a1);
		store.add(a2);
		store.add(b1);
		store.add(event(key(10), 1500, 3500));	// overlaps both events of its line: refused

		EventCache ecache = store.getEventCache();
		EventLine aline = ecache.get(key(10));
		assertEquals(2, aline.size());
		// 3500 falls inside a2's span of 3000 to 4000, so the line gives back a2.
		assertSame(a2, aline.get(Long.valueOf(3500)));
		// The lines of keys 10 and 20 are both listed under 1 for stream 1; stream 2 has no lines,
		// and that case is expected to give null.
		assertEquals(2, ecache.getList(1, STM).length);
		assertNull(ecache.getList(1, Integer.valueOf(2)));

		store.remove(a1);
		assertEquals(1, ecache.get(key(10)).size());
		store.remove(a2);
		// Removing the last event of a line drops the line from the cache.
		assertNull(ecache.get(key(10)));
		Object[] lines = ecache.getList(1, STM);
		assertEquals(1, lines.length);
		assertSame(b1, ((EventLine) lines[0]).getFirst());
	}

	@Test
	public void removingThroughALineNoLongerCachedKeepsTheLineThatReplacedIt() {
		NbaStore store = new NbaStore(null);
		GenEvent a1 = event(key(10), 1000, 2000), a2 = event(key(10), 3000, 4000);
		store.add(a1);
		EventLine stale = store.getEventCache().get(key(10));
		store.remove(a1);
		store.add(a2);
		// stale is the line held from before a1 was removed; removeFast through it must not drop
		// the line that now holds a2.
		store.removeFast(a1, stale);
		assertSame(a2, store.getEventCache().get(key(10)).getFirst());
	}
}
