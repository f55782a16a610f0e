/*
 * Shows a login form for email and password, fills it from saved accounts when the remember-user
 * preference is on, and lets the user pick or delete a saved account from a drop-down under the
 * email field. onCreateView looks up the widgets, and onActivityCreated wires their listeners.
 * onResume reloads the preference and the saved users into userList, which the drop-down's click
 * and delete handlers index by position alongside the adapter's account strings. A valid
 * submission shows a loading dialog and publishes event 104 with the entered email and password.
 * Sign-up and password recovery are reached through the host MAPIAccountActivity.
 */
package com.draviza.sdk.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.SaveUser;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.LoadingDialogManager;

import java.util.ArrayList;

/**
 * 登录界面
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = LoginFragment.class.getName();

    private TextView signUpBtn;
    private Button loginBtn;
    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView forgetPasswordBtn;
    private ImageView showHiddenPasswordBtn;
    private CheckBox rememberUserCheckBox;
    private ImageView switchUserBtn;
    private RelativeLayout emailLayout;
    private LinearLayout backLayout;

    /**
     * Read again from AccountStore on every resume, so this default only holds until the first
     * updateViews call.
     */
    private boolean rememberUser = true; // 默认保存用户
    /**
     * Flipped by the show/hide button: the first click makes it false and switches the field to
     * plain text.
     */
    private boolean isHiddenPassword = true; // 密码是否隐藏，默认隐藏

    /**
     * Built after layout by the Runnable posted in onViewCreated, and dismissed in onDestroyView
     * and onDestroy.
     */
    private PopupWindow popupWindow;
    /**
     * Filled in updateViews and kept in the same order as the drop-down's account strings, so a
     * list position means the same user in both; a delete removes the entry from both at the same
     * index.
     */
    ArrayList<SaveUser> userList;

    public LoginFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and so fields such as userList, across configuration
        // changes while its view is rebuilt.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with no parent and not attached; the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.bbg_fragment_login_layout, null, false);

        //注册按钮
        signUpBtn = (TextView) view.findViewById(R.id.register_button);
        //登录按钮
        loginBtn = (Button) view.findViewById(R.id.login_button);
        //邮箱输入框
        emailEditText = (EditText) view.findViewById(R.id.email_edit_text);
        //密码输入框
        passwordEditText = (EditText) view.findViewById(R.id.password_edit_text);
        //忘记密码示字符
        forgetPasswordBtn = (TextView) view.findViewById(R.id.find_password_text_view);
        //显示隐藏密码按钮
        showHiddenPasswordBtn = (ImageView) view.findViewById(R.id.show_hidden_password_image_view);
        //记住用户
        rememberUserCheckBox = (CheckBox) view.findViewById(R.id.remember_user_check_box);
        //切换用户
        switchUserBtn = (ImageView) view.findViewById(R.id.show_user_list_image_view);
        emailLayout = (RelativeLayout) view.findViewById(R.id.email_layout);
        backLayout = (LinearLayout) view.findViewById(R.id.back_layout);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting defers the build until the view has been laid out, because popupWindowSort reads
        // emailLayout.getWidth(), which is 0 before measurement.
        view.post(new Runnable() {
            @Override
            public void run() {
                popupWindow = popupWindowSort();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The drop-down belongs to this view's window; a new view makes its own in onViewCreated.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every click below goes to onClick, which branches on the view id.
        signUpBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        forgetPasswordBtn.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        switchUserBtn.setOnClickListener(this);
        showHiddenPasswordBtn.setOnClickListener(this);
        // Writes the preference as soon as the box changes; setChecked in updateViews also fires
        // this listener and writes back the value it just read.
        rememberUserCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (isChecked) {
                    AccountStore.setRememberUser(getContext(), true);
                } else {
                    AccountStore.setRememberUser(getContext(), false);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.register_button) {
            // 点击注册按钮
            ((MAPIAccountActivity) getActivity()).toSignUpFragment(false);
        } else if (id == R.id.login_button) {
            // 点击登录按钮
            if (checkInput()) {
                // The dialog is left showing after the request is published; this class does not
                // hide it.
                LoadingDialogManager.getInstance().showLoading(getActivity(), getResources().getString(R.string.bbg_text_loading));
                sendLoginRequest();
            }
        } else if (id == R.id.find_password_text_view) {
            // 点击忘记密码按钮
            ((MAPIAccountActivity) getActivity()).toForgetPasswordFragment();
        } else if (id == R.id.back_layout) {
            // 返回键
            getFragmentManager().popBackStack();
        } else if (id == R.id.show_user_list_image_view) {
            //切换账号
            if (!popupWindow.isShowing() && userList != null && userList.size() > 0) {
                // Opens only when it isn't already showing and at least one saved user exists; in
                // every other case the same button closes it, so the button toggles the list.
                popupWindow.showAsDropDown(emailLayout, 0, 0);
            } else {
                popupWindow.dismiss();
            }
        } else if (id == R.id.show_hidden_password_image_view) {
            //显示隐藏密码
            isHiddenPassword = !isHiddenPassword;
            // PasswordTransformationMethod masks the text and HideReturnsTransformationMethod
            // shows it plainly.
            passwordEditText.setTransformationMethod(isHiddenPassword
                    ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
            // Puts the cursor back at the end of the password after the transformation is swapped.
            passwordEditText.setSelection(passwordEditText.getText().length());
        }
    }

    /**
     * 发送登录请求
     */
    private void sendLoginRequest() {
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        // Login is handed to whatever subscribes to event 104, with the email first and the
        // password second.
        EventPublisher.instance().publish(104, email, password);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen replaces whatever the user typed with
        // the latest saved account when one exists.
        updateViews();
    }

    /**
     * 设置Views
     */
    private void updateViews() {
        rememberUser = AccountStore.isRememberUser(getContext());
        LogHelper.logWithCaller("updateViews's rememberUser" + rememberUser);
        if (rememberUser) {
            rememberUserCheckBox.setChecked(true);

            userList = AccountStore.getSavedUsers(getActivity());
            if (userList != null && userList.size() > 0) {
                // The last saved entry is used: with three saved users, index 2 fills both fields.
                emailEditText.setText(userList.get(userList.size() - 1).getAccount());
                passwordEditText.setText(userList.get(userList.size() - 1).getPwd());
            }

        } else {
            // With remembering off, the text fields are left unchanged.
            rememberUserCheckBox.setChecked(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        popupWindow.dismiss();
    }

    /**
     * 检查输入格式
     */
    private boolean checkInput() {
        // True only when both fields hold non-whitespace text; e.g. an email of "  " shows the
        // account-format tip and returns false. The email's format is not checked beyond being
        // non-blank.
        boolean isInputTrue = false;
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        if (email.trim().length() == 0) {
            toastShort(getResources().getString(R.string.bbg_tips_account_format_error));
        } else if (password.trim().length() == 0) {
            toastShort(getResources().getString(R.string.bbg_tips_password_can_not_empty));
        } else {
            isInputTrue = true;
        }
        return isInputTrue;
    }


    /**
     * The account names are copied from userList once, at build time; a null or empty userList
     * gives an empty list.
     */
    private PopupWindow popupWindowSort() {
        // Assigns the field as well as returning it, so the item listener below dismisses this
        // same window.
        popupWindow = new PopupWindow(getActivity());

        ArrayList<String> items = new ArrayList<>();
        if (userList != null) {
            for (SaveUser user : userList) {
                items.add(user.getAccount());
            }
        }

        AccountAdapter adapter = new AccountAdapter(items); //创建adapter对象

        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes userList directly, relying on items having been built from
                // it in the same order.
                emailEditText.setText(userList.get(position).getAccount());
                passwordEditText.setText(userList.get(position).getPwd());
                popupWindow.dismiss();
            }
        });

        // Lets the list take focus and input while the window is showing.
        popupWindow.setFocusable(true);
        // Uses the email row's width as measured when this runs, so the list lines up under that
        // row.
        popupWindow.setWidth(emailLayout.getWidth());
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(listView);

        return popupWindow;
    }

    /**
     * Adapter over the account-name strings, showing each name with a button that deletes that
     * saved account.
     */
    class AccountAdapter extends BaseAdapter {
        private ArrayList<String> datas;

        public AccountAdapter(ArrayList<String> datas) {
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int i) {
            return datas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Recycled rows reuse the child views cached in their tag instead of looking them up
            // again.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.bbg_item_account_list, null);
                viewHolder = new ViewHolder();
                viewHolder.clearBtn = (ImageView) view.findViewById(R.id.clear_account_btn);
                viewHolder.accountText = (TextView) view.findViewById(R.id.account_text_view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.accountText.setText(datas.get(position));
            // Re-set on every bind because rows are recycled, so the captured position always
            // matches the row's current content.
            viewHolder.clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the account from storage by name, then from both in-memory lists at
                    // the same index to keep positions aligned.
                    AccountStore.removeSavedUser(getContext(), datas.get(position));
                    datas.remove(position);
                    userList.remove(position);
                    // Closes the drop-down once its last account is deleted.
                    if (datas.size() == 0) {
                        popupWindow.dismiss();
                    }
                    notifyDataSetChanged();
                }
            });
            return view;
        }

        class ViewHolder {
            TextView accountText;
            ImageView clearBtn;
        }
    }
}
