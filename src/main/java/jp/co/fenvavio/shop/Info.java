/*
 * Holds one stored push notification and matches a row of DatabaseHelper's table. getAllRows
 * builds it from a cursor, and addRow reads its fields back out to insert them.
 */
package jp.co.fenvavio.shop;

/**
 * 受信したPush通知1件分の情報。
 */
public class Info {
    /**
     * Equals the table's _id only when the object was read from the database. markAsRead needs
     * this value, and addRow ignores it.
     */
    private final int id;
    private final String pushId;
    private final String title;
    private final String message;
    private final String createdAt;
    private final String url;
    /**
     * Mirrors is_read: true for 1 and false for 0.
     */
    private final boolean isRead;

    public Info(int id, String pushId, String title, String message, String createdAt, String url, boolean isRead) {
        this.id = id;
        this.pushId = pushId;
        this.title = title;
        this.message = message;
        this.createdAt = createdAt;
        this.url = url;
        this.isRead = isRead;
    }

    public int getId() {
        return id;
    }

    public String getPushId() {
        return pushId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRead() {
        return isRead;
    }
}
