// Stand-in for EasyImage 1.x: opens the gallery or the camera by intent and hands back the images as files in the cache dir (nothing is copied to the public gallery).
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EasyImage {
    private static final int REQUEST_GALLERY = 0b1101 + (1 << 12);
    private static final int REQUEST_CAMERA = 0b1101 + (1 << 13);

    private static boolean allowMultiple;
    /**
     * The type and the camera file are kept only in static fields here, so they are lost if the
     * process dies while the picker is open; EasyImage keeps them in shared preferences.
     */
    private static int lastType;
    private static File cameraFile;

    public enum ImageSource {
        GALLERY, CAMERA
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    public static class Configuration {
        /**
         * The folder name is ignored in this stub, which always writes to an EasyImage folder in
         * the cache dir, while EasyImage names its folder after this argument.
         */
        public Configuration setImagesFolderName(String folderName) {
            return this;
        }

        public Configuration setCopyPickedImagesToPublicGalleryAppFolder(boolean copy) {
            return this;
        }

        public Configuration setCopyTakenPhotosToPublicGalleryAppFolder(boolean copy) {
            return this;
        }

        public Configuration setAllowMultiplePickInGallery(boolean allow) {
            allowMultiple = allow;
            return this;
        }
    }

    public static Configuration configuration(Context context) {
        return new Configuration();
    }

    public static void openGallery(Activity activity, int type) {
        lastType = type;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        activity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    // The photo is written straight into the cache dir through the app's
    // "<package>.easyphotopicker.fileprovider"; without that provider the camera returns only a
    // thumbnail in the "data" extra.
    public static void openCamera(Activity activity, int type) {
        lastType = type;
        cameraFile = null;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String authority = activity.getPackageName() + ".easyphotopicker.fileprovider";
        if (activity.getPackageManager().resolveContentProvider(authority, 0) != null) {
            cameraFile = newCacheFile(activity);
            Uri uri = FileProvider.getUriForFile(activity, authority, cameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    // Results of other request codes are left alone.
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        ImageSource source;
        if (requestCode == REQUEST_GALLERY) {
            source = ImageSource.GALLERY;
        } else if (requestCode == REQUEST_CAMERA) {
            source = ImageSource.CAMERA;
        } else {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, lastType);
            return;
        }
        List<File> files = new ArrayList<>();
        try {
            if (source == ImageSource.CAMERA) {
                files.add(takenPhoto(activity, data));
            } else if (data != null && data.getClipData() != null) {
                ClipData clip = data.getClipData();
                for (int i = 0; i < clip.getItemCount(); i++) {
                    files.add(copy(activity, clip.getItemAt(i).getUri()));
                }
            } else if (data != null && data.getData() != null) {
                files.add(copy(activity, data.getData()));
            } else {
                throw new IOException("No image picked");
            }
        } catch (IOException e) {
            callbacks.onImagePickerError(e, source, lastType);
            return;
        }
        callbacks.onImagesPicked(files, source, lastType);
    }

    private static File newCacheFile(Context context) {
        File dir = new File(context.getCacheDir(), "EasyImage");
        dir.mkdirs();
        return new File(dir, UUID.randomUUID() + ".jpg");
    }

    private static File takenPhoto(Context context, Intent data) throws IOException {
        if (cameraFile != null && cameraFile.length() > 0) {
            return cameraFile;
        }
        Bitmap thumbnail = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        if (thumbnail == null) {
            throw new IOException("No photo taken");
        }
        File file = newCacheFile(context);
        OutputStream out = new FileOutputStream(file);
        try {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    private static File copy(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        File file = newCacheFile(context);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }
}
