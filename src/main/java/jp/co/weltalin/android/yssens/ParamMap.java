/*
 * Holds string-keyed parameters in a concurrent map, drops empty keys and values on insert, and
 * turns the entries into JSON. There are two insert paths. put(String, String) and put(String,
 * long) go through putInternal, which checks the key and value with UltUtil and stores the string
 * form. put(String, Object) goes through _put, which rejects only an empty key or an empty string
 * form and keeps the object as it is. toJSONObject walks the entries and converts nested ParamMap
 * and LinkList values recursively. Subclasses reach the shared map through get, entrySet and
 * putAll.
 */
package jp.co.weltalin.android.yssens;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 空やnullをputしないpublicマップ、共通処理のprotectメソッド、JSON化メソッドを実装する
 *
 */
abstract class ParamMap {

	/**
	 * Backing map for every put path. ConcurrentHashMap rejects null keys and values, so the put
	 * paths store only non-null strings or objects.
	 */
	private ConcurrentHashMap entries = new ConcurrentHashMap();

	public ParamMap() {
	}

	public void clear() {
		entries.clear();
	}

	protected Set entrySet() {
		return entries.entrySet();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Two maps are equal when their entries match or their string forms match. For example,
		// "a" mapped to Long 5 and "a" mapped to "5" differ as maps, but both print as {a=5}.
		ParamMap other = (ParamMap) obj;
		if (entries == null) {
			if (other.entries != null) {
				return false;
			}
		} else if (entries.equals(other.entries)) {
			return true;
		} else if (toString().equals(other.toString())) {
			return true;
		} else {
			return false;
		}
		return true;
	}
	
	
	/**
	 * 保有するMapを返す。
	 * @return 保有するMap
	 */
	protected ConcurrentHashMap get() {
		return entries;
	}

	public Object getByKey(String key) {
	    // An empty key and an absent key both give null, the same as an unset value.
	    return SensorUtils.isNotEmpty(key) && entries.containsKey(key) ? entries.get(key) : null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Values hash by their string form, as equals also takes a number and its digit string
		// as equal.
		int entriesHash = 0;
		for (Object entry : entries.entrySet()) {
			Map.Entry e = (Map.Entry) entry;
			entriesHash += e.getKey().hashCode() ^ e.getValue().toString().hashCode();
		}
		// The entry hashes are summed, so the result does not depend on iteration order.
		result = prime * result + entriesHash;
		return result;
	}

    /** entriesに値を文字列としてセットする。
     * @param key キー
     * @param value 値
     * @return セットした値。検査を満たさない場合はnull
     */
    public Object put(String key, long value) {
		// The long is stored as its decimal string, so 42 becomes "42", and it then passes the
		// same value check as any string.
		return putInternal(key, Long.toString(value));
    }
    
	public Object put(String key, Object value) {
		// This path skips the UltUtil checks and keeps the object's type. That lets nested
		// ParamMap or LinkList values reach toJSONObject intact.
		return _put(key, value);
	}

	public Object put(String key, String value) {
		return putInternal(key, value);
	}

	/**
	 * Copies entries without any key or value check. A null key or value in the HashMap makes
	 * ConcurrentHashMap.putAll throw NullPointerException.
	 */
	protected void putAll(HashMap map) {
		this.entries.putAll(map);
	}

	protected void putAll(ConcurrentHashMap map) {
		this.entries.putAll(map);
	}

	/** キーと値を検査し、満たす場合のみ値を文字列としてKey/Valueセットする。
	 * 満たさない場合は無視され、nullを返す。
	 * @param key キー
	 * @param value 値。toString()で文字列化される
	 * @return value
	 */
	protected Object putInternal(String key, Object value) {
		// When the key fails the check, null is returned and nothing is stored. Any existing entry
		// for that key is left unchanged.
		if (!UltUtil.isValidUltKey(key)){
			value = null;
		} else {
			// A null value is checked as the empty string. On success the caller gets back the
			// original object, not the stored string.
			String strValue = (value == null ? "" : value.toString());
			if (!UltUtil.isValidVariableValue(strValue)){
				value = null;
			} else {
				entries.put(key, strValue);
			}
		}
		return value;
	}


	Object _put(String key, Object value){
		if (SensorUtils.isNotEmpty(key)){
			// A null value, or one whose toString() is empty, is dropped and null is returned. An
			// existing entry for the key is not removed.
			if (!SensorUtils.isNotEmpty(value == null ? "" : value.toString())){
				value = null;
			} else {
				entries.put(key, value);
			}
		} else {
			value = null;
		}
		return value;
	}

	protected int size(){
		return entries.size();
	}

	/**
	 * JSON文字列に変換する。
	 * @return JSON文字列
	 */
	public String toJSON() {
		return toJSONObject().toString();
	}

	/**
	 * JSONObjectに変換する。
	 * @return サブクラスのJSONObject
	 */
	public JSONObject toJSONObject() {
		return toJSONObject(this.entries);
	}

	/**
	 * Map,JSONObject,ParamMapのサブクラスについて共通で、JSONObjectに変換する。
	 *
	 * @param obj 変換対象
	 * @return JSONObject
	 */
	protected JSONObject toJSONObject(Object obj) {
		JSONObject jsonObj = new JSONObject();

		// A JSONObject argument is returned as it is, not copied.
		if (obj instanceof JSONObject) {
			jsonObj = (JSONObject) obj;
		} else {
			try {
				Map map=null;
				// These three subclasses are unwrapped to their backing map. The two plain map
				// types are used directly.
				if (obj instanceof YSSensPageParams
						|| obj instanceof JsonParams
						|| obj instanceof ContextInfo
						) {
					map = ((ParamMap)obj).get();
				} else if (obj instanceof ConcurrentHashMap) {
					map = (ConcurrentHashMap) obj;
				} else if (obj instanceof LinkedHashMap) {
					map = (LinkedHashMap) obj;
				}
				if (map != null) {
					for (Object entry : map.entrySet() ) {
						// The value is looked up again by key rather than taken from the entry.
						Object value = map.get(((Map.Entry)entry).getKey());
						if (value instanceof String) {
							jsonObj.put((String)((Map.Entry)entry).getKey(), value.toString());
						} else if (value instanceof LinkList) {
							jsonObj.put((String)((Map.Entry)entry).getKey(), ((LinkList)value).toJson());
						} else if (value instanceof ParamMap) {
							jsonObj.put((String)((Map.Entry)entry).getKey(), toJSONObject(value));
						} else {
							// Any other value, such as a number, goes to JSONObject.put unchanged.
							jsonObj.put((String)((Map.Entry)entry).getKey(), value);
						}
					}
				}
			} catch (Exception e){
				// Any failure throws away the partly built object and returns an empty one.
				SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
				jsonObj= new JSONObject();
			}
		}

		return jsonObj;
	}

    @Override
	public String toString() {
        return entries.toString();
    }


}
