package com.norvizo.whitemerakcomic.lib;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norvizo.whitemerakcomic.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens. None of them throws a checked exception.
 */
public class LazyCode {

    /**
     * Null when the text is not a JSON object.
     */
    public static JSONObject jsonParsing(String text) {
        if (text == null)
            return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null when the text is not a JSON array.
     */
    public static JSONArray jsonDecode(String text) {
        if (text == null)
            return null;
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The value as text: "error" for a missing key or a null object, "null" for a JSON null,
     * nested objects and arrays as JSON text, and whole numbers without a fraction.
     */
    public static String jsonElement(JSONObject object, String key) {
        if (object == null || key == null || !object.has(key))
            return "error";
        Object value = object.opt(key);
        if (value == null)
            return "error";
        if (value == JSONObject.NULL)
            return "null";
        if (value instanceof Number) {
            try {
                return JSONObject.numberToString((Number) value);
            } catch (JSONException e) {
                return "error";
            }
        }
        return value.toString();
    }

    /**
     * With yesNo the dialog asks Yes/No and runs action on Yes. With runOnOk it has a single OK
     * that runs action and cannot be cancelled. Otherwise it is a plain message with OK.
     */
    public static void showAlertSimple(Context context, String msg, final Runnable action, boolean yesNo, boolean runOnOk) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .content(msg)
                .backgroundColor(ContextCompat.getColor(context, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(context, R.color.graylight))
                .cancelable(!runOnOk);
        if (yesNo) {
            builder.positiveText("Yes").negativeText("No");
        } else {
            builder.positiveText("OK");
        }
        if (action != null) {
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    action.run();
                }
            });
        }
        builder.show();
    }

    /**
     * Base64 of the UTF-8 bytes, with the line breaks Base64.DEFAULT adds.
     */
    public static String crytoString(String text, boolean encode) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * Lowercase hex SHA-256 of the trimmed timestamp reply.
     */
    public static String createToken(String timestamp) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(timestamp.trim().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "error";
        }
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". Anything else gives the current time.
     */
    public static Date StringToDate(String text) {
        if (text != null) {
            for (String format : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
                try {
                    return new SimpleDateFormat(format, Locale.US).parse(text.trim());
                } catch (ParseException e) {
                    // try the next format
                }
            }
        }
        return new Date();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Looks for name.jpg, then name.png, in the app folder made by getDir(folder). Null when
     * neither exists.
     */
    public static Bitmap loadImageFromStorage(Context context, String folder, String name) {
        File dir = new ContextWrapper(context).getDir(folder, Context.MODE_PRIVATE);
        for (String ext : new String[]{"jpg", "png"}) {
            File file = new File(dir, name + "." + ext);
            if (file.exists())
                return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return null;
    }

    /**
     * Saved as name.png.
     */
    public static void saveImageToInternalStorage(Context context, String folder, String name, Bitmap bitmap) {
        File dir = new ContextWrapper(context).getDir(folder, Context.MODE_PRIVATE);
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean fileExists(Context context, String folder, String name, String ext) {
        File dir = new ContextWrapper(context).getDir(folder, Context.MODE_PRIVATE);
        return new File(dir, name + "." + ext).exists();
    }

    /**
     * Fits the image inside maxSize x maxSize, keeping its ratio. Null when the file is not an
     * image.
     */
    public static Bitmap resizeBitmapFromFile(File file, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxSize && height <= maxSize)
            return bitmap;
        float ratio = (float) maxSize / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true);
    }

    /**
     * The centre square of the bitmap.
     */
    public static Bitmap cropBitmapToSquare(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * The size that brings the shorter side to compare, as {width, height}. Null when the file
     * cannot be read as an image.
     */
    public static int[] checkFileOrientation(File file, int compare) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        if (options.outWidth > options.outHeight)
            return new int[]{compare * options.outWidth / options.outHeight, compare};
        return new int[]{compare, compare * options.outHeight / options.outWidth};
    }

    /**
     * The price after taking off discount percent, rounded down.
     */
    public static Integer percentCalcule(int price, int discount) {
        return price - price * discount / 100;
    }

    /**
     * ASCII digits become Myanmar digits (U+1040 to U+1049).
     */
    public static String convertNumbersToZawgyi(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= '0' && c <= '9')
                result.append((char) ('\u1040' + (c - '0')));
            else
                result.append(c);
        }
        return result.toString();
    }

    /**
     * Panel mode 0 slides the new page in over the old one; any other mode, or reading by panel,
     * swaps them at once.
     */
    public static void ImageViewAnimatedChange(Context context, final ImageView imgOld, ImageView imgNew, Bitmap newPage, boolean viewForward, boolean inPanelMode, int panlMode) {
        imgNew.setImageBitmap(newPage);
        if (panlMode != 0 || inPanelMode) {
            imgOld.setVisibility(View.INVISIBLE);
            return;
        }
        final float oldX = imgOld.getX();
        float newX = imgNew.getX();
        float width = imgNew.getWidth();
        imgNew.setX(viewForward ? newX + width : newX - width);
        imgNew.animate().x(newX).setDuration(300);
        imgOld.animate().x(viewForward ? oldX - width : oldX + width).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                imgOld.setVisibility(View.INVISIBLE);
                imgOld.setX(oldX);
            }
        });
    }

    /**
     * Adds item to a comma-separated list unless it is already there.
     */
    public static String stringArrayAddItem(String list, String item) {
        if (list == null || list.equals(""))
            return item;
        if (Arrays.asList(list.split(",")).contains(item))
            return list;
        return list + "," + item;
    }

    /**
     * A dialog the user cannot dismiss; the caller shows and dismisses it.
     */
    public static AlertDialog dialogBlocker(Context context, String title, String msg) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .create();
    }

    /**
     * mode is a BigDecimal rounding mode, 0 being ROUND_UP.
     */
    public static float roundFloat(float value, int decimals, int mode) {
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.valueOf(mode)).floatValue();
    }

    public static Bitmap decodeBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * The largest power of two that keeps both sides at least the requested size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }
}
