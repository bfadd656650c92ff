/*
 * A View that draws coloured rectangles from a fixed set of command strings parsed into
 * DataComicCommand objects in the constructor. Each rectangle's edges are the screen width or
 * height divided by the command's values, and the i-th command uses the i-th of four colours.
 */
package com.norvizo.whitemerakcomic.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.norvizo.whitemerakcomic.data.DataComicCommand;

import java.util.ArrayList;

public class CustomView extends View {

    private ArrayList<DataComicCommand> datas = new ArrayList<>();
    private ArrayList<Integer> colors = new ArrayList<>();
    Paint paint = new Paint();
    int screenWidth,screenHeight;

    public CustomView(Context context,int screenWidth,int screenHeight) {
        super(context);
        String commands = "1,18.19,23.4,1.111,4.716&2,18.19,3.931,1.111,2.016&3,6.289,1.323,1.439,4.669";
        String[] _cmd = commands.split("&");
        for(int x = 0 ;x <_cmd.length;x++)
            datas.add(new DataComicCommand(_cmd[x]));
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        colors.add(Color.BLUE);
        colors.add(Color.RED);
        colors.add(Color.GREEN);
        colors.add(Color.YELLOW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for(int i = 0;i < datas.size();i++){
            // The colour index follows the command index, so the colour list must be at least as
            // long as the command list.
            paint.setColor(colors.get(i));
            DataComicCommand _cmd = datas.get(i);
            // Left and top come from posX and posY, right and bottom from width and height; a
            // larger value puts that edge nearer the top-left corner.
            canvas.drawRect(screenWidth/_cmd.getPosX(),screenHeight/_cmd.getPosY(),screenWidth/_cmd.getWidth(),screenHeight/_cmd.getHeight(),paint);
        }
    }
}
