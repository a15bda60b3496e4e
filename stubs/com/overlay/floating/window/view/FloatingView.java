// Stand-in for the floating overlay window library: a small view that shows the blocked rule, the time and the location.
package com.overlay.floating.window.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

public class FloatingView {
    public WindowManager windowManager;
    public View rootView;
    public WindowManager.LayoutParams layoutParams;
    public boolean isShowing;
    /** How long the view stays after onShown, in milliseconds. */
    public int duration;

    private final Context context;
    private final TextView ruleView;
    private final TextView timeView;
    private final TextView locationView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    FloatingView(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ruleView = new TextView(context);
        timeView = new TextView(context);
        locationView = new TextView(context);
        layout.addView(ruleView);
        layout.addView(timeView);
        layout.addView(locationView);
        rootView = layout;
        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    public void setBlockedRule(String rule) {
        ruleView.setText(rule);
    }

    public void setTimestamp(long timestamp) {
        timeView.setText(DateFormat.getTimeFormat(context).format(new Date(timestamp)));
    }

    public void setLocation(String location) {
        locationView.setText(location);
    }

    /** Called once the view is attached: it hides itself after duration ms. */
    public void onShown() {
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, duration);
    }

    /** Detaches the view; from another thread the work moves to the main thread. */
    public void hide() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(hideTask);
            return;
        }
        handler.removeCallbacks(hideTask);
        if (isShowing) {
            isShowing = false;
            windowManager.removeView(rootView);
        }
    }

    public static class FloatingViewBuilder {
        public Context context;

        public FloatingView build() {
            return new FloatingView(context);
        }
    }
}
