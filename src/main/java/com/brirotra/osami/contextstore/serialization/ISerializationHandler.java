package com.brirotra.osami.contextstore.serialization;

/**
 * A serialization handler as interfaces for performing serialization and
 * deserialization operations.
 * 
 */
public interface ISerializationHandler {
	
	/**
	 * Serializes an object if possible.
	 * @param obj
	 * 		the object to be serialized
	 * @return
	 * 		the serialized object as string array
	 * @throws RuntimeException
	 * 	 	if the object cannot be serialized
	 */
	public String[] serialize(Object obj);
	
	/**
	 * Deserializes an array if possible.
	 * @param serialized
	 * 		the serialized object as string array
	 * @return
	 * 		the deserialized object
	 * @throws RuntimeException
	 * 		if the string array cannot be deserialized
	 * @throws IllegalArgumentException
	 * 		if serialized is in the wrong format
	 */
	public Object deserialize(String[] serialized);
	
}
