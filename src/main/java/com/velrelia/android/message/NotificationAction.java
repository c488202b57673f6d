package com.velrelia.android.message;

/**
 * An action that rides with a notification: when the notification is tapped, Unity's
 * handNotificationAction sends data to the method handlerMethod of the GameObject gameObject.
 * Written to and read from JSON with fastjson.
 */
public class NotificationAction {
	/**
	 * Each field stays null until its setter runs; nothing here checks for null or empty values.
	 */
	private String gameObject;
	private String handlerMethod;
	private String data;

	public String getGameObject() {
		return gameObject;
	}

	public void setGameObject(String gameObject) {
		this.gameObject = gameObject;
	}

	public String getHandlerMethod() {
		return handlerMethod;
	}

	public void setHandlerMethod(String handlerMethod) {
		this.handlerMethod = handlerMethod;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
