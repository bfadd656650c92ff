/*
 * Callback for starting a drag of a given RecyclerView view holder.
 */
package com.norvizo.whitemerakcomic.helper;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
