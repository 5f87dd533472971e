/*
 * Shows a dialog-style screen filled from intent extras: an icon resource, a title and a text that
 * scrolls. The close button finishes the activity. The layout must contain every view id looked up
 * here.
 */
package com.elvonia.core.notify;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvonia.core.CoreApplication;

import app.support.LocaleHelper;

import app.common.IdRes;
import app.common.LayoutRes;

public class NotifyActivity extends Activity
{
    @Override
    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);

        setContentView(LayoutRes.notify_dialog_layout);

        // The saved locale is applied to the application's current activity, after the layout has
        // been set.
        LocaleHelper.applySavedLocale(CoreApplication.getActivity());

        // Get text and icon from intent and put it to activity.
        int titleImage = getIntent().getIntExtra("notification_title_image", 0);
        String titleText = getIntent().getStringExtra("notification_title_text");
        String contextText = getIntent().getStringExtra("notification_context_text");

        ImageView image = (ImageView) findViewById(IdRes.notification_title_image);
        // A missing icon extra gives 0, which leaves the image view with no image.
        image.setImageResource(titleImage);

        TextView title = (TextView) findViewById(IdRes.notification_title_text);
        title.setText(titleText);

        TextView content = (TextView) findViewById(IdRes.notification_context_text);
        content.setText(contextText);
        // Lets long text scroll inside the TextView.
        content.setMovementMethod(new ScrollingMovementMethod());

        // Exit button.
        findViewById(IdRes.close_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramView)
            {
                finish();
            }
        });

    }
}
