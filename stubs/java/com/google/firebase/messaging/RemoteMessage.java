// Stand-in for Firebase's RemoteMessage: a push message with an optional notification payload.
package com.google.firebase.messaging;

public class RemoteMessage {

	/** The notification payload: title and body. */
	public static class Notification {
		private final String title;
		private final String body;

		public Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}

	private final Notification notification;

	public RemoteMessage(Notification notification) {
		this.notification = notification;
	}

	/** The notification payload, null for a data-only message. */
	public Notification getNotification() {
		return notification;
	}
}
