/*
 * Shows a rating bar with OK and cancel buttons and reports the user's choice to one optional
 * listener. The views are found and the button listeners set in onCreate, which runs when the
 * dialog is first shown, and the listener field is read only when a button is clicked, so the
 * listener may be set before or after show. Neither button dismisses the dialog; the listener has
 * to do that. Touches outside don't cancel it.
 */
package com.draviza.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import com.draviza.sdk.R;

public class RatingDialog extends Dialog {

    private Button okBtn;
    private Button cancelBtn;
    private RatingBar ratingBar;
    private Context context;
    public RatingActionListener onClickBottomListener;

    public RatingDialog(Context context) {
        super(context, R.style.MAPI_Dialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapi_item_question_list_rating);
        setCanceledOnTouchOutside(false);
        okBtn = (Button) findViewById(R.id.rating_btn_ok);
        cancelBtn = (Button) findViewById(R.id.rating_btn_cancel);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        // Forces the bar's height to WRAP_CONTENT, whatever height the layout gives it.
        ViewGroup.LayoutParams params = ratingBar.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        ratingBar.setLayoutParams(params);
        initEvent();
    }

    private void initEvent() {
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    // Sends the bar's rating as it stands when OK is clicked.
                    onClickBottomListener.onRated(ratingBar.getRating());
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onClickBottomListener != null){
                    onClickBottomListener.onCancel();
                }
            }
        });

    }

    public RatingDialog setOnClickBottomListener(RatingActionListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface RatingActionListener {
        void onRated(float rating);

        void onCancel();
    }
}
