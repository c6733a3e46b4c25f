package com.lanvotec.net;

public class KTNetDownloadRequest extends KTNetRequest {
    /**
     * Tracked separately so that an explicit start of 0 differs from no range.
     */
    private boolean rangeStartSet;
    private long rangeStart;
    private boolean refresh;
    private int flags;
    private boolean secure;
    private boolean resumable;

    public void setRangeStart(long rangeStart) {
        this.rangeStartSet = true;
        this.rangeStart = rangeStart;
    }

    public boolean isResumable() {
        return resumable;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public boolean hasRangeStart() {
        return rangeStartSet;
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean enabled) {
        refresh = enabled;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void addFlags(int flags) {
        // Bits are only ever ORed in; nothing here clears them.
        this.flags |= flags;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isSecure() {
        return secure;
    }
}
