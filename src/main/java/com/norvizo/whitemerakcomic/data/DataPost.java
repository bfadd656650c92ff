/*
 * Builds a post from server text fields: imgCount and commentCount are parsed with toInt, date
 * takes createdAt, and the comments JSON becomes DataPostComment objects. The LazyCode helpers
 * turn bad JSON into an empty list and missing fields into "error", so the constructor itself does
 * not throw on bad input. commentCount and comments have separate setters and nothing keeps them
 * in step.
 */
package com.norvizo.whitemerakcomic.data;

import com.norvizo.whitemerakcomic.lib.LazyCode;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One artist post. Numeric fields that are empty or "error" read as 0.
 */
public class DataPost implements Serializable {
    String id, title, description, userid, code, imgLink, view, vote, date;
    int imgCount, commentCount;
    ArrayList<DataPostComment> comments;

    /**
     * comments is the JSON array text of the post's comments, or null to leave the list unset.
     */
    public DataPost(String id, String title, String description, String userid, String code, String imgLink, String view, String vote, String imgCount, String updatedAt, String createdAt, String commentCount, String comments) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.userid = userid;
        this.code = code;
        this.imgLink = imgLink;
        this.view = view;
        this.vote = vote;
        this.imgCount = toInt(imgCount);
        this.date = createdAt;
        this.commentCount = toInt(commentCount);
        if (comments != null) {
            this.comments = new ArrayList<>();
            // jsonDecode returns null for text that is not a JSON array, and the loop checks for
            // that. So "oops" or "[]" both leave an empty list, not a null one.
            JSONArray array = LazyCode.jsonDecode(comments);
            for (int i = 0; array != null && i < array.length(); i++) {
                // An element that is not an object gives null here. jsonElement then returns
                // "error" for every field, and a comment made of "error" values is still added.
                JSONObject object = array.optJSONObject(i);
                // Each field is text: a missing key reads "error", a JSON null reads "null", and
                // the number 12 reads "12".
                this.comments.add(new DataPostComment(LazyCode.jsonElement(object, "id"),
                        LazyCode.jsonElement(object, "postid"),
                        LazyCode.jsonElement(object, "userid"),
                        LazyCode.jsonElement(object, "code"),
                        LazyCode.jsonElement(object, "message"),
                        LazyCode.jsonElement(object, "created_at"),
                        LazyCode.jsonElement(object, "currenttime")));
            }
        }
    }

    /**
     * A null, empty or non-numeric value, such as "error", gives 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUserid() {
        return userid;
    }

    public String getCode() {
        return code;
    }

    public String getImgLink() {
        return imgLink;
    }

    public String getView() {
        return view;
    }

    public String getVote() {
        return vote;
    }

    public String getDate() {
        return date;
    }

    public int getImgCount() {
        return imgCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    /**
     * Returns the list this post holds, so changes made by the caller show up in the post. It is
     * null when the constructor got null and nothing has set it since.
     */
    public ArrayList<DataPostComment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<DataPostComment> comments) {
        this.comments = comments;
    }
}
