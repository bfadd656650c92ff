/*
 * Hooks a view holder implements to change its look while dragged or swiped.
 */
package com.norvizo.whitemerakcomic.helper;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
