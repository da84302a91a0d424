/*
 * Checks that JSONSerializer turns an object into a String array of class name and JSON and
 * rebuilds an equal object from it, that null passes through unchanged both ways, and that it
 * refuses an array of another length.
 */
package com.brirotra.osami.contextstore.serialization.json;

import com.brirotra.osami.Reading;

import org.junit.Test;

import static org.junit.Assert.*;

public class JSONSerializerTest {

	private final JSONSerializer json = new JSONSerializer();

	@Test
	public void aBeanComesBackFromItsClassAndJSON() {
		String[] serialized = json.serialize(new Reading("C", 21.5));
		assertEquals(Reading.class.getName(), serialized[0]);
		assertEquals(new Reading("C", 21.5), json.deserialize(serialized));
		assertNull(json.serialize(null));
		assertNull(json.deserialize(null));
	}

	@Test(expected = IllegalArgumentException.class)
	public void anArrayOfAnotherLengthIsRefused() {
		// A one-element array, a class name with no JSON, raises IllegalArgumentException.
		json.deserialize(new String[] { Reading.class.getName() });
	}
}
