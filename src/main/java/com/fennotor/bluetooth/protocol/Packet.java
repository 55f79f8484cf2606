package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The master, generic packet type.
 * 
 * This class is an abstraction that contains functionality applicable to
 * all packet types.
 */
public abstract class Packet implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public Packet() {
		super();
	}
	
	protected LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	/**
	 * Fully serialize this packet object. Body content is delegated to
	 * subclasses.
	 * 
	 * @param out the outputstream to write this packet's bytes to
	 */
	public void serialize(DataOutput out) throws IOException {		
		// Serialize body data
		serializeBody(out);
	}

	/**
	 * Fully deserialize this packet object from an input stream. Body parsing
	 * is delegated to subclasses.
	 * 
	 * @param in the inputstream to read the packet data from.
	 */
	public void deserialize(DataInput in) throws IOException {
		// Deserialize body data
		deserializeBody(in);
	}
	
	/**
	 * Serialize the remainder of the packet minus the common fields.
	 * Subclasses should override this to implement their own version of this
	 * method.
	 * 
	 * @param out
	 */
	void serializeBody(DataOutput out) throws IOException {}

	/**
	 * Deserialize the remainder of the packet minus the common fields.
	 * Subclasses should override this to implement their own version of this
	 * method.
	 * 
	 * @param in
	 */
	void deserializeBody(DataInput in) throws IOException {}
	
	/**
	 * Gets the length field for this packet.
	 * 
	 * @return the length as an integer.
	 */
	public abstract int getLength();
	
	/**
	 * Gets the packet type identifier for this packet.
	 *
	 * @return the packet type identifier.
	 */
	public abstract short getPacketType();

	/**
	 * Gets this packet object's value map.  All packet types use a
	 * generic map type to store their values for easy iteration and output.
	 * 
	 * @return the map of field names to corresponding field values.
	 */
	public Map<String, Object> getValueMap() {
		return values;
	}

	/**
	 * Returns a string version of the given field value.
	 * 
	 * @param field the name of the field.
	 * @return the value of the field as a string.
	 */
	protected String valueToDisplayString(String field) {
		Map<String, Object> map = getValueMap();
		// Throws NullPointerException for a field that is missing or set to null, so overrides
		// must be given only keys that are in the map.
		return map.get(field).toString();
	}
	
	/**
	 * Reads through all fields in the map and appends them to the buffer in
	 * a string format.
	 */
	void contentsToString(StringBuffer sb) {
		// Iterates getValueMap(), so a subclass that overrides it to return an empty map prints
		// only the header.
		Map<String, Object> map = getValueMap();
		String value;
		for (String field : map.keySet()) {
			value = valueToDisplayString(field);
			sb.append(field);
			sb.append(": ");
			sb.append(value);
			sb.append("\n");
		}
	}
	
	/**
	 * Returns a string that describes the status contents of this packet.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		String name = this.getClass().getSimpleName();
		sb.append("Packet \"");
		sb.append(name);
		sb.append("\"\n---------");
		// Underlines the class name; nine dashes cover the prefix and the opening quote, plus one
		// dash per character of the name.
		for (int i = 0; i < name.length(); i++) {
			sb.append("-");
		}
		sb.append("\n");
		contentsToString(sb);
		
		return sb.toString();
	}

	/**
	 * Gets the value of a field in the value map as an int.
	 * 
	 * @param field the field to get from the value map.
	 * @return the value as an int, or zero if no such value exists or if it does 
	 * not contain an int entry.
	 */
	protected int getIntegerValue(String field) {
		Object o = values.get(field);
		// A missing field, or one holding another type, reads as 0, so an unset field cannot be
		// told apart from a real zero.
		return o instanceof Integer ? (Integer)o : 0;
	}
	
	/**
	 * Sets the value of a field in the value map.
	 * 
	 * @param field the field name.
	 * @param value what to set the value to.
	 */
	protected void setStringValue(String field, String value) {
		values.put(field, value);
	}

	/**
	 * Gets the value of a field in the value map as a string.
	 * 
	 * @param field the field to get from the value map.
	 * @return the value as a string, or null if no such value exists or if it
	 * does not contain a string entry.
	 */
	protected String getStringValue(String field) {
		Object o = values.get(field);
		return o instanceof String ? (String)o : null;
	}
	
	/**
	 * Sets the value of a field in the value map as an int.
	 * 
	 * @param field the field name.
	 * @param value what to set the value to.
	 */
	protected void setIntegerValue(String field, int value) {
		values.put(field, value);
	}

	/**
	 * Gets the value of a field in the value map as a list of ints.
	 * 
	 * @param field the field to get from the value map.
	 * @return the value as a list of ints, or null if no such value exists or if
	 * it does not contain a list.
	 */
	protected List<Integer> getIntegerListValue(String field) {
		Object o = values.get(field);
		// Only the element type List is checked; if the elements are not Integers, that fails
		// later when they are read.
		return o instanceof List<?> ? (List<Integer>)o : null;
	}
		
	/**
	 * Sets the value of a field in the value map as a list of ints.
	 * 
	 * @param field the field name.
	 * @param array what to set the value to.
	 */
	protected void setIntegerListValue(String field, List<Integer> array) {
		values.put(field, (Object)array);
	}
	
	/**
	 * Gets the value of a field in the value map as a byte array.
	 * 
	 * @param field the field to get from the value map.
	 * @return the value as a byte array, or null if no such value exists or if it
	 * does not contain a byte array.
	 */
	protected byte[] getByteArrayValue(String field) {
		Object o = values.get(field);
		// Returns the stored array itself, so callers that change it change the packet.
		return o instanceof byte[] ? (byte[])o : null;
	}

	/**
	 * Sets the value of a field in the value map as a byte array.
	 * 
	 * @param field the field name.
	 * @param value what to set the value to.
	 */
	protected void setByteArrayValue(String field, byte[] value) {
		values.put(field, value);
	}
}
