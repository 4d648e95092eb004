package solvelor;

/**
 * Session data holding the DataContext registered with a Session.
 */
class DataContextSessionData {

	private DataContext context;

	DataContextSessionData(DataContext context) {
		this.context = context;
	}

	DataContext getContext() {
		return context;
	}

	void setContext(DataContext context) {
		this.context = context;
	}
}
