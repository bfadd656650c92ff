/*
 * Collects three registration fields and hands them to Register2Activity. The fields are a color
 * from a fixed palette, a birthday from a date picker, and a phone number. The stored "language"
 * setting picks either Myanmar labels and fonts or the default layout text, and also sets the
 * analytics screen name sent on each resume. chooseColor, chooseBirthday and gotonextform take a
 * View, as click handlers do. The first two fill colorChoice and dob, and gotonextform validates
 * both plus the phone field before starting the next screen with "color", "dob" and "phone"
 * extras.
 */
package com.norvizo.whitemerakcomic.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.TypefaceSpan;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements ColorCallback so the dialog opened by chooseColor reports the picked color back
 * through onColorSelection.
 */
public class Register1Activity extends AppCompatActivity implements ColorChooserDialog.ColorCallback{
    ImageView imgColor;
    DatePickerDialog.OnDateSetListener datePicked;
    TextViewPlus tvColor, tvChooseColor, tvBirthday, tvPhone, tvNext;
    EditText etBirthday, etPhone;
    /**
     * colorcodes and colors are parallel arrays of 12 entries, so index i of one matches index i
     * of the other; onColorSelection uses this to turn a color int into its name.
     */
    int[] colorcodes = {Color.parseColor("#ff0000"),Color.parseColor("#0000ff"), Color.parseColor("#9c00ff"), Color.parseColor("#00ff00"), Color.parseColor("#ff7800"), Color.parseColor("#ebebeb"), Color.parseColor("#ff24c4"), Color.parseColor("#00ffff"), Color.parseColor("#6b3200"), Color.parseColor("#ffff00"), Color.parseColor("#848484"), Color.parseColor("#000000")};
    String[] colors = {"Red", "Blue", "Purple", "Green", "Orange", "White", "Pink", "Cyan", "Brown", "Yellow", "Grey", "Black"};
    /**
     * Captured once when the activity is created, so the date picker always opens on that day.
     */
    final Calendar myCalendar = Calendar.getInstance();
    /**
     * Indexed by the DatePicker's zero-based month, so month 0 gives "Jan"; monthsmm is the
     * parallel 12-entry list used for Myanmar display.
     */
    String[] monthseng = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    String[] monthsmm = {"Zefe0g&Dv", "azazmf0g&Dv", "rwfv", "{NyDv", "arv", "ZGefv", "ZlvdIifv", "Mo*kwfv", "pufwifbmv","atmufwdkbmv","Edk0ifbmv","'DZifbmv"};
    /**
     * An empty string means "not chosen yet", which is what gotonextform checks for.
     */
    String colorChoice = "", dob="";
    private Tracker gaTracker;
    private String screenName = "splash/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register1);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.iconback);
        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();
        // For language "myanmar" this yields "splash/myanmar/weclome/register1".
        screenName+=SaveData.getInstance(this).get("language")+"/weclome/register1";
        SpannableString s;
        // matches is a whole-string regex test; "myanmar" has no special characters, so this is
        // true only for exactly that value.
        if(SaveData.getInstance(this).get("language").matches("myanmar")){
            s = new SpannableString("rSwfyHkwifjcif;");
            // The span covers index 0 to length, so every character of the title uses the custom
            // font.
            s.setSpan(new TypefaceSpan(this, "winsittway.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            s = new SpannableString("Registration");
            s.setSpan(new TypefaceSpan(this, "bankgothic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        getSupportActionBar().setTitle(s);
        //getId
        tvColor = (TextViewPlus) findViewById(R.id.tvcolor);
        tvChooseColor = (TextViewPlus) findViewById(R.id.tvchoosecolor);
        imgColor = (ImageView) findViewById(R.id.imgcolor);
        tvBirthday = (TextViewPlus) findViewById(R.id.tvbirthday);
        etBirthday = (EditText) findViewById(R.id.etbirthday);
        tvPhone = (TextViewPlus) findViewById(R.id.tvphone);
        etPhone = (EditText) findViewById(R.id.etphone);
        tvNext = (TextViewPlus) findViewById(R.id.tvnext);
        // Must run after the findViewById calls above, because it writes text and fonts into those
        // views.
        changeLanguage(SaveData.getInstance(this).get("language"));
    }

    public void chooseColor(View v) {
        // Offers only the colorcodes palette with custom input turned off, so the picked value can
        // be looked up by name in onColorSelection.
        new ColorChooserDialog.Builder(this, R.string.color_choice_title).allowUserColorInput(false).customColors(colorcodes, null).show();
    }

    @Override
    public void onColorSelection(@NonNull ColorChooserDialog dialog,@ColorInt int selectedColor) {
        imgColor.setBackgroundColor(selectedColor);
        // On the first pick, the "choose color" prompt is removed from its parent and the field is
        // nulled, so later picks skip this block.
        if(tvChooseColor != null){
            ViewGroup vg = (ViewGroup) tvChooseColor.getParent();
            if(vg != null){
                vg.removeView(tvChooseColor);
                tvChooseColor = null;
            }
        }
        // Linear search where the first equal entry wins; if nothing matches, colorChoice keeps
        // its previous value.
        for(int i = 0; i < colorcodes.length; i++) {
            if (colorcodes[i]==selectedColor) {
                colorChoice = colors[i];
                break;
            }
        }
    }
    public void chooseBirthday(View v) {
        datePicked = new DatePickerDialog.OnDateSetListener(){
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // dob always uses the English month format, for example day 5, month 2, year 1990
                // gives "5-Mar-1990"; this is the value sent on, while Myanmar users only see a
                // different display string.
                dob = day+"-"+monthseng[month]+"-"+year;
                if(SaveData.getInstance(Register1Activity.this).get("language").matches("myanmar")) {
                    etBirthday.setText(day + " ? " + monthsmm[month] + " ? " + year);
                } else {
                    etBirthday.setText(dob);
                }
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Dialog_MinWidth, datePicked, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        // Caps the picker at the current moment so a future birthday can't be chosen.
        dialog.getDatePicker().setMaxDate(new Date().getTime());
        // A transparent window background leaves only the Holo dialog's own content visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    public void gotonextform(View v) {
        // Every check runs without stopping early, so all bad fields show their error at the same
        // time.
        Boolean isvaild = true;
        if(colorChoice.matches("")){
            // A missing color marks the form invalid only while the prompt view still exists,
            // since the red warning is drawn on that view.
            if(tvChooseColor != null) {
                tvChooseColor.setTextColor(Color.parseColor("#ff0000"));
                isvaild = false;
            }
        }
        if(dob.matches("")) {
            isvaild = false;
            etBirthday.setError("birthday must choose");
        }else {
            etBirthday.setError(null);
        }
        // The phone number must be at least 9 characters; for example "09123456" (8) is rejected
        // and "091234567" passes.
        if(etPhone.getText().toString().matches("") || etPhone.getText().toString().length() < 9) {
            isvaild = false;
            etPhone.setError("invaild phone number");
        }else {
            etPhone.setError(null);
        }
        if(isvaild){
            // Register2Activity reads these three extras under the same keys.
            Intent i = new Intent(this,Register2Activity.class);
            i.putExtra("color",colorChoice );
            i.putExtra("dob",dob );
            i.putExtra("phone",etPhone.getText().toString());
            startActivity(i);
        }
    }

    /**
     * The Myanmar branch replaces the label texts and fonts; the other branch only sets a typeface
     * on the two edit fields and leaves the labels as laid out.
     */
    private void changeLanguage(String lan){
        if(lan.matches("myanmar")) {
            tvColor.setText("oiftBudKufqHk;ta&mif¿");
            tvColor.setCustomFont(this, "fonts/winsittway.ttf");
            tvChooseColor.setText("ta&mifa&G;&ef");
            tvChooseColor.setCustomFont(this, "fonts/winpinya.ttf");
            tvBirthday.setText("arG;aeY");
            tvBirthday.setCustomFont(this, "fonts/winsittway.ttf");
            tvPhone.setText("zkef;eHygwf");
            tvPhone.setCustomFont(this, "fonts/winsittway.ttf");
            tvNext.setText("a&SYodkY");
            tvNext.setCustomFont(this, "fonts/winsittway.ttf");
            Typeface zawgyi = Typeface.createFromAsset(getAssets(), "fonts/winpinya.ttf");
            etBirthday.setHint("arG;aeYa&G;&ef");
            etBirthday.setTypeface(zawgyi);
            etPhone.setHint("09123456789");
            etPhone.setTypeface(zawgyi);
        } else {
            Typeface century = Typeface.createFromAsset(getAssets(), "fonts/centurygothic.TTF");
            etBirthday.setTypeface(century);
            etPhone.setTypeface(century);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every resume, so coming back from Register2Activity reports this screen again.
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed(){
        finish();
    }
}
