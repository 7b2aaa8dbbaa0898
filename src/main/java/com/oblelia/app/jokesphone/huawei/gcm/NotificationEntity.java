package com.oblelia.app.jokesphone.huawei.gcm;

import org.json.JSONObject;

/**
 * Field holder for one notification payload.
 */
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
     * Only the keys "c", "u", "t" and "p" are read. optString gives "" for a missing key, so these
     * four fields are never null. Content type, body and title stay null, and the icon stays 0,
     * until set elsewhere.
     */
    public static NotificationEntity fromJSON(JSONObject jSONObject) {
        NotificationEntity notificationEntity = new NotificationEntity();
        notificationEntity.setCaption(jSONObject.optString("c"));
        notificationEntity.setLink(jSONObject.optString("u"));
        notificationEntity.setTopic(jSONObject.optString("t"));
        notificationEntity.setUnicastText(jSONObject.optString("p"));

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

    public String getNotificationTilte() {
        return this.notifTitle;
    }

    public String getTopic() {
        return this.topic;
    }

    public String getUnicastText() {
        return this.unicastText;
    }

    public void setCaption(String str) {
        this.caption = str;
    }

    public void setLink(String str) {
        this.link = str;
    }

    public void setNotifContentType(String str) {
        this.notifContentType = str;
    }

    public void setNotificationBody(String str) {
        this.notificationBody = str;
    }

    public void setNotificationIcon(int i) {
        this.notifIcon = i;
    }

    public void setNotificationTitle(String str) {
        this.notifTitle = str;
    }

    public void setTopic(String str) {
        this.topic = str;
    }

    public void setUnicastText(String str) {
        this.unicastText = str;
    }
}
