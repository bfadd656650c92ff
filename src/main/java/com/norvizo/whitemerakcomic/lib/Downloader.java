/*
 * Downloads one comic episode as a chain of files: the cover first, then page files 1 up to the
 * episode's page count, each request started from the previous one's success callback. The
 * pageCount field is shared by that chain and tells which file is in flight, with 0 meaning the
 * cover. After each page the downloaded count is saved so the episode can be resumed, and after
 * the last page the episode is stored as a book. addNotification must run before the first request
 * finishes, since the success callback updates its notification; indicator may attach views at any
 * time, and later callbacks drive them.
 */
package com.norvizo.whitemerakcomic.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;

import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;
import com.coolerfall.download.OkHttpDownloader;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.activity.ComicViewActivity;
import com.norvizo.whitemerakcomic.activity.DownloadActivity;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Downloader {
    DownloadManager manager;
    Context context;
    ArrayList<Integer>downloads=new ArrayList<>();
    /**
     * Index of the file now being fetched: 0 is the cover, and 1 through the page count are page
     * files named by this number plus ".wmk".
     */
    int pageCount=0;
    File mainDirectory;
    String mainUrl,epNumber;
    /**
     * Set once the last page finishes; DownloaderManager reads it to drop finished downloaders.
     */
    Boolean isCompleted=false;

    /**
     * These views stay null until indicator attaches them, so callbacks touch them only after a
     * null check of bar or btnAction.
     */
    LoadingProgressBar bar;
    TextViewPlus tvDownload;
    Button btnClose,btnAction;

    NotificationCompat.Builder notiBuilder;
    NotificationManager notiManager;
    /**
     * Guards addNotification so the channel and builder are created only on its first call.
     */
    Boolean notiSet=false;

    public Downloader(Context context) {
        this.context=context;
        manager = new DownloadManager.Builder().context(context)
                .downloader(OkHttpDownloader.create())
                .build();
    }

    /**
     * baseUrl is the base URL for page files; the page number and ".wmk" are appended to it.
     */
    public void startDownload(String baseUrl,DataEpisode data){
        // getDir returns, creating it if needed, a private app directory named after the series;
        // each episode gets a subdirectory named by its number.
        ContextWrapper cw=new ContextWrapper(context);
        mainDirectory=cw.getDir(data.getSerieseng(),Context.MODE_PRIVATE);
        mainUrl=baseUrl;
        epNumber=data.getNumber();

        File mainDirectoryEp=new File(mainDirectory.getPath()+"/"+epNumber);
        if(!mainDirectoryEp.exists()){
            // mkdir makes only this last level, which is enough because getDir has already created
            // the series directory.
            mainDirectoryEp.mkdir();
        }

        String filedest=mainDirectory.getPath()+"/"+epNumber+"/"+"cover"+".jpg";
        // The cover URL is the s3_link string resource plus the series name lower-cased with all
        // whitespace removed, so "Night Sky" episode 4 gives .../nightsky/4/cover.jpg. pageCount
        // is 0 here, which marks the cover in the callbacks.
        requestDownload(context.getResources().getString(R.string.s3_link)+data.getSerieseng().toLowerCase().replaceAll("\\s+","")+"/"+data.getNumber()+"/cover.jpg",filedest,data);
    }

    public void requestDownload(String url,String filedest,DataEpisode data){
        // Throws NumberFormatException if the stored page count is not an integer; pages is the
        // number of .wmk files after the cover.
        int pages=Integer.parseInt(data.getPage());

        // Failed attempts are retried 5 times, 2 seconds apart, before onFailure runs, and
        // progress is reported at most once a second.
        final DownloadRequest request = new DownloadRequest.Builder()
                .url(url)
                .retryTime(5)
                .retryInterval(2, TimeUnit.SECONDS)
                .progressInterval(1,TimeUnit.SECONDS)
                .destinationFilePath(filedest)
                .downloadCallback(new DownloadCallback() {
                    @Override public void onStart(int downloadId, long totalBytes) {
                    }
                    @Override public void onRetry(int downloadId) {
                    }
                    @Override public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
                        if(bar!=null){
                            // Each page gets 1000 units of the bar, so the current file's fraction
                            // fills its own slot: with 10 pages, pageCount 3 and half its bytes
                            // written, progress is 500 + 2000 = 2500 of 10000. The cover
                            // (pageCount 0) and files of unknown length are not drawn.
                            bar.setMax(pages*1000);
                            if(totalBytes>0 && pageCount>=1) {
                                bar.setProgress((int) (((bytesWritten*1000)/totalBytes)+((pageCount-1)*1000)));
                                // Shows the episode's whole size from its data, not the bytes
                                // written so far.
                                tvDownload.setText("Downloading: "+data.getSize()+"MB");
                            }
                        }
                    }
                    @Override public void onSuccess(int downloadId, String filePath) {
                        // While pages remain, the finished file is saved as done, pageCount
                        // advances and the next page is requested, so with 3 pages the saved
                        // counts run 0, 1, 2 and the fourth success completes.
                        if(pageCount<pages) {
                            // The saved count is the number of the file that just finished, taken
                            // before the increment; resuming requests that same file again.
                            data.setDonwloadedCount(pageCount);
                            SaveData.getInstance(context).saveDownloadingHalfWay(data);
                            pageCount++;

                            String url=mainUrl+pageCount+".wmk";
                            String filedest=mainDirectory.getPath()+"/"+epNumber+"/"+pageCount+".wmk";
                            requestDownload(url,filedest,data);

                            if(bar!=null){
                                // After the cover (pageCount 1) the bar is left alone; after page
                                // 1 it jumps to 1000, one full slot, until the next progress
                                // callback.
                                if(pageCount>=2){
                                    bar.setMax(pages*1000);
                                    bar.setProgress((pageCount-1)*1000);
                                }
                            }

                            // notiBuilder is set only by addNotification, which must already have
                            // run by this point.
                            notiBuilder.setProgress(pages,data.getDonwloadedCount(),false);
                            notiManager.notify(Integer.parseInt(data.getId()),notiBuilder.build());
                        }
                        else{
                            // Marks this downloader for removal by
                            // DownloaderManager.removeCompletedDownloads.
                            isCompleted=true;
                            // Moves the episode from the in-progress list to the saved books, so
                            // it is not resumed on the next launch.
                            SaveData.getInstance(context).clearDownloading(data.getId());
                            SaveData.getInstance(context).saveBooks(data);

                            notiBuilder.setContentTitle("Download Completed");
                            notiBuilder.setProgress(pages,pages,false);
                            notiBuilder.setOngoing(false);
                            notiManager.notify(Integer.parseInt(data.getId()),notiBuilder.build());

                            if(bar!=null){
                                // Switches the bar scale from page slots to whole pages, so pages
                                // out of pages shows it full.
                                bar.setMax(pages);
                                bar.setProgress(pages);
                                tvDownload.setText("Download Completed.");
                                btnAction.setText("Read");
                                btnAction.setVisibility(View.VISIBLE);
                                btnAction.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The Read button opens the reader with the episode and
                                        // the fromdownload extra set.
                                        Intent intent=new Intent(context,ComicViewActivity.class);
                                        intent.putExtra("epdata",data);
                                        intent.putExtra("fromdownload","1");
                                        context.startActivity(intent);
                                    }
                                });
                            }
                        }
                    }
                    @Override public void onFailure(int downloadId, int statusCode, String errMsg) {
                        // Without an attached action button a failure is not shown and no further
                        // request is queued; the button retries the file that pageCount points to.
                        if(btnAction!=null){
                            btnAction.setText("Retry");
                            btnAction.setVisibility(View.VISIBLE);
                            btnAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    btnAction.setVisibility(View.GONE);
                                    // File 0 is the cover, which has its own URL and file name.
                                    if(pageCount==0){
                                        startDownload(mainUrl,data);
                                        return;
                                    }
                                    // Retries the same page file that failed, since pageCount is
                                    // not advanced on failure.
                                    String url=mainUrl+pageCount+".wmk";
                                    String filedest=mainDirectory.getPath()+"/"+epNumber+"/"+pageCount+".wmk";
                                    requestDownload(url,filedest,data);
                                }
                            });
                        }
                    }
                }).build();

        downloads.add(manager.add(request));
    }

    /**
     * The first call builds the channel and builder; every call then posts progress as downloaded
     * count out of the page count, under a notification id parsed from the episode id, so each
     * episode updates its own notification.
     */
    public void addNotification(DataEpisode data){
        if(!notiSet){
            notiSet=true;
            int smallicon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                smallicon=R.drawable.iconlogo_sil;
            } else {
                smallicon=R.mipmap.ic_launcher;
            }

            notiManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8.0 notifications need a channel; the builder below uses this same
                // "wm_channel" id.
                NotificationChannel notiChannel=new NotificationChannel("wm_channel","My Notifications", NotificationManager.IMPORTANCE_HIGH);
                notiChannel.setDescription("Downloading Book...");
                notiChannel.enableLights(true);
                notiChannel.setLightColor(Color.RED);
                notiChannel.enableVibration(false);
                notiManager.createNotificationChannel(notiChannel);
            }

            notiBuilder=new NotificationCompat.Builder(context.getApplicationContext(),"wm_channel");

            // Alerting once, ongoing and not auto-cancelled, so repeated progress updates don't
            // alert again and the user can't dismiss it until completion clears ongoing.
            notiBuilder.setOnlyAlertOnce(true);
            notiBuilder.setSmallIcon(smallicon).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle("Downloading")
                    .setContentText(data.getSerieseng()+" - Episode "+data.getNumber());

            notiBuilder.setColor(Color.parseColor("#850000"));
            notiBuilder.setOngoing(true);
            notiBuilder.setAutoCancel(false);

            // Tapping the notification opens DownloadActivity.
            Intent homeIntent=new Intent(context.getApplicationContext(),DownloadActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0,
                    homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notiBuilder.setContentIntent(pendingIntent);

            notiManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification=notiBuilder.build();
            notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
        }

        notiBuilder.setProgress(Integer.parseInt(data.getPage()),data.getDonwloadedCount(),false);
        notiManager.notify(Integer.parseInt(data.getId()),notiBuilder.build());
    }

    /**
     * Attaches the views this download reports to; they are used from the next callback on, and
     * calling again moves reporting to the new views.
     */
    public void indicator(LoadingProgressBar bar,TextViewPlus tvDownload,Button btnAction,Button btnClose){
        this.bar=bar;
        this.tvDownload=tvDownload;
        this.btnAction=btnAction;
        this.btnClose=btnClose;
    }
}
