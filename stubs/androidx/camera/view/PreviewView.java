package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;

/**
 * Stand-in for CameraX's PreviewView (androidx.camera:camera-view): a view that shows a camera
 * preview on a surface it adds when a preview asks for one.
 */
public class PreviewView extends FrameLayout {
    private CameraSelector shownCamera;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return camera -> post(() -> {
            shownCamera = camera;
            removeAllViews();
            // Always a SurfaceView; CameraX may use a TextureView, by implementation mode and
            // device.
            addView(new SurfaceView(getContext()));
        });
    }
}
