/*
 * Puts a draggable floating button in its own application window above the current screen, and
 * opens it into a menu of shortcut buttons. The constructor inflates the layout into this view,
 * adds the view to the WindowManager near the top-left corner, sets up the touch and click
 * listeners, and ends hidden. After that, show(), hidden() and remove() control it, and the first
 * two act after a 300 ms delay. A drag moves the window by changing one shared set of window
 * layout params, and letting go snaps it back to the left edge. The menu buttons open URLs from
 * the SDKConfig with ACTION_VIEW intents or start the customer service activity.
 */
package com.draviza.sdk.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.ui.MAPICustomerServiceActivity;

public class FloatWindowView extends RelativeLayout {

    private final String TAG = FloatWindowView.class.getSimpleName();
    private Context mContext;

    private RelativeLayout menuLayout;

    private ImageView mFloatButton;

    private ImageView mBigFloatBtn;

    private View cancelBtn;

    private View customeServiceBtn;

    private View fansBtn;

    private View bhBtn;

    private View gameManualBtn;

    private View view;

    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;

    /**
     * True while the current gesture has moved past the touch slop from where it went down;
     * ACTION_UP uses it to choose between drag and click.
     */
    private boolean moving;

    WindowManager windowManager;
    private SDKConfig sdkConfig;

    public FloatWindowView(@NonNull Context context, SDKConfig sdkConfig) {
        this(context, null, sdkConfig);
    }

    public FloatWindowView(@NonNull Context context, @Nullable AttributeSet attrs, SDKConfig sdkConfig) {
        super(context, attrs);
        mContext = context;
        this.sdkConfig = sdkConfig;
        // With no config nothing is inflated or added to a window and all view fields stay null,
        // so the other methods need a non-null config.
        if (sdkConfig == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so view and this are the same
        // window content.
        view = inflater.inflate(R.layout.bbg_float_window_layout, this, true);
        setLayoutParams(new LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));

        menuLayout = (RelativeLayout) findViewById(R.id.bbg_sdk_menu_layout);
        mFloatButton = (ImageView) findViewById(R.id.float_button);
        mBigFloatBtn = (ImageView) findViewById(R.id.big_float_button);

        cancelBtn = findViewById(R.id.cancel_button);
        customeServiceBtn = findViewById(R.id.custome_service_btn);
        fansBtn = findViewById(R.id.fb_fans_btn);
        bhBtn = findViewById(R.id.bh_url_btn);
        gameManualBtn = findViewById(R.id.game_strategy_btn);
        windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // FLAG_NOT_FOCUSABLE keeps key input going to the screen below the floating window.
        final WindowManager.LayoutParams windowLayoutParam = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With LEFT | TOP gravity, x and y are offsets from the top-left corner, so the button
        // starts at the left edge, 150 pixels down.
        windowLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;
        windowLayoutParam.x = 0;
        windowLayoutParam.y = 150;
        windowManager.addView(this, windowLayoutParam);
        // A finger that stays within the touch slop of where it went down is a tap, not a drag.
        final int touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        mFloatButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // DOWN records where the window is and where the finger is on the screen;
                        // MOVE then shifts the window by how far the finger has travelled from
                        // here.
                        initialX = windowLayoutParam.x;
                        initialY = windowLayoutParam.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        moving = false;
                        break;

                    case MotionEvent.ACTION_UP:
                        // On release the window snaps back to the left edge and keeps its y.
                        // Returning true after a drag in any direction consumes UP, so no click
                        // fires. Otherwise false lets the click through and the menu opens.
                        if (windowLayoutParam.x > 0 || moving) {
                            windowLayoutParam.x = 0;
                            windowManager.updateViewLayout(view, windowLayoutParam);
                            moving = false;
                            return true;
                        } else {
                            windowLayoutParam.x = 0;
                            windowManager.updateViewLayout(view, windowLayoutParam);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // This is worked out again on every move, so a finger that goes past the
                        // slop and then comes back ends up not moving.
                        if (Math.abs(initialTouchX - event.getRawX()) > touchSlop || Math.abs(initialTouchY - event.getRawY()) > touchSlop) {
                            moving = true;
                        } else {
                            moving = false;
                        }
                        // Example: with the window at (0,150) and the finger going from raw
                        // (40,300) to (120,260), the window moves to (80,110).
                        windowLayoutParam.x = initialX + (int) (event.getRawX() - initialTouchX);
                        windowLayoutParam.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(view, windowLayoutParam);
                        break;
                }
                // Returning false for DOWN and MOVE leaves the events to the button, so its click
                // listener still sees the gesture; only UP after a drag is consumed above.
                return false;
            }
        });

        mBigFloatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mFloatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap swaps the small button for the open menu and the big button; the big
                // button and cancel both close the menu and bring back the small button.
                mFloatButton.setVisibility(GONE);
                menuLayout.setVisibility(VISIBLE);
                mBigFloatBtn.setVisibility(VISIBLE);
            }
        });

        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(GONE);
                mFloatButton.setVisibility(VISIBLE);
            }
        });
        fansBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFacebook();
            }
        });
        bhBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openBh();
            }
        });

        customeServiceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Everything is hidden at once, and the activity starts 300 ms later through the
                // view's handler.
                menuLayout.setVisibility(GONE);
                mFloatButton.setVisibility(GONE);
                mBigFloatBtn.setVisibility(GONE);
                setVisibility(GONE);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mContext, MAPICustomerServiceActivity.class);
                        mContext.startActivity(intent);
                    }
                }, 300L);

            }
        });
        gameManualBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openGameManual();
            }
        });

        hidden();
    }

    private void openGameManual() {
        Uri uri = Uri.parse(sdkConfig.getGameManualUrl());
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Removes the window at once; this works only if the constructor added it, which needs a
     * non-null config.
     */
    public void remove() {
        windowManager.removeViewImmediate(this);
    }

    /**
     * Delayed by 300 ms like show(); posted runnables run in order, so show() followed by hidden()
     * ends hidden.
     */
    public void hidden() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mBigFloatBtn.setVisibility(GONE);
                menuLayout.setVisibility(GONE);
                mFloatButton.setVisibility(GONE);
                setVisibility(GONE);
            }
        }, 300L);
    }

    protected void openFacebook() {
        Uri uri = null;
        try {
            // getApplicationInfo throws NameNotFoundException when the Facebook app is not
            // installed, and the catch below then uses the web URL.
            if (mContext.getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled) {
                uri = Uri.parse(sdkConfig.getFbAppFansUrl());
            } else {
                // the Facebook app is installed but disabled, fall back to the web page
                uri = Uri.parse(sdkConfig.getFbWebFansUrl());
            }
        } catch (PackageManager.NameNotFoundException e) {
            uri = Uri.parse(sdkConfig.getFbWebFansUrl());
        }
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void openBh() {
        Uri uri = Uri.parse(sdkConfig.getBhmtUrl());
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void dismiss() {
        menuLayout.setVisibility(GONE);
        mFloatButton.setVisibility(VISIBLE);
    }

    /**
     * Brings back only the small button, with the menu closed.
     */
    public void show() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                menuLayout.setVisibility(GONE);
                setVisibility(VISIBLE);
                mFloatButton.setVisibility(VISIBLE);
            }
        }, 300L);
    }
}
