/*
 * Lets a signed-in artist pick photos, enter a title and description, and upload them as one post.
 * Posting runs as a chain of callbacks: confirmRequest validates and shows a confirm dialog,
 * checkBanned asks the server whether this user may post, and uploadingDialog resets the counters
 * and shows a progress dialog. requestPostLink then creates the post and gets back a name prefix,
 * after which uploadPhoto sends each photo as a thumbnail resized with 400 followed by a copy
 * resized with 1000. uploadCount and thumbnilUploaded are the shared cursor for that chain, and
 * the touch-blocking loading state stays on from the ban check until the chain ends or fails.
 */
package com.norvizo.whitemerakcomic.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.helper.OnStartDragListener;
import com.norvizo.whitemerakcomic.helper.SimpleItemTouchHelperCallback;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingProgressBar;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.lib.UploadImage;
import com.norvizo.whitemerakcomic.object.EditTextPlus;
import com.norvizo.whitemerakcomic.object.GridViewStatic;
import com.norvizo.whitemerakcomic.object.RecycleViewStatic;
import com.norvizo.whitemerakcomic.object.RecyclerListAdapter;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class ArtistUploadActivity extends AppCompatActivity implements OnStartDragListener {

    /**
     * Request codes passed to EasyImage when opening the gallery or camera.
     */
    int
            ACTION_GALLERY = 5,
            ACTION_CAMERA = 6;

    GridViewStatic gvPhoto;
    EditTextPlus etTitle, etDescrip;
    TextViewPlus tvname;
    LoadingSpinner loadingSpinner;
    CircleImageView imgprofile;
    RecycleViewStatic rcViewPhoto;
    RecyclerListAdapter adapterPhoto;
    /**
     * The picked photo files in display order; the adapter was built on this list, and uploads
     * walk it by the index uploadCount.
     */
    ArrayList<File> dataPhotoUris = new ArrayList<>();
    ItemTouchHelper touchHelper;

    File cameraOutput;

    String IMAGE_DIRECTORY = "/wmcomics";
    Runnable askQuit;

    ApiConnect apiConnect;
    ApiConnect.TaskListener
            getUploadLink,
            getBanned;

    /**
     * Holds whichever dialog is open: first the confirm dialog, then the upload progress dialog,
     * which the upload callbacks dismiss and clear.
     */
    Dialog dialogUpload;
    Boolean isLoading = false;
    /**
     * imgUploadLink is the server's reply from the post-creation call, used as the name prefix for
     * every photo; userId is set in checkBanned before any request that sends it.
     */
    String profileUrl,imgUploadLink = "",userId;
    /**
     * Index of the photo being uploaded and, after photoUploaded, the number of photos fully sent.
     */
    int uploadCount = 0;
    UploadImage uploadImageApi;
    UploadImage.TaskListener onUploadImage;
    LoadingProgressBar loadingBar;
    /**
     * True after a photo's thumbnail upload has started and before its full-size upload starts; it
     * chooses which size uploadPhoto sends next.
     */
    Boolean thumbnilUploaded = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_upload);

        etTitle = (EditTextPlus)findViewById(R.id.ettile);
        etDescrip = (EditTextPlus)findViewById(R.id.etdescrip);
        loadingSpinner = (LoadingSpinner)findViewById(R.id.loadingSpinner);
        imgprofile = (CircleImageView)findViewById(R.id.imgprofile);
        tvname = (TextViewPlus)findViewById(R.id.tvname);
        rcViewPhoto = (RecycleViewStatic)findViewById(R.id.rcViewPhoto);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Three photo columns, each item at least a quarter of the screen height, e.g. 480 px on a
        // 1920 px tall display.
        rcViewPhoto.setLayoutManager(new GridLayoutManager(this, 3));

        adapterPhoto = new RecyclerListAdapter(this,dataPhotoUris);
        adapterPhoto.setMinHeight(displayMetrics.heightPixels / 4);
        rcViewPhoto.setAdapter(adapterPhoto);

        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(adapterPhoto,false);
        // onStartDrag below starts a drag on this helper for a given row of the photo grid.
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(rcViewPhoto);

        tvname.setText(SaveData.getInstance(this).get("code"));
        profileUrl = getResources().getString(R.string.s3_profile_pic) + SaveData.getInstance(this).get("id") + ".jpg";
        // Both cache policies are turned off so a replaced profile picture at the same address is
        // fetched fresh each time; the default picture shows while it loads.
        Picasso.with(this)
                .load(profileUrl)
                .placeholder(R.drawable.profiledefault)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.profiledefault)
                .into(imgprofile);

        // Allows several photos per gallery pick and keeps picked and taken photos out of the
        // public gallery folder.
        EasyImage.configuration(this)
                .setImagesFolderName("WM Comics")
                .setCopyPickedImagesToPublicGalleryAppFolder(false)
                .setCopyTakenPhotosToPublicGalleryAppFolder(false)
                .setAllowMultiplePickInGallery(true);

        // Run when the user confirms quitting with unsaved input; it ends the activity directly
        // instead of going back through onBackPressed.
        askQuit = new Runnable() {
            @Override
            public void run() {
                finish();
                System.gc();
            }
        };

        setupTaskListener();
    }

    /**
     * Called after a photo's full-size copy succeeds. With 3 photos, the third call raises
     * uploadCount to 3, which equals the list size, so the chain ends with a completion alert
     * whose action finishes the activity; earlier calls move on to the next photo's thumbnail.
     */
    private void photoUploaded(){

        uploadCount++;
        loadingBar.setMax(dataPhotoUris.size());
        loadingBar.setProgress(uploadCount);

        if(uploadCount >= dataPhotoUris.size()){
            loading(false);
            if(dialogUpload != null){
                dialogUpload.dismiss();
                dialogUpload = null;
            }
            LazyCode.showAlertSimple(this,
                    "Upload Completed! Have Fun!",
                    new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            System.gc();
                        }
                    },false,true);
            return;
        }

        uploadPhoto();
    }

    private void setupTaskListener(){

        onUploadImage = new UploadImage.TaskListener() {
            @Override
            public void onCompleted(String result) {
                // A null reply stops the upload at the current photo and closes the progress
                // dialog; a new Post starts again from the first photo.
                if(result == null){
                    loading(false);
                    if(dialogUpload != null){
                        dialogUpload.dismiss();
                        dialogUpload = null;
                    }
                    LazyCode.showAlertSimple(ArtistUploadActivity.this,
                            "Connection Error!\nPlease Try Again", null,false,false);
                    return;
                }else if(result.trim().equals("success")){
                    // a finished thumbnail is followed by the full-size upload of the same photo
                    if(thumbnilUploaded)uploadPhoto();
                    else photoUploaded();
                }else{
                    loading(false);
                    if(dialogUpload != null){
                        dialogUpload.dismiss();
                        dialogUpload = null;
                    }
                    LazyCode.showAlertSimple(ArtistUploadActivity.this,
                            "Connection Error!\nPlease Try Again", null,false,false);
                }
            }
        };

        getUploadLink = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // Any reply other than "error" is taken as the name prefix for this post's photos
                // and starts the first thumbnail upload.
                switch (result){

                    case "error":
                        loading(false);
                        if(dialogUpload != null){
                            dialogUpload.dismiss();
                            dialogUpload = null;
                        }
                        LazyCode.showAlertSimple(ArtistUploadActivity.this,
                                "Connection Error!\nPlease Try Again", null,false,false);
                        break;

                    default:
                        imgUploadLink = result;
                        uploadPhoto();
                        break;
                }
            }
        };

        getBanned = new ApiConnect.TaskListener() {
            @Override
            public void onCompleted(String result, Map<String, String> params) {
                // Only "error" and "banned" stop here, turning loading off; any other reply opens
                // the progress dialog with loading still on for the uploads.
                switch (result){
                    case "error":
                        loading(false);
                        LazyCode.showAlertSimple(ArtistUploadActivity.this,
                                "Connection Error!\nPlease Try Again", null,false,false);
                        break;

                    case "banned":
                        loading(false);
                        LazyCode.showAlertSimple(ArtistUploadActivity.this,
                                "You've been banned to post.\nContact WM Team for more info.\nhttps://social.example/comicspage", null,false,false);
                        break;

                    default:
                        uploadingDialog();
                        break;
                }
            }
        };
    }

    /**
     * Sends dataPhotoUris[uploadCount] at the size thumbnilUploaded calls for and flips the flag,
     * so calls alternate thumbnail then full size. For photo index 1 of 3 with prefix P, the
     * thumbnail is named P1thumb and the full copy P1, and both carry "1" as the count of photos
     * still to follow.
     */
    private void uploadPhoto(){

        if(!thumbnilUploaded){
            thumbnilUploaded = true;
            uploadImageApi = new UploadImage(ArtistUploadActivity.this,
                    LazyCode.resizeBitmapFromFile(dataPhotoUris.get(uploadCount),400),
                    userId, "post/uploadphoto",imgUploadLink + uploadCount+"thumb",
                    String.valueOf(dataPhotoUris.size() - (uploadCount + 1)),onUploadImage);
        }else {
            thumbnilUploaded = false;
            uploadImageApi = new UploadImage(ArtistUploadActivity.this,
                    LazyCode.resizeBitmapFromFile(dataPhotoUris.get(uploadCount),1000),
                    userId, "post/uploadphoto",imgUploadLink + uploadCount,
                    String.valueOf(dataPhotoUris.size() - (uploadCount + 1)),onUploadImage);
        }

        uploadImageApi.execute();
    }

    private void uploadingDialog(){

        dialogUpload = new Dialog(this);
        dialogUpload.setContentView(R.layout.dialog_upload_post);
        dialogUpload.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialogUpload.getWindow();

        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        dialogUpload.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Starts again from the first photo's thumbnail with the progress bar at zero.
        uploadCount = 0;
        thumbnilUploaded = false;
        loadingBar = (LoadingProgressBar)dialogUpload.findViewById(R.id.progress_bar);
        loadingBar.setMax(dataPhotoUris.size());
        loadingBar.setProgress(uploadCount);

        requestPostLink();
        dialogUpload.show();
    }

    public void confirmRequest(View v){

        // Whitespace is stripped before the length check, so a title of only spaces counts as
        // empty.
        if(etTitle.getText().toString().replaceAll("\\s+", "").length() <= 0){
            etTitle.setError("Please Enter Title!");
            return;
        }else if(dataPhotoUris.size() < 1){
            LazyCode.showAlertSimple(ArtistUploadActivity.this,"Please Choose Pictures!",null,false,false);
            return;
        }

        // The confirm dialog reuses dialogUpload; cancel only dismisses it, while confirm
        // dismisses it and starts the ban check.
        dialogUpload = new Dialog(this);
        dialogUpload.setContentView(R.layout.dialog_upload_confirm);
        dialogUpload.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialogUpload.getWindow();

        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        dialogUpload.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvterms = (TextView) dialogUpload.findViewById(R.id.tvterms);
        tvterms.setText(Html.fromHtml("<u>Terms & Conditions</u>"));
        tvterms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ArtistUploadActivity.this, TermsActivity.class);
                intent.putExtra("Title","terms");
                startActivity(intent);
            }
        });

        TextView tvcancel = (TextView) dialogUpload.findViewById(R.id.tvcancel);
        TextView tvconfirm = (TextView) dialogUpload.findViewById(R.id.tvconfirm);

        tvcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                dialogUpload.dismiss();
            }
        });

        tvconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                dialogUpload.dismiss();
                checkBanned();
            }
        });

        dialogUpload.show();
    }

    private void checkBanned(){
        loading(true);
        Map<String, String> map = new HashMap<>();

        // An empty fbid falls back to the stored code as the user id; the same id is later sent
        // with the post and every photo.
        if(SaveData.getInstance(this).get("fbid").matches("")){
            userId = SaveData.getInstance(this).get("code");
        }else{
            userId = SaveData.getInstance(this).get("fbid");
        }

        map.put("userid",userId);

        apiConnect = new ApiConnect(this,"post/banneduser",
                map,getBanned);
        apiConnect.execute();
    }

    private void requestPostLink(){

        Map<String, String> map = new HashMap<>();
        map.put("userid",userId);
        map.put("title",etTitle.getText().toString());
        map.put("description",etDescrip.getText().toString());

        // A blank description is sent as the text "null" rather than as an empty or
        // whitespace-only string.
        if(etDescrip.getText().toString().replaceAll("\\s+", "").length() <= 0){
            map.put("description", "null");
        }

        // imgcount is the list size at this moment, the same count the upload chain later walks
        // through.
        map.put("imgcount",dataPhotoUris.size()+"");

        apiConnect = new ApiConnect(this, "post/upload", map, getUploadLink);
        apiConnect.execute();

    }

    public void gotoGallery(View v){
        EasyImage.openGallery(this, ACTION_GALLERY);
    }

    public void takePhoto(View v){
        EasyImage.openCamera(this, ACTION_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // A cancelled picker or camera adds nothing; otherwise EasyImage hands the result to the
        // callback below.
        if(resultCode == RESULT_CANCELED){
            return;
        }

        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                LazyCode.showAlertSimple(ArtistUploadActivity.this,
                        "Image Corrupted!\nPlease Try Again!", null,false,false);
            }

            @Override
            public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type) {

                // Picked files are appended after any earlier picks, so repeated picks grow the
                // list and the same file can appear twice.
                for(int i=0;i<imageFiles.size();i++){
                    dataPhotoUris.add(imageFiles.get(i));
                }
                adapterPhoto.refreshData(dataPhotoUris);
            }
        });


    }

    /**
     * While process is true the window ignores touches and isLoading makes the back key do
     * nothing, so the user cannot leave or start a second post mid-request.
     */
    private void loading(Boolean process){
        isLoading = process;
        if(process){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingSpinner.start();
        }else{
            loadingSpinner.destory();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public void quit(View v){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        if(isLoading)return;
        // Any chosen photo, typed title or typed description asks before leaving; with nothing
        // entered the normal back behaviour runs.
        if(dataPhotoUris.size() > 0 || etTitle.getText().toString().length() > 0 ||
                etDescrip.getText().toString().length() > 0) {
            LazyCode.showAlertSimple(this, "Quit Uploading?", askQuit, true, false);
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // Cancels any ban check, post request or photo upload still running when the activity goes
        // away.
        if(apiConnect != null){
            apiConnect.cancel(true);
            apiConnect = null;
        }

        if(uploadImageApi != null){
            uploadImageApi.cancel(true);
            uploadImageApi = null;
        }

        if(loadingSpinner != null){
            loadingSpinner.destory();
            loadingSpinner = null;
        }

        System.gc();
        super.onDestroy();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }
}
