/*
 * Checks the ring of cache buffers. Each nextWrite moves the write index by one and wraps to 0
 * after the last buffer. Key lookup returns the first matching index, or -1.
 */
package com.eltavan.airplay;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CycleLinkedListTest {
	@Test
	void writesWrapAfterTheLastBuffer() {
		CycleLinkedList<CacheBuffer> ring = new CycleLinkedList<CacheBuffer>();
		ring.add(new CacheBuffer("a"));
		ring.add(new CacheBuffer("b"));
		ring.add(new CacheBuffer("c"));
		ring.nextWrite();
		ring.nextWrite();
		assertEquals("c", ring.curWritePos().getAssetKey());
		// Two advances from index 0 reach "c" at index 2, and this third advance wraps to index 0.
		ring.nextWrite();
		assertEquals(0, ring.curWriteIdx());
	}

	@Test
	void keySearchFindsTheFirstMatchAndStopsAtNullOrAClearedKey() {
		CycleLinkedList<CacheBuffer> ring = new CycleLinkedList<CacheBuffer>();
		CacheBuffer cleared = new CacheBuffer("x");
		ring.add(cleared);
		ring.add(new CacheBuffer("y"));
		// The search stops at this null entry, so "z" after it is never found.
		ring.add(null);
		ring.add(new CacheBuffer("z"));
		assertEquals(1, ring.getElementByKey("y"));
		assertEquals(-1, ring.getElementByKey(null));
		assertEquals(-1, ring.getElementByKey("z"));
		// Once its key is cleared, the first buffer ends the search at once, so even its old key
		// "x" is not found.
		cleared.clear();
		assertEquals(-1, ring.getElementByKey("x"));
	}
}
