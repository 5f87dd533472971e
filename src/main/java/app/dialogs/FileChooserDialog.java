/*
 * Bottom-anchored dialog that lets the user supply media or a file by recording audio, capturing
 * video or a photo, opening the gallery, or browsing documents. The options shown depend on the
 * comma-separated media type given to the constructor. Each tap checks runtime permissions first.
 * If one is missing, it is requested from the hosting activity and the dialog stays open;
 * otherwise an activity is started for result from the context cast to Activity, and the dialog is
 * dismissed. That activity handles the results, and the camera path leaves its target URI in the
 * static cameraOutputUri for it. Backing out cancels the activity result and completes any pending
 * web upload callbacks with null.
 */
package app.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.activity.CustomWebViewActivity;
import com.elvonia.core.activity.VoiceRecorder;
import com.elvonia.core.activity.WebViewActivity;
import com.elvonia.core.fragment.CustomWebViewFragment;
import com.elvonia.core.webshell.CustomWebView;

import app.LogHolder;
import app.common.IdRes;
import app.common.LayoutRes;
import app.photo.PhotoPicker;
import app.support.AppUtils;
import app.support.LocaleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileChooserDialog extends Dialog
{
    private static final String TAG = "j";

    private ImageView audioIcon;
    private ImageView videoIcon;
    private ImageView fileExplorerIcon;
    private ImageView galleryIcon;
    private ImageView cameraIcon;
    private final Context context;
    /**
     * Static so that whatever receives the camera result can find where the photo was asked to be
     * written; each camera launch overwrites it.
     */
    public static Uri cameraOutputUri;
    /**
     * These MIME strings serve both as the picker's single type in onFileExplorerClick and as
     * entries in the list built by getMimeTypes.
     */
    public final String imageMime = "image/*";
    public final String audioMime = "audio/*";
    public final String videoMime = "video/*";
    public final String pdfMime = "application/pdf";
    public final String wordMime = "application/msword";
    public final String docxMime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public final String textMime = "text/plain";
    public final String excelMime = "application/vnd.ms-excel";
    public final String xlsxMime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Holds comma-separated tokens such as image, audio, video or document, and drives both the
     * visible options and the picker's MIME types. It must be non-null, because setupViews calls
     * equals on it.
     */
    private String mediaType;

    /**
     * Views are built here, so the dialog is ready to show once constructed. The context must be
     * an Activity, since every launch and permission request casts it.
     */
    public FileChooserDialog(Context context, String _mediaType)
    {
        super(context,android.R.style.Theme_Material_Dialog_Alert);
        this.context = context;
        this.mediaType = _mediaType;
        setupViews();
    }

    private void setupViews()
    {
        // Must run before setContentView; Android rejects window feature requests once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.fileexplorerdialog);

        LocaleHelper.applySavedLocale(CoreApplication.getActivity());

        audioIcon = findViewById(IdRes.audioview);
        videoIcon = findViewById(IdRes.videoview);
        fileExplorerIcon = findViewById(IdRes.fileexplorerview);
        galleryIcon = findViewById(IdRes.galleryview);
        cameraIcon = findViewById(IdRes.cameraview);

        LinearLayout audioLayout = findViewById(IdRes.audio_view_container);
        LinearLayout videoLayout = findViewById(IdRes.video_view_container);
        LinearLayout fileExplorerLayout = findViewById(IdRes.fileexplorer_view_container);
        LinearLayout galleryLayout = findViewById(IdRes.gallery_view_container);
        LinearLayout cameraLayout = findViewById(IdRes.camera_view);

        TextView videoText = findViewById(IdRes.videoviewtext);
        TextView audioText = findViewById(IdRes.audioviewtext);

        // Exact matches hide options unrelated to a single type: "audio" leaves audio and file
        // explorer, and "video" leaves video and file explorer.
        if(mediaType.equals("audio"))
        {
            videoLayout.setVisibility(View.GONE);
            galleryLayout.setVisibility(View.GONE);
            cameraLayout.setVisibility(View.GONE);
        }

        if(mediaType.equals("video"))
        {
            audioLayout.setVisibility(View.GONE);
            galleryLayout.setVisibility(View.GONE);
            cameraLayout.setVisibility(View.GONE);
        }

        if(mediaType.equals("image"))
        {
            audioLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
        }

        // Because contains also catches combined lists, "image,document" hides audio and video
        // while keeping gallery, camera and file explorer. A list such as "audio,video" matches
        // none of these checks, so every option stays visible.
        if(mediaType.contains("image") || mediaType.contains("document") )
        {
            audioLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
        }

        // Outside taps do not close the dialog, so cancelling goes through onBackPressed, which
        // completes the pending upload callbacks.
        setCanceledOnTouchOutside(false);

        audioIcon.setOnClickListener(this::onAudioClick);
        videoIcon.setOnClickListener(this::onVideoClick);
        fileExplorerIcon.setOnClickListener(this::onFileExplorerClick);
        // The gallery listener sits on its container rather than on galleryIcon, so a tap anywhere
        // in that tile opens the picker.
        galleryLayout.setOnClickListener(this::onGalleryClick);
        cameraIcon.setOnClickListener(this::onCameraClick);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        // Clearing FLAG_DIM_BEHIND leaves the screen behind undimmed, and with the transparent
        // background only the layout's own content is drawn.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
    }

    private void onAudioClick(View view)
    {
        // A duration of zero means no duration extra reaches the recorder.
        startAudioRecording(view,0);
    }

    private void onCameraClick(View view)
    {
        try
        {
            File cameraFolder;
            Intent intent;
            // From API 33 only CAMERA is checked. Below that, WRITE_EXTERNAL_STORAGE is requested
            // first and CAMERA only once it is granted, so each tap asks for at most one
            // permission.
            if (Build.VERSION.SDK_INT >= 33)
            {
                if (!hasPermission(Manifest.permission.CAMERA))
                {
                    requestPermission(Manifest.permission.CAMERA);
                }
                else
                {
                    // Reached only when CAMERA is granted; the photo is then written where
                    // EXTRA_OUTPUT points.
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (intent.resolveActivity(context.getPackageManager()) != null)
                    {
                        // The target is DCIM/Camera/IMG_ followed by the current time in
                        // milliseconds and .jpg; the folder is created on first use.
                        cameraFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
                        if (!cameraFolder.exists())
                        {
                            cameraFolder.mkdirs();
                        }
                        File image = new File(cameraFolder + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                        // The URI is stored statically before the launch so the result handler can
                        // locate the photo the camera app writes.
                        cameraOutputUri = AppUtils.getTempFileUri(image.getAbsolutePath());
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
                        ((Activity) context).startActivityForResult(intent, 18);
                    }
                    // The dialog is dismissed even when no camera app resolves, in which case
                    // nothing is launched.
                    if (isShowing()) dismiss();
                }
            }
            else
            {
                if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                else
                if(!hasPermission(Manifest.permission.CAMERA))
                {
                    requestPermission(Manifest.permission.CAMERA);
                }
                else
                {
                    // This is the same launch as the API 33 branch, reached only after both
                    // storage and camera permissions are granted.
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (intent.resolveActivity(context.getPackageManager()) != null)
                    {
                        cameraFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
                        if (!cameraFolder.exists())
                        {
                            cameraFolder.mkdirs();
                        }
                        File image = new File(cameraFolder + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                        cameraOutputUri = AppUtils.getTempFileUri(image.getAbsolutePath());
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
                        ((Activity) context).startActivityForResult(intent, 18);
                    }
                    if (isShowing()) dismiss();
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure is only logged, and the dialog stays open.
            LogHolder.getLogger().getLogger().logError(TAG + " onCameraClick " + ex.getLocalizedMessage());
        }
    }

    private void onGalleryClick(View view)
    {
        try
        {
            // The PhotoPicker singleton carries out the gallery pick. Failures are swallowed, and
            // the dialog then stays open.
            PhotoPicker.getInstance().pickFrom(PhotoPicker.Source.GALLERY_ONLY);
            if(isShowing()) dismiss();
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
    }

    public String[] getMimeTypes()
    {
        List<String> mimeTypes = new ArrayList<>();
        try
        {
            // Splitting on commas turns "image,document" into two tokens. An empty mediaType
            // yields one empty token, which matches no case.
            String[] pickerList = mediaType.split(",");
            if (pickerList.length > 0)
            {
                for (String res : pickerList)
                {
                    // Tokens are lowercased but not trimmed, so " video" after a comma and space
                    // matches nothing; unknown tokens add nothing.
                    switch (res.toLowerCase())
                    {
                        case "image":
                            mimeTypes.add(imageMime);
                            break;
                        case "audio":
                            mimeTypes.add(audioMime);
                            break;
                        case "video":
                            mimeTypes.add(videoMime);
                            break;
                        case "document":
                            mimeTypes.add(docxMime);
                            mimeTypes.add(wordMime);
                            mimeTypes.add(pdfMime);
                            mimeTypes.add(textMime);
                            mimeTypes.add(excelMime);
                            mimeTypes.add(xlsxMime);
                            break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            LogHolder.getLogger().getLogger().logError(TAG + " getMimeTypes " + ex.getLocalizedMessage());
        }
        // The array is empty when no token matched or parsing threw; onFileExplorerClick then
        // sends no MIME list.
        return mimeTypes.toArray(new String[0]);
    }

    public boolean hasPermission(String permission)
    {
        try
        {
            // Any exception from the check counts as not granted, which leads callers to request
            // the permission.
            return ContextCompat.checkSelfPermission(context, permission)== PackageManager.PERMISSION_GRANTED;
        }
        catch (Exception ex)
        {
            ex.getMessage();
            return false;
        }
    }

    public void startAudioRecording(View v, int duration)
    {
        // On API 33 and above only RECORD_AUDIO is checked. Below that, WRITE_EXTERNAL_STORAGE is
        // requested first and RECORD_AUDIO only once storage is granted, one request per tap.
        if (Build.VERSION.SDK_INT >= 33)
        {
            if(!hasPermission(Manifest.permission.RECORD_AUDIO))
            {
                requestPermission(Manifest.permission.RECORD_AUDIO);
            }
            else
            {
                Intent intent = new Intent(context, VoiceRecorder.class);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The duration is multiplied by 1000 before being sent, so 30 becomes 30000; zero
                // or a negative value sends no extra.
                if(duration>0)
                    intent.putExtra("duration", (duration* 1000));
                ((Activity)context).startActivityForResult(intent, 16);
                if(isShowing())
                {
                    dismiss();
                }
            }
        }
        else
        {
            if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            else
            if(!hasPermission(Manifest.permission.RECORD_AUDIO))
            {
                requestPermission(Manifest.permission.RECORD_AUDIO);
            }
            else
            {
                Intent intent = new Intent(context, VoiceRecorder.class);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if(duration>0)
                    intent.putExtra("duration", (duration* 1000));
                ((Activity)context).startActivityForResult(intent, 16);
                if(isShowing())
                {
                    dismiss();
                }
            }
        }
    }

    public void onFileExplorerClick(View v)
    {
        // From API 33 the picker opens without any storage permission; below that,
        // WRITE_EXTERNAL_STORAGE must already be granted.
        if (Build.VERSION.SDK_INT >= 33 || hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType(mediaType.equalsIgnoreCase("audio") ? audioMime : mediaType.equalsIgnoreCase("video")? videoMime : mediaType.equalsIgnoreCase("image") ? imageMime : "*/*");

            String[] mimeTypes = getMimeTypes();
            // When no token matched, the extra is left out and the picker accepts any openable
            // file.
            if(mimeTypes.length > 0)
            {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // This asks the picker to offer only content already on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            ((Activity)context).startActivityForResult(intent, 13);
            if(isShowing())
            {
                dismiss();
            }
        }
        else
        {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public void onVideoClick(View v)
    {
        // The permission order matches the camera flow: from API 33 only CAMERA, below that
        // storage first and then CAMERA.
        if (Build.VERSION.SDK_INT >= 33)
        {
            if(!hasPermission(Manifest.permission.CAMERA))
            {
                requestPermission(Manifest.permission.CAMERA);
            }
            else
            {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // In MediaStore, quality 0 asks the capture app for low-quality video.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                ((Activity) context).startActivityForResult(intent, 17);
                if (isShowing()) {
                    dismiss();
                }
            }
        }
        else
        {
            if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            else
            if(!hasPermission(Manifest.permission.CAMERA))
            {
                requestPermission(Manifest.permission.CAMERA);
            }
            else
            {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                ((Activity) context).startActivityForResult(intent, 17);
                if (isShowing()) {
                    dismiss();
                }
            }
        }
    }

    public void recordAudioForDuration(int duration )
    {
        // A throwaway View fills the view parameter, and the duration in seconds is forwarded for
        // conversion.
        startAudioRecording(new View(context),duration);
    }

    public void recordVideoForSpecifiedDuration(int duration)
    {
        try
        {
            // The permission order matches onVideoClick, but here recording is handed to the
            // current activity instead of a capture intent.
            if (Build.VERSION.SDK_INT >= 33)
            {
                if (!hasPermission(Manifest.permission.CAMERA))
                {
                    requestPermission(Manifest.permission.CAMERA);
                }
                else
                {
                    // The current activity must be a WebViewActivity; a failed cast or a null
                    // activity ends in the catch below. Unlike the other launches, this path does
                    // not dismiss the dialog.
                    WebViewActivity instance = (WebViewActivity) WebViewActivity.getCurrentActivity();
                    instance.showWebFragmentWithDuration(duration);
                }
            }
            else
            {
                if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                else
                if(!hasPermission(Manifest.permission.CAMERA))
                {
                    requestPermission(Manifest.permission.CAMERA);
                }
                else
                {
                    WebViewActivity instance = (WebViewActivity) WebViewActivity.getCurrentActivity();
                    instance.showWebFragmentWithDuration(duration);
                }
            }
        }
        catch (Exception e)
        {
            LogHolder.getLogger().getLogger().logError(TAG + " recordVideoForSpecifiedDuration " + e.getLocalizedMessage());
        }
    }

    public void requestPermission(String permission)
    {
        try
        {
            // A request is made only if the permission is still missing, one permission per call,
            // with request code 1. The outcome goes to the activity's permission callback, not to
            // this dialog, so the user must tap the option again after granting.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, 1);
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
    }

    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();

        // The cancelled result goes to the parent activity when the current one is embedded in
        // one, and otherwise to the current activity.
        if(CoreApplication.getActivity().getParent() == null)
        {
            CoreApplication.getActivity().setResult(Activity.RESULT_CANCELED,intent);
        }
        else
        {
            CoreApplication.getActivity().getParent().setResult(Activity.RESULT_CANCELED,intent);
        }

        // Each pending upload callback is completed with null, meaning no selection, and then
        // cleared. This keeps a spent callback from being reused by a later chooser.
        if(CustomWebView.mUploadMessageArray != null)
        {
            CustomWebView.mUploadMessageArray.onReceiveValue(null);
            CustomWebView.mUploadMessageArray = null;
            CustomWebView.mUploadMessage = null;
        }

        if(CustomWebViewActivity.fileUploadCallback !=null )
        {
            CustomWebViewActivity.fileUploadCallback.onReceiveValue(null);
            CustomWebViewActivity.fileUploadCallback = null;
            CustomWebViewActivity.uploadMessage = null;
        }

        if(CustomWebViewFragment.fileChooserCallback != null)
        {
            CustomWebViewFragment.fileChooserCallback.onReceiveValue(null);
            CustomWebViewFragment.fileChooserCallback = null;
        }
        // The super call comes last, so the dialog closes only after every pending callback has
        // been answered.
        super.onBackPressed();
    }
}
