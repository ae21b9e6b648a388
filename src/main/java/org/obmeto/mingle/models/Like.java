/*
 * Holds a like or dislike flag with a time value; the no-argument constructor leaves them false
 * and 0.
 */
package org.obmeto.mingle.models;

public class Like {

    private boolean like;
    private long time;

    public Like() {
    }

    public Like(boolean like, long time) {
        this.like = like;
        this.time = time;
    }

    public boolean isLike() {
        return like;
    }

    public long getTime() {
        return time;
    }
}
