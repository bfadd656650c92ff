/*
 * Binds a list of artist posts into list rows and turns taps on a row into activity launches and a
 * Facebook photo share. getView inflates or reuses a row and caches its views in a Post holder. It
 * fills in the text, the comment count, up to three thumbnails and two profile pictures. It then
 * attaches click handlers that call gotoPostComment, viewPost, the report or delete menu, the
 * author's profile, or shareOnFb. shareOnFb loads full images one after another through a single
 * Picasso Target held in a field and collects them in sharePhotos; showShareDialog then posts them
 * with an extra ad image. The share counters, photo list and Target are shared adapter state, so
 * each share resets them first.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.activity.AccountAcitivity;
import com.norvizo.whitemerakcomic.activity.ArtistAccountAcitivity;
import com.norvizo.whitemerakcomic.activity.ArtistPostViewActivity;
import com.norvizo.whitemerakcomic.activity.CommentPostActivity;
import com.norvizo.whitemerakcomic.activity.PostDeleteActivity;
import com.norvizo.whitemerakcomic.activity.ReportActivity;
import com.norvizo.whitemerakcomic.data.DataPost;
import com.norvizo.whitemerakcomic.data.SaveData;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AdapterArtistPost extends ArrayAdapter<DataPost> {
    Context context;
    int layoutResourceId;
    ArrayList<DataPost> data;
    AppEventsLogger logger;
    ShareDialog shareDialog;
    /**
     * minHeight and minWidth are applied only when a row is first inflated, and 0 leaves the
     * layout's own size alone; shareCounts is how many images the current share must load and
     * shareCnt how many have arrived so far.
     */
    int minHeight=0, minHeightCmt=0, minWidth=0,shareCounts,shareCnt;
    public Boolean clickable=true;
    /**
     * The Target is kept in a field so it stays strongly reachable while Picasso loads, since
     * Picasso holds targets only weakly and a local Target could be collected before its callbacks
     * run.
     */
    private Target parseBmFromUrl;
    public String language= SaveData.getInstance(getContext()).get("language");
    List<SharePhoto> sharePhotos;

    public AdapterArtistPost(Context context, int layoutResourceId, ArrayList<DataPost> data) {
        super(context, layoutResourceId, data);
        shareCounts=3;shareCnt=0;sharePhotos=new ArrayList<>();
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        logger= AppEventsLogger.newLogger(context);
        // The context is cast to Activity here and in getView, gotoPostComment and the share code,
        // so the adapter must be built with an Activity.
        shareDialog=new ShareDialog((Activity)context);
    }

    public void setMinHeight(int minHeight){
        this.minHeight=minHeight;
    }

    public void setMinHeightForComment(int minHeightForComment){
        this.minHeightCmt=minHeightForComment;
    }

    public void setMinWidth(int minWidth){
        this.minWidth=minWidth;
    }

    /**
     * Swaps the backing list; when refreshList is false the list view is not notified, so nothing
     * is redrawn until notifyDataSetChanged is called some other way.
     */
    public void refreshData(ArrayList<DataPost> data,Boolean refreshList) {
        this.data = data;
        if (refreshList==true)
            this.notifyDataSetChanged();
    }

    // Counts the list that getView reads, which refreshData may replace.
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        final Post holder;
        // A new row is inflated and its views looked up once; a recycled row brings its Post
        // holder back through the tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            // Inflating with the parent attached gives the row layout params, which lets the
            // height be forced along with the minimum height.
            if (minHeight!=0){
                row.setMinimumHeight(minHeight);
                row.getLayoutParams().height=minHeight;
            }
            if (minWidth!=0)
                row.setMinimumWidth(minWidth);
            holder = new Post();
            holder.imgProfile = (CircleImageView) row.findViewById(R.id.imgprofile);
            holder.tvUser = (TextViewPlus) row.findViewById(R.id.tvUser);
            holder.tvTime= (TextViewPlus) row.findViewById(R.id.tvTime);
            holder.tvView = (TextViewPlus) row.findViewById(R.id.tvView);
            holder.tvVote= (TextViewPlus) row.findViewById(R.id.tvVote);
            holder.tvTitle = (TextViewPlus) row.findViewById(R.id.tvTitle);
            holder.tvExtra = (TextView) row.findViewById(R.id.tvExtra);
            holder.tvDescrip = (TextViewPlus) row.findViewById(R.id.tvdescrip);
            holder.img1 = (ImageView) row.findViewById(R.id.img1);
            holder.img2= (ImageView) row.findViewById(R.id.img2);
            holder.img3 = (ImageView) row.findViewById(R.id.img3);
            holder.rlImg = (RelativeLayout) row.findViewById(R.id.rlImg);
            holder.reportMenu = (ImageView) row.findViewById(R.id.reportMenu);
            holder.tvCommentcount = (TextViewPlus) row.findViewById(R.id.tvCommentCount);
            holder.etComment= (TextViewPlus) row.findViewById(R.id.etComment);
            holder.llfbshare= (LinearLayout) row.findViewById(R.id.llfbshare);
            // imgs aliases img1 to img3 so the thumbnail loop below can address them by index.
            holder.imgs[0]=holder.img1; holder.imgs[1]=holder.img2; holder.imgs[2]= holder.img3;
            holder.imgProfile2 = (CircleImageView) row.findViewById(R.id.imgprofile2);
            row.setTag(holder);
        } else {
            holder = (Post) row.getTag();
        }
        // Listeners are set again on every bind, recycled rows included, because each closure
        // captures the position it was bound for.
        holder.etComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPostComment(position);
            }
        });
        holder.tvUser.setText(data.get(position).getCode());
        holder.tvTime.setText(data.get(position).getDate());
        holder.tvView.setText(String.valueOf(data.get(position).getView()));
        holder.tvVote.setText(String.valueOf(data.get(position).getVote()));
        holder.tvTitle.setText(data.get(position).getTitle());
        holder.tvDescrip.setText(data.get(position).getDescription());

        // The count is turned into a string and matched: 0 gives the invitation text, 1 gives "1
        // comment", and for example 12 gives "12 comments".
        String commentCount=""+data.get(position).getCommentCount();
        switch (commentCount){
            case "0":holder.tvCommentcount.setText("Be first to write a comment");break;
            case "1":holder.tvCommentcount.setText(commentCount + " comment");break;
            default:holder.tvCommentcount.setText(commentCount + " comments");
        }
        holder.tvCommentcount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPostComment(position);
            }
        });

        // matches("") is true only for an empty description, which hides the view so it takes no
        // space.
        if (data.get(position).getDescription().matches(""))
            holder.tvDescrip.setVisibility(View.GONE);
        else
            holder.tvDescrip.setVisibility(View.VISIBLE);

        // With three or more images all three slots are used. With fewer, imgCount drops to the
        // real count, and the second slot and the third slot's container are hidden first. For
        // example, a count of 2 hides both, and the loop then shows img2 again, leaving img1 and
        // img2 visible.
        int imgCount=3;
        if (data.get(position).getImgCount()<3){
            imgCount=data.get(position).getImgCount();
            holder.imgs[1].setVisibility(View.GONE);
            holder.rlImg.setVisibility(View.GONE);
        }
        for (int i=0;i<imgCount;i++){
            // Thumbnail URLs are the post's image link plus the index plus "thumb.jpg", so index 0
            // loads link + "0thumb.jpg".
            Picasso.with(context).load(data.get(position).getImgLink()+i+"thumb.jpg")
                    .placeholder(R.drawable.loadingpicture)
                    .into(holder.imgs[i]);
            holder.imgs[i].setVisibility(View.VISIBLE);
            // The third slot sits inside rlImg with the tvExtra overlay: a post with 5 images
            // shows "+2" for the two not drawn, and one with exactly 3 hides the overlay.
            if (i==2) {
                holder.rlImg.setVisibility(View.VISIBLE);
                if (data.get(position).getImgCount()>3) {
                    holder.tvExtra.setText("+" + (data.get(position).getImgCount() - 3));
                    holder.tvExtra.setVisibility(View.VISIBLE);
                } else
                    holder.tvExtra.setVisibility(View.GONE);
            }
        }

        holder.img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPost(position);
            }
        });
        holder.img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPost(position);
            }
        });
        holder.img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPost(position);
            }
        });

        holder.reportMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first menu item is retitled "Delete" when the post's user id equals the
                // saved "id".
                PopupMenu popup = new PopupMenu(context, holder.reportMenu);
                popup.getMenuInflater().inflate(R.menu.report_menu, popup.getMenu());
                if(data.get(position).getUserid().equals(SaveData.getInstance(context).get("id")))
                    popup.getMenu().getItem(0).setTitle("Delete");
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The choice is read back from the item title, so this "Delete" text must
                        // match the one set above. The delete screen is started for result with
                        // request code 99 and gets the position as a string; the report screen
                        // gets only the post id.
                        if (item.getTitle().toString().matches("Delete")){
                            Intent intent = new Intent(context, PostDeleteActivity.class);
                            intent.putExtra("PostId",AdapterArtistPost.this.data.get(position).getId());
                            intent.putExtra("position",""+position);
                            ((Activity)context).startActivityForResult(intent, 99);
                        }else {
                            Intent intent = new Intent(context, ReportActivity.class);
                            intent.putExtra("PostId",AdapterArtistPost.this.data.get(position).getId());
                            context.startActivity(intent);
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });

        // The first picture is the post author's, built from the s3_profile_pic string resource
        // plus the user id and ".jpg"; the second uses the same pattern with the saved id.
        String profileLink= context.getString(R.string.s3_profile_pic) + data.get(position).getUserid() + ".jpg";
        Picasso.with(context).load(profileLink).placeholder(R.drawable.profiledefault).into(holder.imgProfile);
        profileLink= context.getString(R.string.s3_profile_pic) + SaveData.getInstance(context).get("id") + ".jpg";
        Picasso.with(context).load(profileLink).placeholder(R.drawable.profiledefault).into(holder.imgProfile2);

        // When clickable is true, tapping the author picture opens the own-account screen if the
        // author id matches the saved id. Otherwise it opens the artist screen with the author's
        // id and code as extras.
        if (clickable==true) {
            holder.imgProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.get(position).getUserid().equals(SaveData.getInstance(context).get("id"))) {
                        Intent i = new Intent(context, AccountAcitivity.class);
                        ((Activity) context).startActivity(i);
                    } else {
                        Intent i = new Intent(context, ArtistAccountAcitivity.class);
                        i.putExtra("artistId", data.get(position).getUserid());
                        i.putExtra("artistCode", data.get(position).getCode());
                        ((Activity) context).startActivity(i);
                    }
                }
            });
        }

        holder.llfbshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnFb(position,holder.llfbshare);
            }
        });
        return row;
    }

    /**
     * Dims the share button to 0.4 alpha while images load and logs a "share" event whose content
     * id is the user id, a dash and the title. It then resets the counters and photo list and
     * starts the chain at image 0.
     */
    private void shareOnFb(final int position, final LinearLayout llFb){
        llFb.setAlpha(0.4f);
        Bundle params = new Bundle();
        params.putString("fb_content_type", "facebook");
        params.putString("fb_content_id", data.get(position).getUserid()+ "-" + data.get(position).getTitle());
        logger.logEvent("share", params);
        shareCounts=3;shareCnt=0;
        // A post with fewer than three images shares only that many; a post with more than three
        // still shares three.
        if (data.get(position).getImgCount()<3)
            shareCounts=data.get(position).getImgCount();
        sharePhotos.clear();
        // Each loaded bitmap becomes a SharePhoto, and the next URL is link + shareCnt + ".jpg". A
        // 2-image post loads link+"0.jpg", then link+"1.jpg"; shareCnt then equals 2 and the
        // dialog opens. Each load is started from the previous callback through this same Target.
        parseBmFromUrl = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                sharePhotos.add(new SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .setCaption("White Merak Comics Studio")
                        .build());
                shareCnt++;
                if (shareCnt<shareCounts)
                    loadBm(data.get(position).getImgLink()+shareCnt+".jpg");
                else {
                    // Full alpha returns only once every requested image has arrived.
                    llFb.setAlpha(1f);
                    showShareDialog();
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // On a failed load an error dialog is shown and no further image is requested, so
                // showShareDialog is not reached.
                new MaterialDialog.Builder((Activity)context)
                        .title("Error!")
                        .content("Error occurs when sharing the post.")
                        .neutralText("OK")
                        .backgroundColor(ContextCompat.getColor(context, R.color.blackalmost))
                        .contentColor(ContextCompat.getColor(context, R.color.graylight))
                        .titleColor(ContextCompat.getColor(context, R.color.graylight))
                        .show();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        loadBm(data.get(position).getImgLink()+shareCnt+".jpg");
    }

    /**
     * Appends the bundled ads drawable after the loaded post images, so a 2-image post shares
     * three photos. It then opens the Facebook share dialog in native mode.
     */
    private void showShareDialog(){
        Bitmap adsBm=BitmapFactory.decodeResource(((Activity)context).getResources(),R.drawable.ads);
        SharePhoto adsPhoto = new SharePhoto.Builder()
                .setBitmap(adsBm)
                .setCaption("White Merak Comics Studio")
                .build();
        sharePhotos.add(adsPhoto);
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhotos(sharePhotos)
                .build();
        shareDialog.show(content, ShareDialog.Mode.NATIVE);
    }

    /**
     * Every load goes into the shared parseBmFromUrl Target, so shareOnFb must have set it before
     * the first call.
     */
    private void loadBm(String link){
        Picasso.with(((Activity)context))
                .load(link)
                .into(parseBmFromUrl);
    }

    /**
     * Opens the comment screen for the post with a slide-in animation; the position travels as a
     * string, and the host activity gets the result under request code 123.
     */
    public void gotoPostComment(int position){
        Intent intent=new Intent(context,CommentPostActivity.class);
        intent.putExtra("postid",data.get(position).getId());
        intent.putExtra("position",""+position);
        ((Activity)context).startActivityForResult(intent,123);
        ((Activity)context).overridePendingTransition(R.anim.slide_in_bottom, R.anim.stand_still);
    }

    /**
     * Passes the whole DataPost as the "PostData" extra to the post view screen.
     */
    private void viewPost(int position) {
        Intent i = new Intent(getContext(), ArtistPostViewActivity.class);
        i.putExtra("PostData", data.get(position));
        context.startActivity(i);
    }

    /**
     * Cached in each row's tag so findViewById runs only once per inflated row.
     */
    static class Post {
        ImageView imgs[] =new ImageView[3];
        CircleImageView imgProfile,imgProfile2;
        TextViewPlus tvUser,tvView,tvVote,tvTime,tvTitle,tvDescrip,tvCommentcount,etComment;
        TextView tvExtra;
        RelativeLayout rlImg;
        LinearLayout llfbshare;
        ImageView img1,img2,img3,reportMenu;
        ListViewStatic listcomment;
    }

    /**
     * Cancels any pending load into the share Target, so no later callback adds photos or opens a
     * dialog; it does nothing if no share was ever started.
     */
    public void unloadBitmapTarget(){
        if (parseBmFromUrl!=null)
            Picasso.with(context).cancelRequest(parseBmFromUrl);
    }
}
