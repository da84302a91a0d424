package com.brirotra.osami.contextstore.serialization.json;

import com.brirotra.osami.contextstore.serialization.ISerializationHandler;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * A simple serialization handler to serialize any objects to JSON.
 *
 */
public class JSONSerializer implements ISerializationHandler {
	private static final ObjectMapper json = new ObjectMapper();
	
	/**
	 * Use this method to get access to internal JSON serializer in order
	 * to save JSON strings extending the simple approach of this JSON serializer
	 * implementation.
	 * <br><br>
	 * Example: convert JSON to custom POJO and change property of the
	 * POJO to perform actions on the update instance.
	 * 
	 * @return
	 * 		the internal JSON serializer
	 */
	public static ObjectMapper getJSON() {
		return json;
	}
	
	@Override
	public String[] serialize(Object obj) {
		// Null input gives null output instead of an array.
		if (obj == null)
			return null;
		
		try {
			// Element 0 is the class name and element 1 the JSON; deserialize relies on exactly
			// this layout.
			return new String[] { 
				obj.getClass().getName(), 
				json.writeValueAsString(obj) 
			};
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public Object deserialize(String[] serialized) {
		if (serialized == null)
			return null;
		
		// Only the two-element layout produced by serialize is accepted.
		if (serialized.length != 2)
			throw new IllegalArgumentException(
				"Wrong length of serialized data array: must be 2, but was " + serialized.length);
		
		try {
			// The class is loaded by name from element 0, so it must be visible to this class
			// loader and map to the JSON in element 1.
			return json.readValue(
				serialized[1],
				Class.forName(serialized[0])
			);
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}
	}
}
