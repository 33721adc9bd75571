/*
 * Plain holder for one item with credit and sticker amounts, their multi counterparts, a color,
 * text, and an image given as a Uri or a path string. It defines no equality or ordering of its
 * own, so two items are equal only if they are the same object.
 */
package uk.co.zenvovik.premierleague.model;

import android.net.Uri;

public class LWPieItem {
    private int mId;
    private int mCredit;
    private int mMultiCredit;
    private int mSticker;
    private int mMultiSticker;
    /**
     * Held as a plain int; nothing here checks or converts it.
     */
    private int mColor;
    private String mText;
    /**
     * The image can be set as a Uri and as a path independently; nothing here chooses between
     * them.
     */
    private Uri mImageUri;
    private String mImagePath;

    public LWPieItem() {

    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getCredit() {
        return mCredit;
    }

    public void setCredit(int credit) {
        mCredit = credit;
    }

    public int getMultiCredit() {
        return mMultiCredit;
    }

    public void setMultiCredit(int multiCredit) {
        mMultiCredit = multiCredit;
    }

    public int getSticker() {
        return mSticker;
    }

    public void setSticker(int sticker) {
        mSticker = sticker;
    }

    public int getMultiSticker() {
        return mMultiSticker;
    }

    public void setMultiSticker(int multiSticker) {
        mMultiSticker = multiSticker;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public void setImageUri(Uri imageUri) {
        mImageUri = imageUri;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

}
