// Stand-in for the cwac-richedit library's Effect (com.commonsware.cwac.richedit), written from this app's callers.
package com.commonsware.cwac.richedit;

/**
 * A formatting effect that can be applied to, or removed from, a RichEditText's selection.
 */
public abstract class Effect<T> {

    public abstract boolean existsInSelection(RichEditText editor);

    public abstract void applyToSelection(RichEditText editor, T value);
}
