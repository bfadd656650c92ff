/*
 * Holds one comment on a post and, when built from server values, a display label for its time.
 * The seven-argument constructor parses date and now with LazyCode.StringToDate, formats the clock
 * time as h:mm am/pm, and picks a label from the gap in local calendar days.
 */
package com.norvizo.whitemerakcomic.data;

import com.norvizo.whitemerakcomic.lib.LazyCode;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DataPostComment implements Serializable {
    String id, postid, userid, name, message, date;
    /**
     * date is not set here and stays null until setDate.
     */
    public DataPostComment() {
        this.id = "";
        this.postid = "";
        this.userid = "";
        this.name = "";
        this.message = "";
    }

    public DataPostComment(String id, String postid, String userid, String name, String message, String date, String now) {
        this.id = "";
        this.postid = "";
        this.userid = "";
        this.name = "";
        this.message = "";
        this.id = id;
        this.postid = postid;
        this.userid = userid;
        this.name = name;
        this.message = message;

        Date createOn = LazyCode.StringToDate(date);
        Date nowDate = LazyCode.StringToDate(now);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(createOn);
        // Converts 24-hour to 12-hour time: hour 0 becomes 12 am, 12 stays 12 pm, and 21 becomes 9
        // pm, so 21:30 reads "9:30 pm".
        int hours = Integer.parseInt(new SimpleDateFormat("HH").format(calendar.getTime()));
        String minutes = new SimpleDateFormat("mm").format(calendar.getTime());
        String am = "am";
        if (hours == 0) { hours = 12; am = "am"; }
        else if (hours == 12) { am = "pm"; }
        else if (hours > 12) { hours = hours - 12; am = "pm"; }
        String time = hours + ":" + minutes + " " + am;

        // Days are counted between local midnights, so each time is moved by the zone's offset.
        TimeZone zone = TimeZone.getDefault();
        // Example in a UTC+7 zone: created at 16:00 UTC (23:00 local) and now at 18:00 UTC (01:00
        // local next day) gives 1, "Yesterday", where plain UTC days would give 0. getOffset
        // includes any daylight saving in force at each instant.
        int days = (int) ((nowDate.getTime() + zone.getOffset(nowDate.getTime())) / (1000 * 60 * 60 * 24)) - (int) ((createOn.getTime() + zone.getOffset(createOn.getTime())) / (1000 * 60 * 60 * 24));
        int years = 0;

        // A gap of 0 or less gives "Today at …", and a gap of 1 gives "Yesterday at …".
        if (days <= 1) { //today & yesterday
            if (days <= 0) this.date = "Today at " + time; //today
            else this.date = "Yesterday at " + time; //yesterday
        }
        else if (days >= 365) {
            // Integer division: 365 to 729 days read "a year ago", and 730 to 1094 read "2 years
            // ago".
            years = days / 365;
            if (years <= 1) this.date = "a year ago"; //a year ago
            else this.date = years + " years ago";
        }
        else {
            // A gap of 2 to 364 days shows as, e.g., "Mar 05  9:30 pm", with two spaces before the
            // time and month names in the default locale.
            SimpleDateFormat month = new SimpleDateFormat("MMM");
            SimpleDateFormat day = new SimpleDateFormat("dd");
            this.date = month.format(calendar.getTime()) + " " + day.format(calendar.getTime()) + "  " + time; //MMM dd  h:mm am/pm
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPostid() {
        return postid;
    }

    public void setPostid(String postid) {
        this.postid = postid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
