// Stand-in for Firebase's FirebaseInstanceId. No push service: the token is null until the host or a test gives
// one (setToken, or the system property firebase.token at start), as on a device before registration.
package com.google.firebase.iid;

public class FirebaseInstanceId {

	private static FirebaseInstanceId instance;

	private String token = System.getProperty("firebase.token");

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) instance = new FirebaseInstanceId();
		return instance;
	}

	/** The push token, or null while none has been given. */
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
