/*
 * Holds one series' titles, descriptions, colour code, creator and view count as strings, and can
 * travel in an Intent or Bundle as a Parcelable. writeToParcel and the Parcel constructor must
 * handle the same seven fields in the same order, because Parcel reads are positional. Any field
 * added later must be written and read at matching positions. view is not among those fields.
 */
package com.norvizo.whitemerakcomic.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DataSerie implements Parcelable {
    String id, titleeng, titlemm, deseng, desmm, colorcode, creator, view;

    /**
     * Every field starts as "".
     */
    public DataSerie() {
        this.id = "";
        this.titleeng = "";
        this.titlemm = "";
        this.deseng = "";
        this.desmm = "";
        this.colorcode = "";
        this.creator = "";
        this.view = "";
    }

    public DataSerie(String id, String titleeng, String titlemm, String deseng, String desmm, String colorcode, String creator, String view) {
        this.id = "";
        this.titleeng = "";
        this.titlemm = "";
        this.deseng = "";
        this.desmm = "";
        this.colorcode = "";
        this.creator = "";
        this.view = "";

        this.id = id;
        this.titleeng = titleeng;
        this.titlemm = titlemm;
        this.deseng = deseng;
        this.view = view;
        this.desmm = desmm;
        this.colorcode = colorcode;
        this.creator = creator;

        // A view of "error", the same string ApiConnect returns when a request fails, is shown as
        // "0"; view must be non-null here, or equals throws.
        if (this.view.equals("error")) this.view = "0";
    }

    protected DataSerie(Parcel in) {
        // view is not parcelled
        view = "";
        id = in.readString();
        titleeng = in.readString();
        titlemm = in.readString();
        deseng = in.readString();
        desmm = in.readString();
        colorcode = in.readString();
        creator = in.readString();
    }

    /**
     * The Parcelable mechanism looks up this static field to rebuild instances: createFromParcel
     * delegates to the Parcel constructor, and newArray only allocates.
     */
    public static final Creator<DataSerie> CREATOR = new Creator<DataSerie>() {
        @Override
        public DataSerie createFromParcel(Parcel in) {
            return new DataSerie(in);
        }

        @Override
        public DataSerie[] newArray(int size) {
            return new DataSerie[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitleeng() {
        return titleeng;
    }

    public void setTitleeng(String titleeng) {
        this.titleeng = titleeng;
    }

    public String getTitlemm() {
        return titlemm;
    }

    public void setTitlemm(String titlemm) {
        this.titlemm = titlemm;
    }

    public String getDeseng() {
        return deseng;
    }

    public void setDeseng(String deseng) {
        this.deseng = deseng;
    }

    public String getDesmm() {
        return desmm;
    }

    public void setDesmm(String desmm) {
        this.desmm = desmm;
    }

    public String getColorcode() {
        return colorcode;
    }

    public void setColorcode(String colorcode) {
        this.colorcode = colorcode;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcelled content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the exact order the Parcel constructor reads: id, titleeng, titlemm, deseng,
        // desmm, colorcode, creator.
        dest.writeString(id);
        dest.writeString(titleeng);
        dest.writeString(titlemm);
        dest.writeString(deseng);
        dest.writeString(desmm);
        dest.writeString(colorcode);
        dest.writeString(creator);
    }
}
