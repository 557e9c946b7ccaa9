/*
 * Checks a resource cache that lists resources per type in id order, gives the first and last
 * resource of a type, and finds one by its key. After a removal, the order and the size must stay
 * right.
 */
package com.adventnet.nba.store;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;

import com.adventnet.nba.data.Resource;

public class ResourceCacheTest {

	private static Resource rsc(int type, long id) {
		Resource r = new Resource();
		r.setType(Integer.valueOf(type));
		r.setBigId(BigInteger.valueOf(id));
		r.setName("r" + type + "." + id);
		return r;
	}

	@Test
	public void resourcesAreQueriedPerTypeSegmentAndByKey() {
		ResourceCache rc = new ResourceCache();
		Resource a = rsc(2, 300), b = rsc(2, 5), c = rsc(1, 7), d = rsc(3, 1);
		rc.add(a);
		rc.add(b);
		rc.add(c);
		rc.add(d);

		// Of type 2, id 5 comes before id 300 though it was added after it, so the order is by id,
		// not by insertion.
		assertArrayEquals(new Object[]{b, a}, rc.getList(Integer.valueOf(2)));
		assertSame(b, rc.getFirstKey(Integer.valueOf(2)));
		assertSame(a, rc.getLastKey(Integer.valueOf(2)));
		assertNull(rc.getLastKey(Integer.valueOf(4)));
		assertSame(a, rc.get(a.getKey()));

		rc.remove(a.getKey());
		assertFalse(rc.contains(a));
		assertSame(b, rc.getLastKey(Integer.valueOf(2)));
		assertEquals(3, rc.size());
	}
}
