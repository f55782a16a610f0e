/*
 * Builds a styled dialog from one inflated layout. The Builder gathers the title, button texts,
 * listeners and content through chained setters, and create() fills in or hides parts of the
 * layout to make a new CustomDialog. Only one kind of content is shown, picked in the order
 * message, then custom view, then items. Each button or item click runs its optional listener with
 * the dialog and then dismisses it. Setters that take a resource id turn it into a string right
 * away through the Builder's activity, so that activity must not be null.
 */
package com.draviza.sdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draviza.sdk.R;

/**
 * A dialog with a title bar, a content area, and up to two buttons along
 * the bottom.
 *
 * <p>The content is either a message, a custom content view or a list of
 * items. Clicks on the buttons or list items dismiss the dialog.
 */
public class CustomDialog extends Dialog {

    /**
     * Each constructor turns on cancel when the user touches outside, whatever theme or cancel
     * listener is passed.
     */
    public CustomDialog(final Context context, boolean cancelable,
                        OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        setCanceledOnTouchOutside(true);
    }

    public CustomDialog(final Context context, final int theme) {
        super(context, theme);
        setCanceledOnTouchOutside(true);
    }

    public CustomDialog(final Context context) {
        super(context);
        setCanceledOnTouchOutside(true);
    }

    static public class Builder {
        private Activity activity;

        private String title;

        private String positiveText;
        private String negativeText;
        private String message;

        private String[] items;

        private boolean showTitle = true;

        private View customView;
        /**
         * These give the content size passed to setContentView; they start as WRAP_CONTENT and
         * change only through setWidth and setHeight.
         */
        private int width;
        private int height;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener itemListener;

        public Builder(Activity activity) {
            width = LinearLayout.LayoutParams.WRAP_CONTENT;
            height = LinearLayout.LayoutParams.WRAP_CONTENT;
            this.activity = activity;
        }

        public Builder setMessage(final String message) {
            this.message = message;
            return this;
        }

        /**
         * The resource text goes through toString, so any styling it carries is lost.
         */
        public Builder setMessage(final int message) {
            this.message = activity
                    .getText(message).toString();
            return this;
        }

        public Builder setShowTitle(final boolean show) {
            this.showTitle = show;
            return this;
        }

        public Builder setTitle(final int title) {
            this.title = activity.getText(title).toString();
            return this;
        }

        public Builder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public Builder setCustomView(final View v) {
            this.customView = v;
            return this;
        }

        /**
         * The listener's which argument is the index of the tapped item in this array.
         */
        public Builder setItems(final int arrayId, final DialogInterface.OnClickListener listener) {
            this.items = activity.getResources()
                    .getStringArray(arrayId);
            this.itemListener = listener;
            return this;
        }

        public Builder setItems(final String[] items, final DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            return this;
        }

        public Builder setPositiveButton(
                final int positiveTxtId,
                final DialogInterface.OnClickListener listener) {
            this.positiveText = activity
                    .getText(positiveTxtId).toString();
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, final DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(
                final int negativeTxtId,
                final DialogInterface.OnClickListener listener) {
            this.negativeText = activity
                    .getText(negativeTxtId).toString();
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(final String text, final DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Each call inflates a new layout and builds a new dialog, so the Builder can be reused;
         * the dialog is returned without being shown.
         */
        public CustomDialog create() {
            final LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(activity, R.style.MAPI_Dialog);
            // Inflating with a null parent drops the root's XML layout params; the width and
            // height given to setContentView below take their place.
            final View layout = inflater.inflate(R.layout.mapi_custom_dialog, null);

            // The footer row is hidden only when neither button has text; an empty string still
            // counts as a button.
            if (positiveText == null && negativeText == null) {
                ((LinearLayout) layout.findViewById(R.id.footer))
                        .setVisibility(View.GONE);
            }

            // A null or empty title leaves whatever text the layout gives the title view.
            if (!TextUtils.isEmpty(title)) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            }
            if (!showTitle) {
                layout.findViewById(R.id.title_layout)
                        .setVisibility(View.GONE);
            } else {
                layout.findViewById(R.id.title_layout)
                        .setVisibility(View.VISIBLE);
            }

            // set the confirm button
            if (positiveText != null) {
                Button positiveButton = ((Button) layout.findViewById(R.id.positiveButton));
                positiveButton.setText(positiveText);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // BUTTON_POSITIVE lets one listener shared by both buttons tell which was
                        // pressed; the dismiss below runs whether or not a listener is set.
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);
                        }
                        dialog.dismiss();
                    }
                });

            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton)
                        .setVisibility(View.GONE);
            }
            // set the cancel button
            if (negativeText != null) {
                Button negativeButton = ((Button) layout.findViewById(R.id.negativeButton));
                negativeButton.setText(negativeText);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports BUTTON_NEGATIVE in the same way as the positive button, then
                        // dismisses.
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton)
                        .setVisibility(View.GONE);
            }
            // set the content message
            if (message != null) {
                // A message wins even when a custom view or items are also set; inflating the stub
                // puts its layout in its place, and only then can text_message be found.
                ViewStub messageContent = (ViewStub) layout.findViewById(R.id.view_message);
                messageContent.inflate();
                ((TextView) layout.findViewById(R.id.text_message)).setText(message);
            } else if (customView != null) {
                // if no message set
                // add the contentView to the dialog body
                final LinearLayout content = (LinearLayout) layout.findViewById(R.id.content);
                // Clears any children the layout puts in the content area; customView must not
                // already have a parent, or addView throws.
                content.removeAllViews();
                content.addView(customView);
            } else if (items != null) {
                // Items are used only when neither a message nor a custom view was set.
                ViewStub itemsContent = (ViewStub) layout.findViewById(R.id.view_items);
                itemsContent.inflate();
                ListView listView = (ListView) layout.findViewById(R.id.list_items);
                // Each string in the array becomes one row, built from the list item layout.
                listView.setAdapter(new ArrayAdapter<>(activity, R.layout.mapi_view_custom_dialog_list_item, items));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position is the index into the items array. The listener is optional,
                        // as for the buttons; the dialog is dismissed after it runs either way.
                        if (itemListener != null) {
                            itemListener.onClick(dialog, position);
                        }
                        dialog.dismiss();
                    }
                });
            }
            // width and height are read here, so setWidth and setHeight must be called before
            // create().
            dialog.setContentView(layout, new ViewGroup.LayoutParams(width, height));
            return dialog;
        }

        /**
         * Unlike the other setters this returns void, so it can't be chained.
         */
        public void setWidth(final int width) {
            this.width = width;
        }

        public void setHeight(final int height) {
            this.height = height;
        }
    }

}
