/*
 * Base for ViewInflaterAdapter inflaters; it carries a fling flag that callers set and read.
 */
package com.weldenix.activity.adapters;

public abstract class FlingViewInflater<T> implements ViewInflaterAdapter.ViewInflater<T>{
    protected boolean isFlinging;

    public boolean isFlinging() {
        return isFlinging;
    }

    public void setFlinging(boolean isFlinging) {
        this.isFlinging = isFlinging;
    }

}
