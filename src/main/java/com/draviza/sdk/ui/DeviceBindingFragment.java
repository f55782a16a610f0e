/*
 * Shows a screen with a Google button, a Facebook button and a back row. Each button publishes a
 * fixed integer event through EventPublisher for other code to act on. The back row pops the back
 * stack. No request or state is kept here.
 */
package com.draviza.sdk.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.event.EventPublisher;

public class DeviceBindingFragment extends BaseFragment implements View.OnClickListener{

    private LinearLayout backLayout;

    private TextView googleBtn, facebookBtn;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters from the container are not applied to the
        // root.
        View view = inflater.inflate(R.layout.bbg_fragment_device_binding_layout, null);
        backLayout = (LinearLayout) view.findViewById(R.id.back_layout);
        googleBtn = (TextView) view.findViewById(R.id.login_mode_google_btn);
        facebookBtn = (TextView) view.findViewById(R.id.login_mode_facebook_btn);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        googleBtn.setOnClickListener(this);
        facebookBtn.setOnClickListener(this);
        backLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Facebook publishes 501 and Google publishes 502; handlers elsewhere must use the same
        // numbers.
        if(id == R.id.login_mode_facebook_btn) {
            EventPublisher.instance().publish(501);
        } else if(id == R.id.login_mode_google_btn) {
            EventPublisher.instance().publish(502);
        } else if( id == R.id.back_layout) {
            getFragmentManager().popBackStack();
        }
    }
}
