/*
 * Keeps one process-wide list of Downloader instances, one per episode being fetched, and starts
 * each one either fresh or from saved progress. On launch, checkPreviousDownloads reads the
 * in-progress list from SaveData. A downloader's place in the list is the position that
 * passIndicator uses to attach views, and removeCompletedDownloads drops finished ones, shifting
 * later positions down.
 */
package com.norvizo.whitemerakcomic.lib;

import android.content.Context;
import android.content.ContextWrapper;
import android.widget.Button;

import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.io.File;
import java.util.ArrayList;

public class DownloaderManager {
    /**
     * Created by the first getInstance call and kept with that call's context.
     */
    private static DownloaderManager downloaderManager=null;
    Context context;
    ArrayList<Downloader>downloads=new ArrayList<>();

    private DownloaderManager(Context context){
        this.context=context;
    }
    public static DownloaderManager getInstance(Context context){
        if(downloaderManager==null){
            downloaderManager=new DownloaderManager(context);
        }

        return downloaderManager;
    }

    public void checkPreviousDownloads(){
        ArrayList<DataEpisode>elist= SaveData.getInstance(context).loadDownloading();
        if(elist!=null && elist.size()>0){
            for(int i=0;i<elist.size();i++){
                // A count of 0 or less means no page file had finished, so the episode starts over
                // from the cover.
                if(elist.get(i).getDonwloadedCount()<=0){
                    startNewDownload(elist.get(i));
                }
                else{
                    resumePreDownload(elist.get(i));
                }
            }
        }
    }

    private void resumePreDownload(DataEpisode edata){
        Downloader downloader=new Downloader(context);
        downloader.addNotification(edata);
        // Fields are set directly instead of calling startDownload, which would fetch the cover
        // from pageCount 0; the saved file is fetched again, so with count 4 the request is 4.wmk
        // and the chain continues at 5.
        downloader.pageCount=edata.getDonwloadedCount();
        ContextWrapper cw=new ContextWrapper(context);
        File file=downloader.mainDirectory=cw.getDir(edata.getSerieseng(),Context.MODE_PRIVATE);
        downloader.mainUrl=edata.getDownloadlink();
        downloader.epNumber=edata.getNumber();
        String url=edata.getDownloadlink()+edata.getDonwloadedCount()+".wmk";
        String filedest=file.getPath()+"/"+edata.getNumber()+"/"+edata.getDonwloadedCount()+".wmk";
        downloader.requestDownload(url,filedest,edata);
        this.downloads.add(downloader);
    }

    public void startNewDownload(DataEpisode data){
        Downloader downloader=new Downloader(context);
        downloader.addNotification(data);
        downloader.startDownload(data.getDownloadlink(),data);
        this.downloads.add(downloader);
    }

    public void passIndicator(LoadingProgressBar bar,int position,TextViewPlus tvDownload,Button btnAction,Button btnClose){
        // An out-of-range position is ignored.
        if(downloads.size()>0 && position<downloads.size()){
            downloads.get(position).indicator(bar,tvDownload,btnAction,btnClose);
        }
    }


    public void removeCompletedDownloads(){
        for(int i=0;i<downloads.size();i++){
            if(downloads.get(i).isCompleted){
                downloads.remove(i);
                // Stepping back after a removal keeps the element that slid into index i from
                // being skipped.
                i--;
            }
        }
    }


}
