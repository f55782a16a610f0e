package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * One feedback (complaint) of the player, as the feedback list loads it. Serializable because the
 * list passes it to MAPIQuestionReplyActivity as the "question" extra.
 */
public class Question implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String content;
    private String imgUrl;
    private String createTime;
    private String title;
    /**
     * "UNDEALED", "REPLYED" or "FINISHED".
     */
    private String status;
    private String userId;
    /**
     * The server's type key, such as "RECHARGE" or "ACCOUNT".
     */
    private String type;
    /**
     * 1 when the question has a reply the player has not read.
     */
    private int unreadReply;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getUnreadReply() {
        return unreadReply;
    }

    public void setUnreadReply(int unreadReply) {
        this.unreadReply = unreadReply;
    }

}
