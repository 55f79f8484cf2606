package com.fennotor.android.util;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a convenience method to introspection for JSON data types. The
 * methods are similar to a standard JSONObject call, however the technique for
 * retrieving values from object hierarchies differs.
 * 
 * For example, if the following JSON was read into a JSONObject: { "person" :
 * {"bestFriend":{"firstName":"Joe", "age":99}, "firstName":"Sam",
 * "tags":["first", "second"], "age":100, "home":"VANCOUVER"}, "location" :
 * "Here"}
 * 
 * This object structure can be introspected in the following way using JSONReader:
 * JSONReader reader = new JSONReader(jsonObject); reader.getString("location"); // Returns:
 * "Here" reader.getString("person.home"); // Returns: "VANCOUVER"
 * reader.getString("person.tags[1]"); // Returns: "second" because accesses the
 * second item in the tags array reader.getString("person.bestFriend.firstName"); //
 * Returns: "Joe"
 * 
 * 
 */

public class JSONReader extends JSONObject {
	/**
	 * Holds where the last segment of a path points. It is either an array and an index (isArray
	 * true, object null) or an object and a key (isArray false, array null, index -1). Callers
	 * branch on isArray() to pick the array or object accessor.
	 */
	private static class JSONEntry {
		private final String name;
		private final JSONArray array;
		private final int index;
		private final boolean isArray;
		private final JSONObject object;

		public JSONEntry(String name, JSONObject context) {
			this.name = name;
			this.object = context;
			this.isArray = false;
			this.array = null;
			this.index = -1;
		}

		public JSONEntry(String name, JSONArray array, int index) {
			this.name = name;
			this.array = array;
			this.index = index;
			this.isArray = true;
			this.object = null;
		}

		public String getName() {
			return this.name;
		}

		public JSONArray getArray() {
			return this.array;
		}

		public JSONObject getObject() {
			return this.object;
		}

		public boolean isArray() {
			return this.isArray;
		}

		public int getIndex() {
			return this.index;
		}

	}

	/**
	 * Matches a segment ending in a bracketed non-negative index such as "tags[1]"; group 1 is the
	 * digits. A segment like "[1]" with no name before the bracket does not match, so it is
	 * treated as a plain key.
	 */
	private Pattern indexPattern = Pattern.compile(".+\\[([0-9]+)\\]");
	private final JSONObject context;

	public JSONReader(JSONObject jsonObject) {
		this.context = jsonObject;
	}

	public JSONObject getContext() {
		return this.context;
	}

	/**
	 * This class inherits from JSONObject but keeps none of its own data. Every call is delegated
	 * to the wrapped context, so the inherited state stays empty.
	 */
	@Override
	public JSONObject accumulate(String name, Object value) throws JSONException {
		return context.accumulate(name, value);
	}

	@Override
	public Object get(String name) throws JSONException {
		JSONEntry entry = getLast(name);
		return entry.isArray() ?
			entry.getArray().get(entry.getIndex()) :
			entry.getObject().get(entry.getName());
	}

	/**
	 * Walks every segment except the last, descending through objects and indexed array items. It
	 * returns an entry for the last segment without reading that segment's value, so each get/opt
	 * variant can apply its own typed accessor. Every intermediate value must be a JSONObject;
	 * otherwise the cast on the next step throws ClassCastException, which the opt and has methods
	 * do not catch. A path with no dots skips the loop and is resolved directly against the
	 * wrapped object.
	 */
	private JSONEntry getLast(String name) throws JSONException {
		Object context = this.context;
		// The name is split on literal dots, so a key that itself contains a dot cannot be
		// addressed.
		String parts[] = name.split("\\.");
		int lastIndex = parts.length - 1;

		for (int i = 0; i < lastIndex; i++) {
			Matcher matcher = indexPattern.matcher(parts[i]);
			JSONObject previousContext = ((JSONObject) context);
			if (matcher.matches()) {
				// If there is an index in the part, then get the array,
				// then get the item at the index and continue parsing
				// the path.
				int partIndex = Integer.parseInt(matcher.group(1));
				// The array name is the text before the first "[", so "tags[1]" reads array "tags"
				// and takes item 1.
				String partName = parts[i].substring(0, parts[i].indexOf("["));
				JSONArray partArray = previousContext.getJSONArray(partName);
				context = partArray.get(partIndex);
			} else {
				// Otherwise just fetch the next context
				context = previousContext.get(parts[i]);
			}
		}

		// Fetch the value at the key or index name. The call
		// to get the JSONEntry object is helpful to the get,
		// opt methods, etc. to know whether they are working
		// with a JSONArray or a JSONObject.
		JSONEntry entry;
		Matcher matcher = indexPattern.matcher(parts[lastIndex]);
		if (matcher.matches()) {
			// If there is an index in the part, then get the array
			// create a JSONEntry containing the array and index
			String partName = parts[lastIndex].substring(0, parts[lastIndex].indexOf("[")); 
			// Only the array is fetched here. An out-of-range index is detected later by the typed
			// accessor that reads the entry.
			JSONArray partArray = ((JSONObject) context).getJSONArray(partName);
			int partIndex = Integer.parseInt(matcher.group(1));
			entry = new JSONEntry(partName, partArray, partIndex);
		}
		else {
			entry = new JSONEntry(parts[lastIndex], ((JSONObject) context));
		}

		return entry;
	}

	@Override
	public boolean getBoolean(String name) throws JSONException {
		JSONEntry entry = getLast(name);
		return entry.isArray() ?
			entry.getArray().getBoolean(entry.getIndex()) :
			entry.getObject().getBoolean(entry.getName());
	}

	@Override
	public double getDouble(String name) throws JSONException {
		JSONEntry entry = getLast(name);
		return entry.isArray() ?
			entry.getArray().getDouble(entry.getIndex()) :
			entry.getObject().getDouble(entry.getName());
	}

	@Override
	public int getInt(String name) throws JSONException {
		JSONEntry entry = getLast(name);
		return entry.isArray() ?
			entry.getArray().getInt(entry.getIndex()) :
			entry.getObject().getInt(entry.getName());
	}

	@Override
	public JSONArray getJSONArray(String name) throws JSONException {
		JSONEntry entry = getLast(name);
		return entry.isArray() ?
			entry.getArray().getJSONArray(entry.getIndex()) :
			entry.getObject().getJSONArray(entry.getName());
	}

	@Override
	public JSONObject getJSONObject(String name) throws JSONException {
		JSONEntry entry = getLast(name);
		return entry.isArray() ?
			entry.getArray().getJSONObject(entry.getIndex()) :
			entry.getObject().getJSONObject(entry.getName());
	}

	@Override
	public long getLong(String name) throws JSONException {
		JSONEntry entry = getLast(name);
		return entry.isArray() ?
			entry.getArray().getLong(entry.getIndex()) :
			entry.getObject().getLong(entry.getName());
	}

	@Override
	public String getString(String name) throws JSONException {
		JSONEntry entry = getLast(name);
		return entry.isArray() ?
			entry.getArray().getString(entry.getIndex()) :
			entry.getObject().getString(entry.getName());
	}

	@Override
	public boolean has(String name) {
		JSONEntry entry;
		try { entry = getLast(name); }
		catch (JSONException e) {
			// If the getLast operation fails then the
			// named element is not valid for this object
			return false;
		}

		// A path that ends in an array index always reports false, even when that index exists.
		return entry.isArray() ?
			false :
			entry.getObject().has(entry.getName());		
	}

	@Override
	public boolean isNull(String name) {
		JSONEntry entry;
		try { entry = getLast(name); }
		catch (JSONException e) {
			// If the getLast operation fails then the
			// named element is not valid for this object
			return false;
		}

		// A path that fails to resolve reports false here rather than true.
		return entry.isArray() ?
			entry.getArray().isNull(entry.getIndex()) :
			entry.getObject().isNull(entry.getName());		
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Iterator keys() {
		return context.keys();
	}

	@Override
	public JSONArray names() {
		return context.names();
	}

	@Override
	public Object opt(String name) {
		// Returns null when the path or key cannot be resolved, since the JSONException is
		// swallowed.
		Object obj = null;
		try {
			JSONEntry entry = getLast(name);
			obj = entry.isArray() ?
				entry.getArray().get(entry.getIndex()) :
				entry.getObject().get(entry.getName());
		} catch (JSONException e) {
			// Ignore this exception
		}

		return obj;
	}

	@Override
	public boolean optBoolean(String name, boolean defaultValue) {
		try {
			JSONEntry entry = getLast(name);
			defaultValue = entry.isArray() ?
				entry.getArray().optBoolean(entry.getIndex(), defaultValue) :
				entry.getObject().optBoolean(entry.getName(), defaultValue);
		} catch (JSONException e) {
			// Ignore this exception
		}

		return defaultValue;
	}

	@Override
	public boolean optBoolean(String name) {
		boolean value = false;
		try {
			JSONEntry entry = getLast(name);
			value = entry.isArray() ?
				entry.getArray().optBoolean(entry.getIndex()) :
				entry.getObject().optBoolean(entry.getName());
		} catch (JSONException e) {
			// Ignore this exception
		}

		return value;
	}

	@Override
	public double optDouble(String name, double defaultValue) {
		try {
			JSONEntry entry = getLast(name);
			defaultValue = entry.isArray() ?
				entry.getArray().optDouble(entry.getIndex(), defaultValue) :
				entry.getObject().optDouble(entry.getName(), defaultValue);
		} catch (JSONException e) {
			// Ignore this exception
		}

		return defaultValue;
	}

	@Override
	public double optDouble(String name) {
		// This default mirrors JSONObject.optDouble, which returns NaN for a missing value.
		double value = Double.NaN;
		try {
			JSONEntry entry = getLast(name);
			value = entry.isArray() ?
				entry.getArray().optDouble(entry.getIndex()) :
				entry.getObject().optDouble(entry.getName());
		} catch (JSONException e) {
			// Ignore this exception
		}

		return value;
	}

	@Override
	public int optInt(String name, int defaultValue) {
		try {
			JSONEntry entry = getLast(name);
			defaultValue = entry.isArray() ?
				entry.getArray().optInt(entry.getIndex(), defaultValue) :
				entry.getObject().optInt(entry.getName(), defaultValue);
		} catch (JSONException e) {
			// Ignore this exception
		}

		return defaultValue;
	}

	@Override
	public int optInt(String name) {
		int value = 0;
		try {
			JSONEntry entry = getLast(name);
			value = entry.isArray() ?
				entry.getArray().optInt(entry.getIndex()) :
				entry.getObject().optInt(entry.getName());
		} catch (JSONException e) {
			// Ignore this exception
		}

		return value;
	}

	@Override
	public JSONArray optJSONArray(String name) {
		JSONArray value = null;
		try {
			JSONEntry entry = getLast(name);
			value = entry.isArray() ?
				entry.getArray().optJSONArray(entry.getIndex()) :
				entry.getObject().optJSONArray(entry.getName());
		} catch (JSONException e) {
			// Ignore this exception
		}

		return value;
	}

	@Override
	public JSONObject optJSONObject(String name) {
		JSONObject value = null;
		try {
			JSONEntry entry = getLast(name);
			value = entry.isArray() ?
				entry.getArray().optJSONObject(entry.getIndex()) :
				entry.getObject().optJSONObject(entry.getName());
		} catch (JSONException e) {
			// Ignore this exception
		}

		return value;
	}

	@Override
	public long optLong(String name, long defaultValue) {
		try {
			JSONEntry entry = getLast(name);
			defaultValue = entry.isArray() ?
				entry.getArray().optLong(entry.getIndex(), defaultValue) :
				entry.getObject().optLong(entry.getName(), defaultValue);
		} catch (JSONException e) {
			// Ignore this exception
		}

		return defaultValue;
	}

	@Override
	public long optLong(String name) {
		long value = 0;
		try {
			JSONEntry entry = getLast(name);
			value = entry.isArray() ?
				entry.getArray().optLong(entry.getIndex()) :
				entry.getObject().optLong(entry.getName());
		} catch (JSONException e) {
			// Ignore this exception
		}

		return value;
	}

	@Override
	public String optString(String name, String defaultValue) {
		try {
			JSONEntry entry = getLast(name);
			defaultValue = entry.isArray() ?
				entry.getArray().optString(entry.getIndex(), defaultValue) :
				entry.getObject().optString(entry.getName(), defaultValue);
		} catch (JSONException e) {
			// Ignore this exception
		}

		return defaultValue;
	}

	@Override
	public String optString(String name) {
		String value = "";
		try {
			JSONEntry entry = getLast(name);
			value = entry.isArray() ?
				entry.getArray().optString(entry.getIndex()) :
				entry.getObject().optString(entry.getName());
		} catch (JSONException e) {
			// Ignore this exception
		}

		return value;
	}

	@Override
	public JSONObject put(String name, boolean value) throws JSONException {
		// All writes are rejected because a dotted name cannot be stored as a key. Callers fetch
		// the nested object with getJSONObject and put on it instead.
		throw new UnsupportedOperationException("Method not supported, call get the object first, the call put.");
	}

	@Override
	public JSONObject put(String name, double value) throws JSONException {
		throw new UnsupportedOperationException("Method not supported, call get the object first, the call put.");
	}

	@Override
	public JSONObject put(String name, int value) throws JSONException {
		throw new UnsupportedOperationException("Method not supported, get the object first, the call put.");
	}

	@Override
	public JSONObject put(String name, long value) throws JSONException {
		throw new UnsupportedOperationException("Method not supported, get the object first, the call put.");
	}

	@Override
	public JSONObject put(String name, Object value) throws JSONException {
		throw new UnsupportedOperationException("Method not supported, get the object first, the call put.");
	}

	@Override
	public JSONObject putOpt(String name, Object value) throws JSONException {
		throw new UnsupportedOperationException("Method not supported, get the object first, the call put.");
	}

	@Override
	public Object remove(String name) {
		Object value = null;
		try {
			JSONEntry entry = getLast(name);
			// This IllegalArgumentException is not a JSONException, so it propagates to the
			// caller. A path that fails to resolve returns null instead.
			if (entry.isArray())
				throw new IllegalArgumentException("Cannot call remove the a JSONArray");
			value = entry.getObject().remove(entry.getName());
		}
		catch (JSONException e) {
			// Ignore exception	
		}

		return value;
	}

	@Override
	public JSONArray toJSONArray(JSONArray names) throws JSONException {
		return context.toJSONArray(names);
	}

	@Override
	public String toString() {
		return context.toString();
	}

	@Override
	public String toString(int indentSpaces) throws JSONException {
		return context.toString(indentSpaces);
	}
}
