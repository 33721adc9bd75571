package uk.co.zenvovik.premierleague.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.zenvovik.premierleague.StickersApplication;

/**
 * Files of the app, all under its own storage (Context.getFilesDir()): downloaded images live in
 * an image folder with two parts, "stickers" for sticker pictures and "images" for every other
 * picture (albums, users, friends). Callers name a file by its name and the sticker flag only.
 */
public class FileUtils {

    private static final String IMAGE_FOLDER = "images";
    private static final String STICKER_FOLDER = "stickers";
    /**
     * Bundled sticker pictures sit in this assets folder, next to stickers.txt.
     */
    private static final String ASSETS_STICKER_FOLDER = "stickers/";
    private static final String CHOSEN_FILE_NAME = "chosen_image";

    /**
     * The app's files directory; the image folder and the logs live under it.
     */
    public static String getDefaultStorageDirectory() {
        return StickersApplication.getContext().getFilesDir().getAbsolutePath();
    }

    private static File getImageFolder(boolean isSticker) {
        return new File(getDefaultStorageDirectory(), isSticker ? STICKER_FOLDER : IMAGE_FOLDER);
    }

    public static String getFullFilePath(String fileName, boolean isSticker) {
        return new File(getImageFolder(isSticker), fileName).getAbsolutePath();
    }

    /**
     * True only for a regular file, so an empty name (the folder itself) is not taken for an image.
     */
    public static boolean fileExistsInImageFolder(String fileName, boolean isSticker) {
        return new File(getImageFolder(isSticker), fileName).isFile();
    }

    public static String getFileNameFromPath(String path) {
        return new File(path).getName();
    }

    /**
     * Writes the bitmap as a JPEG of the given quality (0-100) into the image folder, creating
     * the folder when needed; a failed write throws.
     */
    public static void saveImageInImageFolder(Bitmap image, String fileName, boolean isSticker, int quality) throws IOException {
        File folder = getImageFolder(isSticker);
        folder.mkdirs();

        OutputStream out = new FileOutputStream(new File(folder, fileName));
        try {
            if (!image.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("Can not compress image: " + fileName);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Copies the bundled sticker picture of this name into the sticker folder.
     */
    public static void copyFromAssets(String fileName) throws IOException {
        File folder = getImageFolder(true);
        folder.mkdirs();

        InputStream in = StickersApplication.getContext().getAssets().open(ASSETS_STICKER_FOLDER + fileName);
        try {
            copy(in, new File(folder, fileName));
        } finally {
            in.close();
        }
    }

    /**
     * Number of sticker pictures already in the sticker folder (0 before the first one is saved).
     */
    public static int countStickersInStorage() {
        String[] files = getImageFolder(true).list();
        return files != null ? files.length : 0;
    }

    /**
     * Gives a path that BitmapFactory can read for a picture chosen in the gallery: the path of a
     * file URI, or otherwise a copy of the content in the app's cache folder.
     */
    public static String getPathFromChooseFileDialog(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        InputStream in = context.getContentResolver().openInputStream(uri);
        File file = new File(context.getCacheDir(), CHOSEN_FILE_NAME);
        try {
            copy(in, file);
        } finally {
            in.close();
        }
        return file.getAbsolutePath();
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            out.close();
        }
    }
}
