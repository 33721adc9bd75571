package uk.co.zenvovik.premierleague.utils.image.basic;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.NetworkHelper;
import uk.co.zenvovik.premierleague.utils.image.request.ImageRequest;

/**
 * Downloads requested images into the image folder on one background thread, one at a time.
 * PRIMARY requests go before SECONDARY ones. Images already in the folder are skipped. On mobile
 * data nothing is downloaded until the user approves it in the no-Wi-Fi dialog, which this worker
 * asks for.
 */
public class ImageWorker {
    private static String LOG_TAG = ImageWorker.class.getName();

    private static ImageWorker instance = null;

    private Context mContext;

    private LinkedBlockingDeque<ImageRequest> primaryQueue = new LinkedBlockingDeque<ImageRequest>();
    private LinkedBlockingDeque<ImageRequest> secondaryQueue = new LinkedBlockingDeque<ImageRequest>();
    /**
     * Names waiting in either queue. A batch request for a name already waiting is dropped, since
     * syncs hand over the full image lists again and again.
     */
    private Set<String> queuedNames = Collections.synchronizedSet(new HashSet<String>());

    private volatile boolean exitThread = false;
    private volatile boolean noWiFiApproved = false;
    private volatile boolean noWiFiDialogRequested = false;
    private boolean stickerDownloadStarted = false;

    private Thread workerThread = new Thread("Image_Worker_Thread") {
        public void run() {
            while (!exitThread) {
                if ((primaryQueue.isEmpty() && secondaryQueue.isEmpty()) || !downloadAllowed()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                ImageRequest request = primaryQueue.poll();
                if (request == null) {
                    request = secondaryQueue.poll();
                }
                if (request == null) {
                    continue;
                }
                queuedNames.remove(request.getImageMD5Name());
                handleRequest(request);
            }
        }
    };

    private ImageWorker(Context context) {
        mContext = context.getApplicationContext();
        workerThread.start();
    }

    public static synchronized ImageWorker getInstance(Context context) {
        if (null == instance) {
            instance = new ImageWorker(context);
        }
        return instance;
    }

    public void addRequests(List<ImageRequest> requests, Context context) {
        for (ImageRequest request : requests) {
            request.setContext(context);
            if (queuedNames.add(request.getImageMD5Name())) {
                if (request.getPriority() == ImageRequest.ImagePriority.PRIMARY) {
                    primaryQueue.addLast(request);
                } else {
                    secondaryQueue.addLast(request);
                }
            }
        }
    }

    /**
     * A single request a screen is waiting for: it goes ahead of everything queued, even when the
     * same image already waits further back.
     */
    public void addRequest(ImageRequest request) {
        queuedNames.add(request.getImageMD5Name());
        primaryQueue.addFirst(request);
    }

    /**
     * The user's answer to the no-Wi-Fi dialog: true allows downloading on mobile data.
     */
    public void setNoWiFiApproved(boolean approved) {
        noWiFiApproved = approved;
    }

    /**
     * No network waits. Mobile data waits for the user's approval, asked for once; being on
     * Wi-Fi again lets a declined dialog be asked again later.
     */
    private boolean downloadAllowed() {
        NetworkHelper.NetworkType networkType = NetworkHelper.TestNetwork(mContext);
        if (networkType == NetworkHelper.NetworkType.NoNetwork) {
            return false;
        }
        if (networkType == NetworkHelper.NetworkType.WiFi) {
            noWiFiDialogRequested = false;
            return true;
        }
        if (noWiFiApproved) {
            return true;
        }
        if (!noWiFiDialogRequested) {
            noWiFiDialogRequested = true;
            BroadcastHelper.sendBroadcastMessage(mContext, "UpdateService.REQUEST_NO_WI_FI_DIALOG");
        }
        return false;
    }

    private void handleRequest(ImageRequest request) {
        // requestIsCorrect is false when the image is already in the folder or the URL is invalid.
        if (!request.requestIsCorrect()) {
            return;
        }
        if (request.isStickerRequest() && !stickerDownloadStarted) {
            stickerDownloadStarted = true;
            BroadcastHelper.sendBroadcastMessage(mContext, "ImageService.STICKER_IMAGE_DOWNLOAD_STARTED");
        }
        try {
            request.handleRequest();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Image download failed: " + request.getImageUrl(), e);
            return;
        }

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("ImageDownloaded.IMAGE_NAME_ID", request.getImageMD5Name());
        if (request.isStickerRequest()) {
            data.put("ImageDownloaded.STICKER_IMAGE_COUNTER", String.valueOf(FileUtils.countStickersInStorage()));
        }
        BroadcastHelper.sendBroadcastMessage(mContext, "ImageService.IMAGE_DOWNLOADED", data);
    }

    public void stopWorker() {
        exitThread = true;

        try {
            workerThread.interrupt();
            workerThread = null;

            instance = null;
        } catch (Exception e) {
        }
    }
}
