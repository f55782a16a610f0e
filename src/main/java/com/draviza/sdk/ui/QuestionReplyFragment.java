/*
 * Lists the signed-in user's submitted questions for the current game and lets the user open or
 * delete each one. `onCreateView` creates the shared `questionList`, the empty-state text and the
 * adapter, then starts a fetch. The fetch callback refills `questionList`, toggles the empty text
 * and notifies the adapter. Tapping a row starts a reply activity with that question. Each row's
 * delete icon opens a confirm dialog, and confirming sends a delete request that removes the item
 * only on success. A receiver built in `onCreate` re-runs the fetch on events 101 and 110 and is
 * detached in `onDestroy`.
 */
package com.draviza.sdk.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draviza.sdk.AppContext;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.Question;
import com.draviza.sdk.event.BaseReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionReplyFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Holds the event subscriptions created in `onCreate`; kept as a field so `onDestroy` can
     * detach it.
     */
    private BaseReceiver mQuestionEventReceiver;

    /**
     * Backing list for `CustomListAdapter`, shared with the network callbacks and click handlers;
     * a new empty list is made each time the view is created.
     */
    private List<Question> questionList;
    private TextView emptyTextView;
    private ListView listView;
    private CustomListAdapter listAdapter;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both subscribed handlers do the same thing: they reload the whole list from the server.
        mQuestionEventReceiver = new BaseReceiver() {
            @Subscribe(event = 101)
            void reloadQuestionsOnEvent101() {
                loadQuestionList();
            }

            @Subscribe(event = 110)
            void reloadQuestionsOnEvent110() {
                loadQuestionList();
            }
        };
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set here rather than in `onCreateView` because `listView` is created there, and
        // `onCreateView` runs before `onActivityCreated`.
        listView.setOnItemClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent and `attachToRoot` false, so the root's layout params are not
        // resolved against `container`.
        View view = inflater.inflate(R.layout.bbg_fragment_question_reply_layout, null, false);

        questionList = new ArrayList<>();

        emptyTextView = (TextView) view.findViewById(R.id.question_tv);
        listView = (ListView) view.findViewById(R.id.question_list_view);
        // The adapter reads `questionList` directly, so it must exist before the adapter is first
        // asked for its count.
        listAdapter = new CustomListAdapter();

        listView.setAdapter(listAdapter);

        // Every creation of the view triggers a fresh fetch, including a return from the back
        // stack.
        loadQuestionList();

        return view;
    }

    /**
     * Fetches the first page of the user's questions with the user's access token. On code 0 it
     * rebuilds `questionList`; on any other code it toasts the server's `desc`; on a network error
     * it toasts the error message. With no user, or an empty user id, no request is sent.
     */
    private void loadQuestionList() {
        final MAPIUser user = AccountStore.getCurrentUser(getActivity());
        if (user != null && !TextUtils.isEmpty(user.getId())) {
            String url = ApiEndpoints.getInstance().getComplaintsUrl();

            Map<String, String> param = new HashMap<>();
            param.put("gameId", "" + DraviZaSdk.defaultSdk().getGameId());
            param.put("userId", user.getId());
            // Only page 0 with a size of 50 is requested; no further pages are ever loaded.
            param.put("pageNo", "0");
            param.put("pageSize", "50");

            HttpManager.getInstance().getWithAccessToken(url, param, user.getToken(), new JsonCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    LoadingDialogManager.getInstance().dismissLoading();

                    // Defaults to -1, so a response without `code` falls to the default branch and
                    // toasts `desc`.
                    int code = jsonObject.optInt("code", -1);
                    String desc = jsonObject.optString("desc");

                    switch (code) {
                        case 0: {
                            JSONObject data = jsonObject.optJSONObject("data");
                            JSONArray list = data.optJSONArray("list");
                            // When `list` is absent, `questionList` is not cleared, so the old
                            // rows stay and the empty check below reflects them.
                            if (list != null) {
                                questionList.clear();
                                for (int i = 0; i < list.length(); i++) {
                                    // The `opt` getters give an empty string or 0 for missing
                                    // fields, so an entry without `unreadReply` shows no new-flag
                                    // icon.
                                    JSONObject questionFeedbackJson = list.optJSONObject(i);

                                    long id = questionFeedbackJson.optLong("id");
                                    String content = questionFeedbackJson.optString("content");
                                    String imgUrl = questionFeedbackJson.optString("picUrl");
                                    String createTime = questionFeedbackJson.optString("createdTime");
                                    String title = questionFeedbackJson.optString("title");
                                    String status = questionFeedbackJson.optString("status");
                                    String userId = questionFeedbackJson.optString("userId");
                                    String type = questionFeedbackJson.optString("type");
                                    int unreadReply = questionFeedbackJson.optInt("unreadReply");

                                    Question question = new Question();
                                    question.setId(id);
                                    question.setContent(content);
                                    question.setImgUrl(imgUrl);
                                    question.setCreateTime(createTime);
                                    question.setTitle(title);
                                    question.setStatus(status);
                                    question.setUserId(userId);
                                    question.setType(type);
                                    question.setUnreadReply(unreadReply);

                                    questionList.add(question);
                                }
                            }

                            // The empty-state text is shown exactly when the rebuilt list has no
                            // rows, and hidden otherwise.
                            if (questionList.size() == 0) {
                                emptyTextView.setVisibility(View.VISIBLE);
                            } else {
                                emptyTextView.setVisibility(View.GONE);
                            }
                            // Called after the list has been changed so the ListView re-reads the
                            // count and rebinds visible rows.
                            listAdapter.notifyDataSetChanged();
                            break;
                        }
                        default:
                            toastShort(desc);
                            break;
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    LoadingDialogManager.getInstance().dismissLoading();

                    toastShort(errorMsg);
                }
            });
        } else {
            // No request is made, so the list keeps whatever it showed before.
            toastShort(getString(R.string.bbg_tips_account_exception));
        }
    }

    /**
     * Only the OK button proceeds to deletion; Cancel just closes the dialog and leaves the list
     * untouched.
     */
    private void showConfirmRemoveDialog(final Question question) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.bbg_title_draviza))
                .setMessage(getResources().getString(R.string.bbg_text_remove_feedback_confirm))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doRemoveQuestion(question);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The question leaves the list only once the server has deleted it, with the list told of the
     * change; on a refusal or an error it stays.
     */
    private void doRemoveQuestion(final Question question) {
        MAPIUser user = AccountStore.getCurrentUser(getActivity());
        if (user != null && !TextUtils.isEmpty(user.getId())) {
            // Shown before the request; every branch of the callback below dismisses it.
            LoadingDialogManager.getInstance().showLoading(getActivity());

            // The question id is appended directly to the detail URL, so id 42 gives that URL
            // followed by `42`.
            String url = ApiEndpoints.getInstance().getComplaintDetailUrl() + question.getId();
            HttpManager.getInstance().deleteWithAccessToken(url, null, user.getToken(), new JsonCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    int code = jsonObject.optInt("code", -1);
                    String desc = jsonObject.optString("desc");

                    switch (code) {
                        case 0:
                            toastShort(AppContext.getContext().getString(R.string.bbg_tips_feedback_remove_success));
                            // `question` is the instance the row read from `questionList`, so
                            // removal finds it while the list has not been rebuilt since.
                            questionList.remove(question);

                            // Only the show case is needed here, because a removal can only shrink
                            // the list.
                            if (questionList.size() == 0) {
                                emptyTextView.setVisibility(View.VISIBLE);
                            }
                            listAdapter.notifyDataSetChanged();
                            LoadingDialogManager.getInstance().dismissLoading();
                            break;
                        default:
                            toastShort(desc);
                            LoadingDialogManager.getInstance().dismissLoading();
                            break;
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    toastShort(errorMsg);
                    LoadingDialogManager.getInstance().dismissLoading();
                }
            });
        } else {
            toastShort(getString(R.string.bbg_tips_account_exception));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a position outside the current list, for example after the list changed
        // between layout and the click.
        if (position >= 0 && position < questionList.size()) {
            Question question = questionList.get(position);
            if (question.getUnreadReply() == 1) {
            }

            Intent intent = new Intent(getActivity(), MAPIQuestionReplyActivity.class);
            // Passes the whole `Question` as an extra, which `Intent` accepts only for
            // `Serializable` or `Parcelable` values.
            intent.putExtra("question", question);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching stops events 101 and 110 from reloading a list whose fragment is destroyed.
        if (mQuestionEventReceiver != null)
            mQuestionEventReceiver.detach();
    }

    /**
     * Binds rows from the outer fragment's `questionList`, so any change to that list must be
     * followed by `notifyDataSetChanged`.
     */
    public class CustomListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reports 0 rows while `questionList` is still null.
            return (questionList == null) ? 0 : questionList.size();
        }

        @Override
        public Object getItem(int position) {
            return (questionList == null) ? 0 : questionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so the `id` passed to `onItemClick` equals `position`.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Question item = questionList.get(position);

            // Recycled row views are reused. Every view state below is set on each call, so a
            // reused row never keeps the previous item's flag, text or delete listener.
            View view = convertView;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.mapi_item_question_list, null);
            }

            ImageView newFlagImageView = (ImageView) ViewUtils.findView(view, R.id.new_flag_iv);
            TextView contentTv = (TextView) ViewUtils.findView(view, R.id.content_tv);
            TextView timeTv = (TextView) ViewUtils.findView(view, R.id.time_tv);
            ImageView deleteImageView = (ImageView) ViewUtils.findView(view, R.id.delete_iv);
            TextView statusTv = (TextView) ViewUtils.findView(view, R.id.status_tv);

            // The new-flag icon is shown only when `unreadReply` is exactly 1.
            if (item.getUnreadReply() == 1) {
                newFlagImageView.setVisibility(View.VISIBLE);
            } else {
                newFlagImageView.setVisibility(View.GONE);
            }

            contentTv.setText(item.getContent());
            timeTv.setText(item.getCreateTime());

            String statusText = "";
            // Maps the three known status strings to localized labels; any other status, including
            // an empty one, shows blank text.
            if ("UNDEALED".equals(item.getStatus())) {
                statusText = getString(R.string.bbg_text_no_reply_status);
            } else if ("REPLYED".equals(item.getStatus())) {
                statusText = getString(R.string.bbg_text_replied_status);
            } else if ("FINISHED".equals(item.getStatus())) {
                statusText = getString(R.string.bbg_text_feedback_closed_status);
            }
            statusTv.setText(statusText);

            deleteImageView.setClickable(true);
            // A new listener is attached on each bind so the delete icon always targets the item
            // currently shown in this row.
            deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmRemoveDialog(item);
                }
            });

            return view;
        }
    }
}
