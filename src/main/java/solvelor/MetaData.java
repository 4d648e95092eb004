package solvelor;

import java.util.Map;

/** One exported data item with its details (location, name, ...). */
public class MetaData {
	final Object data;
	final Map details;

	MetaData(Object data, Map details) {
		this.data = data;
		this.details = details;
	}

	public Object getData() {
		return data;
	}

	public Map getDetails() {
		return details;
	}
}
