/*
 * Callbacks an adapter implements so drag moves and swipe dismissals update its items.
 */
package com.norvizo.whitemerakcomic.helper;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
