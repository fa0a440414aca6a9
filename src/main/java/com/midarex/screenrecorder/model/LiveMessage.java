/*
 * Mutable holder for one chat line, filled through setters; nothing is parsed or derived here.
 */
package com.midarex.screenrecorder.model;

/** One live chat message as the chat list shows it; "my" marks the user's own. */
public class LiveMessage {
    private String body;
    private String author;
    private boolean my;
    /**
     * Stored as ready text, so whoever fills it chooses the format; the class never reads or
     * formats a clock value.
     */
    private String time;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public boolean isMy() {
        return my;
    }

    public void setMy(boolean my) {
        this.my = my;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
