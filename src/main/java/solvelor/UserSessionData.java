package solvelor;

/**
 * Session data holding the authenticated User of a Session.
 */
class UserSessionData {

	private User user;

	UserSessionData(User user) {
		this.user = user;
	}

	User getUser() {
		return user;
	}

	void setUser(User user) {
		this.user = user;
	}
}
