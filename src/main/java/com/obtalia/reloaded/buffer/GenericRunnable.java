/*
 * Runnable base whose run() moves a status value through its states around a subclass's execute()
 * and, on normal completion, posts onFinish() through an Android Handler. Status starts PENDING.
 * run() sets it to RECYCLED or ABORTED without executing when those flags are already set;
 * otherwise it sets STARTED and then FINISHED after execute() returns. abort() and recycle() only
 * set flags, so they take effect at the next check in run(). Equality and hashing use only
 * cancelable, id and type, so two tasks with equal keys compare equal whatever their status.
 */
package com.obtalia.reloaded.buffer;

import android.os.Handler;

public abstract class GenericRunnable implements Runnable {

    public static final int STATUS_ABORTED = -2;
    public static final int STATUS_RECYCLED = -1;
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_FINISHED = 2;

    protected boolean recycled;
    protected boolean aborted;
    protected boolean cancelable;

    protected String id;
    protected int type;

    private Handler handler;
    private int status = STATUS_PENDING;

    public abstract void execute();

    public abstract void onFinish();

    public void abort() {
        aborted = true;
        status = STATUS_ABORTED;
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            onFinish();
        }
    };

    /**
     * Constructing the Handler here binds it to the Looper of the thread running finish(), so
     * onFinish() is queued on that thread's message queue rather than called inline.
     */
    protected void finish() {
        handler = new Handler();
        handler.post(runnable);
    }

    public void recycle() {
        recycled = true;
    }

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }

    public boolean isRecycled() {
        return recycled;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void run() {
        // Recycled is checked before aborted, so a task with both flags set ends as RECYCLED.
        if (recycled) {
            status = STATUS_RECYCLED;
        } else if (aborted) {
            status = STATUS_ABORTED;
        } else {
            status = STATUS_STARTED;
            execute();
            // An abort that happens during execute() skips onFinish(), but status still ends as
            // FINISHED rather than ABORTED.
            if (!aborted) {
                finish();
                status = STATUS_FINISHED;
            } else {
                status = STATUS_FINISHED;
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses. Example: cancelable true, id null
        // and type 3 give 31+1231=1262, then 31*1262=39122, then 31*39122+3=1212785.
        result = prime * result + (isCancelable() ? 1231 : 1237);
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + type;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GenericRunnable other = (GenericRunnable) obj;
        if (isCancelable() != other.isCancelable())
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (type != other.type)
            return false;
        return true;
    }

}
