// Stand-in for the core library's item stack: an item id and a count.
package com.taldalia.corelib.api.item;

public class MCItemStack {
    public String id;
    public int count;

    public MCItemStack(String id, int count) {
        this.id = id;
        this.count = count;
    }

    @Override
    public MCItemStack clone() {
        return new MCItemStack(id, count);
    }

    @Override
    public String toString() {
        return count + " " + id;
    }
}
