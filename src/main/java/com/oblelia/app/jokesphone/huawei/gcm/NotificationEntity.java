/*
 * Holds the fields of one notification, filled from a JSON payload or through setters. fromJSON
 * reads only caption, link, topic and unicast text. Content type, body and title stay null and the
 * icon stays 0 until they are set separately.
 */
package com.oblelia.app.jokesphone.huawei.gcm;

import org.json.JSONObject;

public class NotificationEntity {
    private String caption;
    private String link;
    private String notifContentType;
    private String notificationBody;
    private int notifIcon;
    private String notifTitle;
    private String topic;
    private String unicastText;

    /**
     * optString yields an empty string for a missing key, so for {"c":"Hi","t":"news"} the caption
     * is "Hi" and the topic is "news", while link and unicast text are "" rather than null.
     */
    public static NotificationEntity fromJSON(JSONObject json) {
        NotificationEntity notificationEntity = new NotificationEntity();
        notificationEntity.setCaption(json.optString("c"));
        notificationEntity.setLink(json.optString("u"));
        notificationEntity.setTopic(json.optString("t"));
        notificationEntity.setUnicastText(json.optString("p"));

        return notificationEntity;
    }

    public String getCaption() {
        return this.caption;
    }

    public String getLink() {
        return this.link;
    }

    public String getNotifContentType() {
        return this.notifContentType;
    }

    public String getNotificationBody() {
        return this.notificationBody;
    }

    public int getNotificationIcon() {
        return this.notifIcon;
    }

    public String getNotificationTitle() {
        return this.notifTitle;
    }

    public String getTopic() {
        return this.topic;
    }

    public String getUnicastText() {
        return this.unicastText;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setNotifContentType(String notifContentType) {
        this.notifContentType = notifContentType;
    }

    public void setNotificationBody(String notificationBody) {
        this.notificationBody = notificationBody;
    }

    public void setNotificationIcon(int notifIcon) {
        this.notifIcon = notifIcon;
    }

    public void setNotificationTitle(String notifTitle) {
        this.notifTitle = notifTitle;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setUnicastText(String unicastText) {
        this.unicastText = unicastText;
    }
}
