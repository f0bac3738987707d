/*
 * Turns one MediaData entry into a tappable icon and the action behind it. The constructor
 * classifies the entry with getPopupType and builds an icon view with its size, but only for
 * MODULE entries that have a close-button image and for VIDEO and IFRAME entries. openURL
 * classifies the entry the same way and passes its URL, title and page to the matching
 * LorsaviaActivity opener. A placeholder bitmap is created lazily and shared by every instance
 * through a static field.
 */
package com.lorsavia.android.ScienceMagazine.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MediaData;

public class PopupHelper
{
    
    public static final String TAG = "PopupHelper";
    
    /**
     * Used both as the size of the shared placeholder bitmap and as the reported size of module
     * icons, because the real image size is not known until it has loaded.
     */
    public static final int ICON_WIDTH = 35;
    public static final int ICON_HEIGHT = 31;
    
    private LorsaviaActivity activity;
    
    private MediaData mediaData;
    
    /**
     * Set once in the constructor; openURL does not read it and classifies the entry again.
     */
    private PopupType popupType;
    
    private int iconWidth;
    
    private int iconHeight;
    
    /**
     * Stays null for UNKNOWN entries and for MODULE entries without a close-button image;
     * iconWidth and iconHeight then stay 0.
     */
    private View popupIcon;
    
    /************************************************************/
    
    public enum PopupType
    {
        /**
         * UNKNOWN is the fallback for any popup type string that getPopupType does not match.
         */
        UNKNOWN, VIDEO, MODULE, IFRAME
    }
    
    /**
     * Assigned only while null, so every module icon from any instance starts with the same 35 by
     * 31 ARGB_4444 bitmap.
     */
    private static Bitmap placeholderBitmap;
    
    /************************************************************/
    
    public PopupHelper(LorsaviaActivity activity, MediaData mediaData)
    {
        this.activity = activity;
        this.mediaData = mediaData;
        popupType =
                getPopupType(mediaData.getPopupType(),
                        mediaData.getModuleType());
        
        if (popupType == PopupType.MODULE
                && mediaData.getCloseButtonImage() != null)
        {
            // create the module icon
            if (placeholderBitmap == null)
            {
                placeholderBitmap =
                        Bitmap.createBitmap(ICON_WIDTH, ICON_HEIGHT,
                                Bitmap.Config.ARGB_4444);
            }
            
            // we don't get the size of the item until it is loaded, so use this
            // to size the content
            iconWidth = ICON_WIDTH;
            iconHeight = ICON_HEIGHT;
            
            ImageView imageView = new ImageView(activity);
            imageView.setImageBitmap(placeholderBitmap);
            // The WSImageView wraps the placeholder ImageView and is given the activity's service;
            // the wrapper, not the inner ImageView, becomes the icon.
            WSImageView wsImageView =
                    new WSImageView(activity, imageView,
                            mediaData.getCloseButtonImage(),
                            activity.getLorsaviaService());
            wsImageView.loadImage(mediaData.getCloseButtonImage(), false);
            popupIcon = wsImageView;
        }
        else if (popupType == PopupType.VIDEO || popupType == PopupType.IFRAME)
        {
            // create video icon
            ImageView imageView = new ImageView(activity);
            Drawable videoIcon =
                    activity.getResources().getDrawable(R.drawable.video_small);
            imageView.setImageDrawable(videoIcon);
            
            popupIcon = imageView;
            // Video and iframe icons take their size from the drawable's minimum size rather than
            // from the fixed constants.
            iconWidth = videoIcon.getMinimumWidth();
            iconHeight = videoIcon.getMinimumHeight();
        }
    }
    
    /**
     * Matching ignores case, and both "video" and "h264" map to VIDEO: "H264" gives VIDEO and
     * "pdf" gives UNKNOWN. A null popupType throws NullPointerException at the first
     * equalsIgnoreCase call.
     */
    public static PopupType getPopupType(String popupType, String moduleType)
    {
        if (popupType.equalsIgnoreCase("video")
                || popupType.equalsIgnoreCase("h264"))
        {
            return PopupType.VIDEO;
        }
        else if (popupType.equalsIgnoreCase("module"))
        {
            return PopupType.MODULE;
        }
        else if (popupType.equalsIgnoreCase("iframe"))
        {
            return PopupType.IFRAME;
        }
        return PopupType.UNKNOWN;
    }
    
    public View getPopupIcon()
    {
        return popupIcon;
    }
    
    public int getIconWidth()
    {
        return iconWidth;
    }
    
    public int getIconHeight()
    {
        return iconHeight;
    }
    
    public void openURL()
    {
        openURL(activity, mediaData);
    }
    
    /**
     * Needs no PopupHelper instance. The type is derived again from mediaData with getPopupType,
     * so it matches what the constructor chose for the same data.
     */
    public static void openURL(LorsaviaActivity activity, MediaData mediaData)
    {
        String url = mediaData.getUrl();
        String name = mediaData.getTitle();
        String currentPage = mediaData.getFolioPage();
        
        PopupType type =
                getPopupType(mediaData.getPopupType(),
                        mediaData.getModuleType());
        
        switch (type)
        {
            case VIDEO:
                activity.openMediaPlayer(url, name, currentPage,
                        mediaData.getPopupType());
                break;
                
            // Module pages also receive the current document's URL as the list URL, read at click
            // time; a current document must be set or docInfo.getUrl() throws
            // NullPointerException.
            case MODULE:
                DocumentMetadata docInfo =
                        activity.getLorsaviaApp().getCurrentDocument();
                String listUrl = docInfo.getUrl();
                activity.openModule(url, mediaData.getModuleType(), listUrl,
                        currentPage, mediaData.getTitle());
                break;
                
            // Only the iframe opener receives the entry's width and height.
            case IFRAME:
                activity.openIFramePlayer(mediaData.getUrl(),
                        mediaData.getTitle(), currentPage,
                        mediaData.getPopupType(), mediaData.getWidth(),
                        mediaData.getHeight());
                break;
            
            // UNKNOWN entries only log a warning; nothing is opened.
            default:
                LogWrapper.w(TAG,
                        "Clicked on an icon that doesn't know how to popup");
                break;
        }
    }
}
