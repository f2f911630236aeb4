/*
 * Mutable holder for one service's label, URL, type, container level and item list. It defaults to
 * empty strings, type "NONE" and ContainerType.NONE, and its accessors are final and
 * package-private.
 */
package com.eg.btm;

import java.util.ArrayList;

class ServiceInfo {
	private String label = null;
	private String url = null;
	private String type = null;
	private ContainerType level = ContainerType.NONE;
	private ArrayList<String> items = null;
	private boolean hasItems = false;

	ServiceInfo() {
		label = "";
		url = "";
		type = "NONE";
	}

	final void setLabel(String label) {
		try {
			this.label = label;
		} catch (SetterException e) {
		}
	}

	final String getLabel() {
		return label;
	}

	final void setUrl(String url) {
		try {
			this.url = url;
		} catch (SetterException e) {
		}
	}

	final String getUrl() {
		return url;
	}

	final void setType(String type) {
		try {
			this.type = type;
		} catch (SetterException e) {
		}
	}

	final String getType() {
		return type;
	}

	final void setLevel(ContainerType level) {
		try {
			this.level = level;
		} catch (SetterException e) {
		}
	}

	final ContainerType getLevel() {
		return level;
	}

	final void setItems(ArrayList<String> items) {
		this.items = items;
		// hasItems only turns true here and is never reset, so a later null or empty list leaves
		// it true while getItems returns that new value.
		if (items != null && items.size() > 0)
			hasItems = true;
	}

	final ArrayList<String> getItems() {
		return items;
	}

	final boolean hasItems() {
		return hasItems;
	}
}
