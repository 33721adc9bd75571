/*
 * Describes one job that downloads an image into the local image folder under a given MD5 name.
 * requestIsCorrect rejects the job when a file with that name already exists in the folder picked
 * by isStickerRequest, or when the URL is not valid. handleRequest fetches the bitmap, writes it
 * at quality 100 and then frees it. Priority and classification are only stored and returned here.
 */
package uk.co.zenvovik.premierleague.utils.image.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.URLUtil;

import java.io.IOException;

import uk.co.zenvovik.premierleague.utils.BitmapHelper;
import uk.co.zenvovik.premierleague.utils.FileUtils;

public class ImageRequest {

    public enum ImagePriority {
        PRIMARY,
        SECONDARY
    }

    public enum RequestClassification {
        FIRST_CLASS,
        SECOND_CLASS
    }

    protected String imageUrl;
    protected String imageMD5Name;
    protected ImagePriority priority;
    protected boolean isStickerRequest;
    /**
     * Starts true and changes only through setCataloged.
     */
    protected boolean isCataloged = true;
    protected RequestClassification mRequestClassification;
    protected Context context;

    public ImageRequest(String imageUrl, String imageMD5Name, ImagePriority priority, boolean isStickerRequest, RequestClassification mRequestClassification) {
        this.imageUrl = imageUrl;
        this.imageMD5Name = imageMD5Name;
        this.priority = priority;
        this.isStickerRequest = isStickerRequest;
        this.mRequestClassification = mRequestClassification;
    }

    public boolean requestIsCorrect() {
        // The duplicate-file check runs before the URL check, so an existing file rejects the
        // request even when its URL is valid.
        if (FileUtils.fileExistsInImageFolder(imageMD5Name, isStickerRequest)) {
            return false; // there is already a file in image folder with the same MD5 name
        }
        if (!URLUtil.isValidUrl(imageUrl)) {
            return false;
        }

        return true;
    }

    public void handleRequest() throws IOException {
        Bitmap image = BitmapHelper.getBitmapFromURL(imageUrl);
        // A failed download is turned into an IOException, so callers handle every failure as one
        // checked exception.
        if (image == null) {
            throw new IOException("Can not get bitmap from url: " + imageUrl);
        }
        FileUtils.saveImageInImageFolder(image, imageMD5Name, isStickerRequest, 100);
        // Recycling frees the pixel memory right after saving, so the bitmap must not be used
        // after this line.
        image.recycle();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageMD5Name() {
        return imageMD5Name;
    }

    public ImagePriority getPriority() {
        return priority;
    }

    public RequestClassification getRequestClassification() {
        return mRequestClassification;
    }

    public boolean isStickerRequest() {
        return isStickerRequest;
    }

    public boolean isCataloged() {
        return isCataloged;
    }

    public void setCataloged(boolean cataloged) {
        isCataloged = cataloged;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
