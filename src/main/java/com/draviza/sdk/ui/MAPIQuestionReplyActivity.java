/*
 * Shows one support question with its reply thread as a chat-style list, and lets the user post
 * replies, close the question and rate staff replies. onCreate reads the Question from the intent
 * extra "question", fills the header and then loads the replies into replyList, which
 * CustomListAdapter draws. A posted reply clears the input and reloads the whole list. A
 * successful close hides the input and close button, the same state a question already marked
 * FINISHED opens in. Each of the four network calls first needs a current user with a non-empty
 * id, and treats a JSON "code" of 0 as success and shows "desc" for any other code.
 */
package com.draviza.sdk.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.Question;
import com.draviza.sdk.api.model.QuestionReply;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.NetworkChecker;
import com.draviza.sdk.util.ViewUtils;
import com.draviza.sdk.widget.RatingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MAPIQuestionReplyActivity extends BaseActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Read from the intent extra "question". Its id keys the reply, close and list requests, its
     * status decides whether input is offered, and its type picks the header label.
     */
    private Question question;
    private EditText replyEditText;
    private ImageView closeBtn;
    /**
     * Reply input area. It is hidden together with closeBtn when the question opens as FINISHED or
     * a close request succeeds, so no further reply can be sent from this screen.
     */
    private View bottomLayout;
    
    /**
     * 存放问题类型
     */
    public int[] questionType;
    /**
     * Maps a question type code such as "BUG" to a localized label for the header; a code not in
     * the map gives null, which the header prints as "[ null ]".
     */
    public HashMap<String, String> complaintsType;
    
    private ListView listView;
    private CustomListAdapter listAdapter;
    /**
     * Backing list of CustomListAdapter. A successful load clears and refills this same object in
     * place, so the adapter never needs a new reference.
     */
    private List<QuestionReply> replyList = new ArrayList<QuestionReply>();
    
    private View headerView;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside the window does not finish the activity, so a half-typed reply is not
        // lost.
        setFinishOnTouchOutside(false);  
        // The window resizes above the soft keyboard so the input row and the last replies stay
        // visible while typing.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        setContentView(R.layout.mapi_activity_question_reply_layout);

        replyEditText = (EditText) findViewById(R.id.input_content_et);
        // Caps a reply at 500 characters; longer typed or pasted text is cut at input time, before
        // it reaches the request.
        replyEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});

        bottomLayout = findViewById(R.id.bottom_layout);

        closeBtn=(ImageView) findViewById(R.id.close_button);

        questionType = new int[]{0,1,2,4,6};
        complaintsType = new HashMap<>();
        complaintsType.put("RECHARGE",getString(R.string.bbg_text_purchases_problem));
        complaintsType.put("ACCOUNT",getString(R.string.bbg_text_account_problem));
        complaintsType.put("RAIDERS",getString(R.string.bbg_text_game_strategy_problem));
        complaintsType.put("QUERY",getString(R.string.bbg_text_query_record_problem));
        complaintsType.put("SUGGEST",getString(R.string.bbg_text_suggestions_feedback));
        complaintsType.put("BUG",getString(R.string.bbg_text_bug_problem));
        complaintsType.put("OTHERS",getString(R.string.bbg_text_other_problem));

        Intent intent = getIntent();
        if (null != intent) {
            question = (Question) intent.getSerializableExtra("question");

            // Without a question there is no id for any request, so the screen closes right away.
            if (null == question) {
                NetworkChecker.showToast(
                        this,
                        "invalid data");
                finish();
                return;
            }

        }

        listView = (ListView) findViewById(R.id.listview);
        // Inflated with the ListView as parent but not attached, so it gets list layout params.
        // The header takes adapter position 0 and shifts every reply row down by one.
        ViewGroup headerGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.mapi_view_head_question_reply_list, listView, false);
        listView.addHeaderView(headerGroup);
        listAdapter = new CustomListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        
        // A question the server already marks FINISHED opens read-only: no input and no close
        // button.
        if("FINISHED".equals(question.getStatus())){
        	bottomLayout.setVisibility(View.GONE);
        	closeBtn.setVisibility(View.GONE);
        }
        
        //初始化头部view
        initHeaderView();
        // Needs question set and the header built first; the reply list fills in when the request
        // returns.
        doGetQuestionReplyList(question.getId());
    }

    /**
     * Dispatches by view id between back, send and close; other ids are ignored.
     */
    public void onClick(android.view.View v) {
        if (v.getId() == R.id.back_layout) {
            finish();
        } else if (v.getId() == R.id.send_button) {
            
        	String content = replyEditText.getText().toString();
        	// isEmpty only checks length, so a reply of just spaces passes this check and is sent.
        	if(TextUtils.isEmpty(content)){
        		this.toastShort(getString(R.string.bbg_tips_feedback_content_can_not_empty));
        		return;
        	}
        	doAddQuestionReply(question.getId(), content);
            
        } else if (v.getId() == R.id.close_button) {
        	 showConfirmCloseDialog();
        }
    }
    
    /**
     * Posts a new user reply. On code 0 the input is cleared and the whole thread is reloaded from
     * the server rather than appended locally, so the new reply shows with server values.
     */
    public void doAddQuestionReply(long questionId, String content){
    	
    	MAPIUser user = AccountStore.getCurrentUser(this);
    	if (user == null || TextUtils.isEmpty(user.getId())) {
    		this.toastShort("you must login first");
    		return;
        }
    	
    	String url = ApiEndpoints.getInstance().getReplicationsUrl();
    	
    	Map<String, String> params = new HashMap<>();
    	params.put("questionId", questionId + "");
    	params.put("content", content);
    	params.put("fromUser", "0");	//0 user to manager, 1 manager to user 

    	HttpManager.getInstance().postWithAccessToken(url, params, user.getToken(), new JsonCallback() {
			
			@Override
			public void onSuccess(JSONObject object) {
				LoadingDialogManager.getInstance().dismissLoading();
				
				// A response without "code" falls to -1 and so to the default branch, which shows
				// "desc" (empty if that is missing too).
				int code = object.optInt("code", -1);
				String desc = object.optString("desc");
				switch (code) {
				case 0:
					onAddNewQuestionReplySuccess();
					break;

				default:
					toastShort(desc);
					break;
				}
			}
			
			@Override
			public void onError(int responseCode, String message) {
				toastShort(message);
				LoadingDialogManager.getInstance().dismissLoading();
			}
		});
    	
    }
    
    /**
     * Only the OK button leads to closeQuestion; Cancel just dismisses the dialog and changes
     * nothing.
     */
    private void showConfirmCloseDialog(){
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getResources().getString(R.string.bbg_title_draviza));
    	builder.setMessage(getResources().getString(R.string.bbg_text_close_feedback_confirm));

    	builder.setPositiveButton(getResources().getString(android.R.string.ok),
    	                new DialogInterface.OnClickListener() {
    	                    @Override
    	                    public void onClick(DialogInterface dialog,
    	                            int which) {
    	                    	closeQuestion();
    	                    }
    	                });

    	builder.setNegativeButton(getResources().getString(android.R.string.cancel),
    	                new DialogInterface.OnClickListener() {

    	                    @Override
    	                    public void onClick(DialogInterface dialog,
    	                            int which) {
    	                        // Do nothing
    	                    }
    	                });
    	
    	builder.create().show();
    	
    }

	/**
	 * Lets the user give a staff reply from 1 to 5 stars and sends it with a PUT. The float from
	 * the dialog is rounded: 3.4 gives 3, 2.5 gives 3 and 0.4 gives 0. Zero shows a prompt and
	 * leaves the dialog open.
	 */
	private void showRatingStarDialog(final QuestionReply reply) {
		final RatingDialog ratingDialog = new RatingDialog(this);
		ratingDialog.setOnClickBottomListener(new RatingDialog.RatingActionListener() {
			@Override
			public void onRated(float stars) {
				int ratingStar = Math.round(stars);
				LogHelper.debug(ratingStar + " ratingStars in id:" + reply.getId() +
						",questionId:" + reply.getQuestionId() + ",userId:" + reply.getUserId
						());
				if(ratingStar == 0){
					Toast.makeText(MAPIQuestionReplyActivity.this, R.string.bbg_rating_dialog_text,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The star is stored on the reply and redrawn before the login check and the
				// request. The local rating stays when the user is logged out; a request that fails
				// or is refused takes it back, so the reply can be rated again.
				reply.setStars(ratingStar);
				listAdapter.notifyDataSetChanged();
				ratingDialog.dismiss();

				MAPIUser user = AccountStore.getCurrentUser(MAPIQuestionReplyActivity.this);
				if (user == null || TextUtils.isEmpty(user.getId())) {
					toastShort("you must login first");
					return;
				}

				// Reply id appended to the detail URL; the body repeats it as "replyId" along with
				// the rounded "star".
				String url = ApiEndpoints.getInstance().getReplicationDetailUrl()+reply.getId();

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("replyId", String.valueOf(reply.getId()));
				params.put("star", String.valueOf(ratingStar));

				HttpManager.getInstance().putWithAccessToken(url, params, user.getToken(),
						new JsonCallback() {
					@Override
					public void onError(int code, String message) {
						reply.setStars(0);
						listAdapter.notifyDataSetChanged();
						toastShort(message);
					}

					@Override
					public void onSuccess(JSONObject object) {
					   	Log.d("ReplyResponse", object.toString());
						// A non-zero code goes through onError, so a refused rating is rolled back
						// the same way as a network failure and its "desc" is shown.
						if (object.optInt("code", -1) != 0) {
							onError(object.optInt("code", -1), object.optString("desc"));
						}
					}

				});
			}

			@Override
			public void onCancel() {
				// Cancelling leaves the reply's stars as they were, so it can still be rated
				// later.
				ratingDialog.dismiss();
			}
		}).show();
	}
	
    private void closeQuestion(){
    
    	if(question != null){
    		doCloseQuestion(question.getId());
    	}
    
    }
    
    /**
     * Closes the question on the server with a bodiless POST to the complaint detail URL plus the
     * id. On code 0 it shows a toast, hides the input and close button, and publishes event 110
     * through EventPublisher for other listeners.
     */
    private void doCloseQuestion(long questionId){
    	
		MAPIUser user = AccountStore.getCurrentUser(this);
		if (user == null || TextUtils.isEmpty(user.getId())) {
			toastShort("you must login first");
			return;
		}

		LoadingDialogManager.getInstance().showLoading(this);

		String url = ApiEndpoints.getInstance().getComplaintDetailUrl()+questionId;

		HttpManager.getInstance().postWithAccessToken(url, null, user.getToken(), new JsonCallback() {

			@Override
			public void onSuccess(JSONObject object) {

				LoadingDialogManager.getInstance().dismissLoading();
				
				int code = object.optInt("code", -1);
				String desc = object.optString("desc");
				switch (code) {
				case 0:
					
					toastShort(MAPIQuestionReplyActivity.this.getString(R.string.bbg_tips_feedback_close_success));
					
					bottomLayout.setVisibility(View.GONE);
					closeBtn.setVisibility(View.GONE);
					
        			EventPublisher.instance().publish(110);

					break;

				default:
					toastShort(desc);
					break;
				}
			}

			@Override
			public void onError(int responseCode, String message) {

				toastShort(message);
				 LoadingDialogManager.getInstance().dismissLoading();
			}
		});
   
    }
    
    /**
     * Reloading rather than inserting keeps the thread order and fields exactly as the server
     * returns them.
     */
    private void onAddNewQuestionReplySuccess(){
    	replyEditText.setText("");
    	doGetQuestionReplyList(question.getId());
    }

    /**
     * Loads the first page of up to 100 replies (pageNo 0, pageSize 100) and replaces replyList
     * with it. Replies past the first 100 are not fetched.
     */
    public void doGetQuestionReplyList(long questionId) {

		MAPIUser user = AccountStore.getCurrentUser(this);
		if (user == null || TextUtils.isEmpty(user.getId())) {
			toastShort("you must login first");
			return;
        }
    	
    	LoadingDialogManager.getInstance().showLoading(this);
        String url = ApiEndpoints.getInstance().getReplicationDetailUrl() + questionId;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pageNo", "0");
        params.put("pageSize", "100");

        HttpManager.getInstance().getWithAccessToken(url, params, user.getToken(),
                new JsonCallback() {


                    @Override
                    public void onSuccess(JSONObject object) {
                   	Log.d("ReplyResponse", object.toString());
                        LoadingDialogManager.getInstance().dismissLoading();
                        
                        int code = object.optInt("code", -1);
            			String desc = object.optString("desc");
            			switch (code) {
            			case 0:
            				
            				JSONObject data = object.optJSONObject("data");
            				JSONArray array = data.optJSONArray("list");
            				// When "list" is absent, replyList keeps its earlier contents, but the
            				// adapter is still refreshed below.
            				if(array != null){
            				
            					replyList.clear();
            					
                				for(int i=0; i<array.length(); i++){
                					
                					JSONObject result = array.optJSONObject(i);
                					// Missing fields default to 0 or an empty string; a reply
                					// without "star" is therefore unrated and, if from staff,
                					// ratable.
                					long id = result.optLong("id");
                					long replyQuestionId = result.optLong("questionId");
                					String content = result.optString("content");
                					String userId = result.optString("userId");
                					String createdTime = result.optString("createdTime");
                					String userName = result.optString("userName");
                					int fromUser = result.optInt("fromUser");
                					int stars = result.optInt("star");
                					String managerAccount = result.optString("managerAccount");

                					QuestionReply reply = new QuestionReply();
                					reply.setId(id);
                					reply.setQuestionId(replyQuestionId);
                					reply.setContent(content);
                					reply.setCreateTime(createdTime);
                					reply.setUserId(userId);
                					reply.setUserName(userName);
                					reply.setFromUser(fromUser);
                					reply.setStars(stars);
                					reply.setManagerAccount(managerAccount);

                					replyList.add(reply);
                					
                				}
            				}
            				
            				handleListUpdate();
            				
            				break;

            			default:
            				toastShort(desc);
            				break;
            			}
                        
                    }

                    @Override
                    public void onError(int responseCode, String message) {
                        toastShort(message);
                        LoadingDialogManager.getInstance().dismissLoading();
                    }
                });
        
    }
    
    private void handleListUpdate(){
        listAdapter.notifyDataSetChanged();
        // The header sits at position 0 and replies at 1 to size, so size+1 counts past the last
        // reply to bring the newest message into view.
        listView.setSelection(replyList.size()+1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * 头部view的初始化
     */
    private void initHeaderView(){
    	// Looks the header content up in the activity's view tree. If it is not found, the header
    	// stays as inflated with no question text.
    	headerView = findViewById(R.id.address_info_layout);
    	if(headerView != null){
    		// question.getType() is the key into complaintsType.
    		String complaintType = complaintsType.get(question.getType());

    		TextView contentText = (TextView) headerView.findViewById(R.id.content_tv);
    		TextView questionTypeTv = (TextView) headerView.findViewById(R.id.question_type_tv);
    		TextView timeText = (TextView) headerView.findViewById(R.id.time_tv);
    		contentText.setText(question.getContent());
    		questionTypeTv.setText("[ " +complaintType + " ]");
    		timeText.setText(question.getCreateTime());
    	}
    }
    
    /**
     * Renders each reply as a chat row. Positions here exclude the header, since ListView wraps
     * this adapter with it. User replies (fromUser 0) go on the right, and any other value goes on
     * the left with the staff account text and a rating bar.
     */
    public class CustomListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return replyList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position boxed rather than the reply; code needing the reply reads
            // replyList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final QuestionReply item = replyList.get(position);

            // Rows are reused but their views are looked up again on every bind. Both branches
            // below set the visibility of both sides, so a recycled row never keeps the other
            // side's layout.
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        getApplicationContext()).inflate(
                        R.layout.mapi_item_question_replay_list, null);
            }
            
            RelativeLayout leftLayout = (RelativeLayout) ViewUtils.findView(convertView, R.id.left_layout);
            TextView leftMsgTv = (TextView) ViewUtils.findView(convertView, R.id.left_msg_tv);
            RelativeLayout rightLayout = (RelativeLayout) ViewUtils.findView(convertView, R.id.right_layout);
            TextView rightMsgTv = (TextView) ViewUtils.findView(convertView, R.id.right_msg_tv);
            TextView leftTimeTv = (TextView) ViewUtils.findView(convertView, R.id.left_time_tv);
            TextView rightTimeTv = (TextView) ViewUtils.findView(convertView, R.id.right_time_tv);

            TextView ratingTxtView = (TextView) ViewUtils.findView(convertView, R.id.left_time_ratingTx);
            RatingBar ratingBar = (RatingBar) ViewUtils.findView(convertView, R.id.left_time_ratingBar);

            // The rating bar height is forced to wrap content on every bind, whatever the item
            // layout declares.
            ViewGroup.LayoutParams layoutParams = ratingBar.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ratingBar.setLayoutParams(layoutParams);

			View ratingLayout = ViewUtils.findView(convertView, R.id.left_rating_layout);

            if(item.getFromUser() == 0){
            	leftLayout.setVisibility(View.GONE);
            	rightLayout.setVisibility(View.VISIBLE);
				rightMsgTv.setText(item.getContent());
				rightTimeTv.setText(item.getCreateTime());
            }else{
            	leftLayout.setVisibility(View.VISIBLE);
            	rightLayout.setVisibility(View.GONE);
				ratingTxtView.setText(getString(R.string.bbg_rating_dialog_star_text, item.getManagerAccount()));
				leftMsgTv.setText(item.getContent());
				leftTimeTv.setText(item.getCreateTime());
            }

            // Stars are drawn on every row. A 0 shows an empty bar, which marks the reply as still
            // ratable.
            ratingBar.setRating(item.getStars());
			ratingLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int replyStars = item.getStars();
					// Only unrated staff replies open the dialog. Once stars are set locally,
					// further clicks do nothing until a failed request resets them to 0.
					if(replyStars == 0 && item.getFromUser()==1){
						showRatingStarDialog(item);
					}
				}
			});

            return convertView;

        }

    }

    /**
     * Used by the network callbacks to show server "desc" or error messages.
     */
    protected void toastShort(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected void toastLong(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

}
