/*
 * Renders post comments as rows with a circular profile picture, the commenter's name, message and
 * date. getView inflates a new row and builds a new Content holder on every call rather than
 * reusing convertView. Optional minimum sizes apply to each row, and refreshData swaps the list
 * that getCount and getView read.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.squareup.picasso.Picasso;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataPostComment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class AdapterPostComment extends ArrayAdapter<DataPostComment> {

	Context context;
	int layoutResourceId;
	ArrayList<DataPostComment> data;
	int minHeight = 0;
	int minWidth = 0;

	public AdapterPostComment(Context context, int layoutResourceId,
			ArrayList<DataPostComment> data) {
		super(context, layoutResourceId, data);

		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.data = data;
	}

	public void setMinHeight(int height) {
		this.minHeight = height;
	}

	public void setMinWidth(int width) {
		this.minWidth = width;
	}

	public void refreshData(ArrayList<DataPostComment> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	// Counts the list that getView reads, which refreshData may replace.
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The cast requires an Activity context.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View row = inflater.inflate(layoutResourceId, parent, false);
		if (minHeight != 0) {
			row.setMinimumHeight(minHeight);
			// Fixes the row height at minHeight rather than only setting a floor.
			row.getLayoutParams().height = minHeight;
		}

		if (minWidth != 0) {
			row.setMinimumWidth(minWidth);
		}

		final Content holder;

		holder = new Content();
		holder.imgProfile = (CircleImageView) row.findViewById(R.id.imgprofile);
		holder.tvName = (TextViewPlus) row.findViewById(R.id.tvname);
		holder.tvMsg = (TextViewPlus) row.findViewById(R.id.tvmsg);
		holder.tvDate = (TextViewPlus) row.findViewById(R.id.tvdate);
		row.setTag(holder);

		// A null entry skips binding, so the freshly inflated row shows only its layout defaults.
		if (data.get(position) != null) {
			// The picture URL is the s3_profile_pic resource followed by the user id and .jpg;
			// user id 42 gives <s3_profile_pic>42.jpg. profiledefault shows until the load
			// completes.
			String uri = context.getString(R.string.s3_profile_pic)
						+ data.get(position).getUserid() + ".jpg";

			Picasso.with(context).load(uri)
				.placeholder(R.drawable.profiledefault)
				.into(holder.imgProfile);
			
			// Re-read the name's Windows-1252 bytes as UTF-8
			holder.tvName.setText(new String(data.get(position).getName().getBytes(Charset.forName("Windows-1252")), Charset.forName("UTF-8")));

			holder.tvMsg.setText(data.get(position).getMessage());
			holder.tvDate.setText(data.get(position).getDate());
		}

		return row;
	}

	/**
	 * Groups the row's views; rebuilt for each row.
	 */
	static class Content {
		CircleImageView imgProfile;
		TextViewPlus tvName;
		TextViewPlus tvMsg;
		TextViewPlus tvDate;
	}
}
