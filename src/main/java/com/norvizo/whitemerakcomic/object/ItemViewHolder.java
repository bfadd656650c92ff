/*
 * Holds the photo and remove-cross image views of one row, looked up once in the constructor. The
 * row's background turns white while it is selected and goes back to black when the selection
 * clears.
 */
package com.norvizo.whitemerakcomic.object;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.helper.ItemTouchHelperViewHolder;

public class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
    ImageView imgPhoto;
    ImageView imgCross;

    public ItemViewHolder(View itemView) {
        super(itemView);

        imgPhoto = (ImageView) itemView.findViewById(R.id.imgphoto);
        imgCross = (ImageView) itemView.findViewById(R.id.imgcross);
    }

    @Override
    public void onItemSelected() {
        itemView.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onItemClear() {
        itemView.setBackgroundColor(Color.BLACK);
    }
}
