// Stand-in for the tracking server SDK's data-flags update spec: which items (by type or id
// collection) gain (mode 1) or lose (mode 2) which data flags; sent as JSON.
package com.wialon.extra;

public class UpdateSpec {
    private String type;
    private Object data;
    private long flags;
    private int mode;
    private int maxItems;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }
}
