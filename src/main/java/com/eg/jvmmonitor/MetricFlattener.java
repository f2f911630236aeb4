/*
 * Base for metric collectors that turns nested JMX open data, maps, collections and arrays into a
 * flat Hashtable from path-like keys to leaf values. flatten dispatches on the value's type, and
 * each helper recurses back into it while extending the key. Array and map elements append [index]
 * or [key], composite items append :name, and tabular rows append their index values. A leaf is
 * stored only when both its key and value are non-null.
 */
package com.eg.jvmmonitor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import com.eg.jvmmonitor.utils.JvmMonitorUtils;

public abstract class MetricFlattener extends JvmMonitorUtils{


	private String separator = ":";

	/**
	 * Public flags that nothing in this class reads or writes.
	 */
	public boolean enabled = false;
	public boolean collecting = false;
	public boolean active = false;
	public abstract ArrayList collect();

	protected Object flatten(Hashtable add, String key, Object o) {

		try {
			if(o instanceof CompositeData)
				return flattenComposite(add, key, (CompositeData) o);
			else if (o instanceof TabularData)
				return flattenTabular(add, key, (TabularData)o);
			else if (o instanceof Map)
				return flattenMap(add, key, (Map)o);
			else if (o instanceof Collection)
				return flattenArray(add, key, ((Collection)o).toArray());
			// A plain Java array is not dispatched to flattenArray here, so it is stored as a
			// single value.
			return putValue(add, key, o);
		} catch(MetricException ex) {
			return null;
		}

	}
	protected Object putValue(Hashtable m, String key, Object o) {

		if(key != null && o != null){
			m.put(key,o);
		}
		return m;

	}

	protected Object flattenArray(Hashtable m, String key, Object o) {

		try {

			if(o == null)
				return putValue(m, key, null);

			int length = Array.getLength(o);
			for(int i=0; i < length;i++) {
				Object x = Array.get(o, i);
				flatten(m, key + "[" + i +"]", x);
			}//end for
			return m;
		} catch(MetricException ex) {
			return null;
		}

	}

	protected Object flattenMap(Hashtable m, String key, Map o){

		try {

			if(o == null)
				return putValue(m, key, null);

			Map map = o;
			Iterator iter = map.entrySet().iterator();

			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				flatten(m, key + "[" + entry.getKey() + "]", entry.getValue());
			}//end while
			return m;
		} catch(MetricException ex) {
			return null;
		}


	}

	protected Object flattenTabular(Hashtable m, String key, TabularData o) {

		try {

			if(o == null)
				return putValue(m, key, null);

			int indexCount = o.getTabularType().getIndexNames().size();

			// Each row key is a list of index values. With key "pool" and one index "Eden" this
			// builds "pool:Eden"; with two indexes a and b it builds "pool:a, :b".
			for(Object arrayO : o.keySet()){
				Object[] array = ((List)arrayO).toArray();

				StringBuilder keyBuilder = new StringBuilder(key);
				for(int j=0;j<indexCount;j++){
					if (j>0){
						keyBuilder.append(", ");
					}
					keyBuilder.append(separator + array[j]);
				}//end for
				CompositeData comp = o.get(array);
				flattenComposite(m, keyBuilder.toString(), comp);

			}//end for
			return m;
		} catch(MetricException ex) {
			return null;
		}

	}

	protected Object flattenComposite(Hashtable m, String key, CompositeData o) {

		try {

			if(o == null)
				return putValue(m, key, null);

			CompositeData cd = o;
			for(String keyO : cd.getCompositeType().keySet()){
				// An item named "key" adds nothing to the path, and an item named "value" is
				// flattened under the unchanged key. A key/value row therefore ends up as its path
				// mapped to its value.
				if (keyO.equals("key")){
					Object obj = cd.get(keyO);
					key = key + "";
					continue;
				}else if (keyO.equals("value")){
					flatten(m, key, cd.get(keyO));
					continue;
				}
				// Other items extend the path, so key "heap" and item "used" give "heap:used".
				flatten(m, key + separator + keyO , cd.get(keyO));
			}//end for
			return m;
		} catch(MetricException ex) {
			return null;
		}

	}
}
