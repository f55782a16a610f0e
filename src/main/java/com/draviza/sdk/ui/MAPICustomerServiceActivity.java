/*
 * Hosts the customer-service screen as swipeable tabs: an optional pending-orders tab, an FAQ web
 * page, a question form and a list of replies. The page adapter checks for pending payment results
 * when it is built and sets hasPendingOrders; a true value shifts every later tab by one. getItem
 * and the event-101 receiver both read that flag to map positions to tabs. On destroy the receiver
 * is detached and the SDK's floating window is shown again.
 */
package com.draviza.sdk.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.event.BaseReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示的是FAQ 和反馈列表页面
 */
public class MAPICustomerServiceActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;
    private View backBtn;
    private QuestionPageAdapter pageAdapter;
    private BaseReceiver questionEventReceiver;

    /**
     * Set only by the QuestionPageAdapter constructor, which runs in onCreate before any page is
     * created or the receiver is built.
     */
    private boolean hasPendingOrders = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbg_activity_customer_services_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tab_layout);
        backBtn = findViewById(R.id.back_layout);
        backBtn.setOnClickListener(this);

        // Building the adapter also sets hasPendingOrders as a side effect.
        pageAdapter = new QuestionPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);
        // At most four tabs exist, so a limit of 4 keeps every tab's fragment alive once it is
        // created.
        viewPager.setOffscreenPageLimit(4);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.color_text));
        slidingTabLayout.setDividerColors(Color.TRANSPARENT);
        slidingTabLayout.setBackgroundColor(getResources().getColor(R.color.color_main_background));
        slidingTabLayout.setCustomTabView(R.layout.layout_tab_item, R.id.tab_tv);
        slidingTabLayout.setIndicatorLeftRightMargin(40.0F);
        slidingTabLayout.setViewPager(viewPager);
        // Starts on the first tab with no scroll animation: pending orders if present, otherwise
        // FAQ.
        viewPager.setCurrentItem(0, false);
        // When a question is submitted (event 101), switches to the reply-list tab, whose index
        // depends on the pending-orders tab.
        questionEventReceiver = new BaseReceiver() {
            // 切换到反馈列表页
            @Subscribe(event = 101)
            void onQuestionSubmitted() {
                if (hasPendingOrders) {
                    // With pending orders the tabs are [pending, FAQ, feedback, feedback list], so
                    // the reply list is index 3; without them it is index 2.
                    viewPager.setCurrentItem(3, false);
                } else {
                    viewPager.setCurrentItem(2, false);
                }
            }

        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_layout) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (questionEventReceiver != null) {
            questionEventReceiver.detach();
        }

        // Asks the SDK to show its floating window again once this screen is gone.
        DraviZaSdk.defaultSdk().showFloatWindow();
    }

    private class QuestionPageAdapter extends FragmentPagerAdapter {

        /**
         * The order of this list sets the tab order and count; getItem must map positions in the
         * same order.
         */
        private List<String> titles = new ArrayList<>();

        public QuestionPageAdapter(FragmentManager fm) {
            super(fm);
            // A non-empty result list adds the pending-orders tab in front of the others.
            ArrayList<PaymentResult> results = AccountStore.getPendingPaymentResults(MAPICustomerServiceActivity.this.getApplicationContext());
            if (results != null && results.size() > 0) {
                hasPendingOrders = true;
                titles.add("待处理的订单");
            }
            titles.add("FAQ");
            titles.add(getResources().getString(R.string.bbg_text_feedback));
            titles.add(getResources().getString(R.string.bbg_text_feedback_list));
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return titles.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // The two branches differ by one position; a position outside the cases returns null.
            if (hasPendingOrders) {
                switch (position) {
                    case 0:
                        fragment = new PendingOrderFragment();
                        break;
                    case 1:
                        fragment = WebFragment.getInstance(AccountStore.getFaqUrl(MAPICustomerServiceActivity.this), null);
                        break;
                    case 2:
                        fragment = new SubmitQuestionFragment();
                        break;
                    case 3:
                        fragment = new QuestionReplyFragment();
                        break;

                }

            } else {
                switch (position) {
                    case 0:
                        fragment = WebFragment.getInstance(AccountStore.getFaqUrl(MAPICustomerServiceActivity.this), null);

                        break;
                    case 1:
                        fragment = new SubmitQuestionFragment();
                        break;
                    case 2:
                        fragment = new QuestionReplyFragment();
                        break;
                }
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

    }

}
