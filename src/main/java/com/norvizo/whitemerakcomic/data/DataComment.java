/*
 * Holds one comment on a book and, when built from server values, a display label for its time.
 * The seven-argument constructor parses date and now with LazyCode.StringToDate. It then formats
 * the clock time as h:mm am/pm and picks a label from the whole-day gap between the two instants.
 */
package com.norvizo.whitemerakcomic.data;

import com.norvizo.whitemerakcomic.lib.LazyCode;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DataComment implements Serializable {
    String id, bookid, userid, name, message, date;
    /**
     * date is not set here and stays null until setDate.
     */
    public DataComment() {
        this.id = "";
        this.bookid = "";
        this.userid = "";
        this.name = "";
        this.message = "";
    }

    public DataComment(String id, String bookid, String userid, String name, String message, String date, String now) {
        this.id = "";
        this.bookid = "";
        this.userid = "";
        this.name = "";
        this.message = "";
        this.id = id;
        this.bookid = bookid;
        this.userid = userid;
        this.name = name;
        this.message = message;

        Date createOn = LazyCode.StringToDate(date);
        Date nowDate = LazyCode.StringToDate(now);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(createOn);
        // Converts 24-hour to 12-hour time: hour 0 becomes 12 am, 12 stays 12 pm, and 15 becomes 3
        // pm, so 15:07 reads "3:07 pm".
        int hours = Integer.parseInt(new SimpleDateFormat("HH").format(calendar.getTime()));
        String minutes = new SimpleDateFormat("mm").format(calendar.getTime());
        String am = "am";
        if (hours == 0) { hours = 12; am = "am"; }
        else if (hours == 12) { am = "pm"; }
        else if (hours > 12) { hours = hours - 12; am = "pm"; }
        String time = hours + ":" + minutes + " " + am;

        // Each instant becomes a whole number of days since the epoch in UTC, and the gap is their
        // difference. A UTC midnight crossed counts as 1 even when only two hours passed, e.g.
        // 23:00 to 01:00.
        int days = (int) (nowDate.getTime() / (1000 * 60 * 60 * 24)) - (int) (createOn.getTime() / (1000 * 60 * 60 * 24));
        int years = 0;

        // A gap of 0 or less gives "Today at …", and a gap of 1 gives "Yesterday at …".
        if (days <= 1) { //today & yesterday
            if (days <= 0) this.date = "Today at " + time; //today
            else this.date = "Yesterday at " + time; //yesterday
        }
        else if (days >= 365) {
            // Integer division: 365 to 729 days give 1 and "a year ago", and 730 gives "2 years
            // ago".
            years = days / 365;
            if (years <= 1) this.date = "a year ago"; //a year ago
            else this.date = years + " years ago";
        }
        else {
            // A gap of 2 to 364 days shows as, e.g., "Mar 05  3:07 pm", with two spaces before the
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

    public String getBookid() {
        return bookid;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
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
