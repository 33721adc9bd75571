/*
 * Saves only a rectangle (x, y, width, height) of an image. When
 * StickersApplication.canUseFromAssets accepts the MD5 name and sticker version, it first tries to
 * copy a bundled asset. Any exception from that copy is logged and the image is downloaded
 * instead. The downloaded image is cropped, and a rectangle that runs past the image edges is
 * first clamped into bounds by overwriting the crop fields.
 */
package uk.co.zenvovik.premierleague.utils.image.request;

import android.graphics.Bitmap;

import java.io.IOException;

import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.utils.BitmapHelper;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.Log;

public class ImageWithCropRequest extends ImageRequest {
    private static String LOG_TAG = ImageWithCropRequest.class.getCanonicalName();

    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected double stickerVersion;

    public ImageWithCropRequest(String imageUrl, String imageMD5Name, ImagePriority priority, int x, int y, int width, int height, boolean isStickerRequest, RequestClassification requestClassification, double stickerVersion) {
        super(imageUrl, imageMD5Name, priority, isStickerRequest, requestClassification);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.stickerVersion = stickerVersion;
    }

    @Override
    public void handleRequest() throws IOException {
        long start = System.currentTimeMillis();
        if (StickersApplication.canUseFromAssets(imageMD5Name, stickerVersion)) {
            // Catching Exception means any failed asset copy falls back to a download instead of
            // failing the request.
            try {
                FileUtils.copyFromAssets(imageMD5Name);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Missing sticker URL: " + imageUrl, e);
                getFromUrl();
            }
        } else {
            getFromUrl();
        }
        // Integer division truncates to whole seconds, so a 1999 ms save logs 1.
        Log.d(LOG_TAG, " SAVING FILE duration (in sec) - " + (System.currentTimeMillis() - start) / 1000);
    }

    private void getFromUrl() throws IOException {
        Bitmap image = BitmapHelper.getBitmapFromURL(imageUrl);
        if (image == null) {
            throw new IOException("Can not get bitmap from url: " + imageUrl);
        }

        // In-bounds check: on a 100x80 image, x=20 and width=80 gives 100 <= 100, so the crop is
        // used as given.
        if (x + width <= image.getWidth() && y + height <= image.getHeight()) {
            FileUtils.saveImageInImageFolder(BitmapHelper.cropBitmap(image, x, y, width, height), imageMD5Name, isStickerRequest, 100);
        } else {
            Log.e(LOG_TAG, "handleRequest INVALID CROP PARAMETERS for url: " + imageUrl +
                    ". Params (cropStartPosX, cropWidth, image.getWidth()) : " + x + ", " + width + ", " + image.getWidth() +
                    " (cropStartPosY, cropHeight, image.getHeight()) : " + y + ", " + height + ", " + image.getHeight());
            // Size is clamped first and position second, so the shift below never moves x below
            // zero for a non-negative width.
            if (width > image.getWidth()) {
                width = image.getWidth();
            }
            if (height > image.getHeight()) {
                height = image.getHeight();
            }
            // Example on a 100-pixel-wide image: x=60, width=50 gives 110 > 100, so x becomes 50.
            // If width was 120, it was cut to 100 above and x becomes 0.
            if (x + width > image.getWidth()) {
                x = image.getWidth() - width;
            }
            if (y + height > image.getHeight()) {
                y = image.getHeight() - height;
            }
            // The clamped values stay in the fields, so running this request again crops with the
            // adjusted rectangle.
            FileUtils.saveImageInImageFolder(BitmapHelper.cropBitmap(image, x, y, width, height), imageMD5Name, isStickerRequest, 100);
        }
        // Only the source bitmap is recycled here, after its crop has been saved.
        image.recycle();
    }
}
