/*
 * Builds a feedback form where the user picks a question type, types up to 200 characters and
 * attaches up to three photos, then posts it as a complaint with the signed-in user's token.
 * Photos go from the system picker through onActivityResult to a worker thread that compresses
 * them, then back to ScaleImageHandler on the main thread. The handler fetches temporary storage
 * credentials, uploads the file with the OSS client and finally stores a "localPath@remoteUrl"
 * pair in AddPhotoAdapter. The adapter's list is kept ending with an empty string that acts as the
 * add tile until three photos fill it, and submitQuestion turns that list into a semicolon-joined
 * URL string. A storage permission check comes before every opening of the picker.
 */
package com.draviza.sdk.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.DeviceInfo;
import com.draviza.sdk.util.ImageUtils;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.ScreenUtils;
import com.draviza.sdk.util.StringUtils;
import com.draviza.sdk.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户之声反馈界面
 */

public class SubmitQuestionFragment extends BaseFragment implements View.OnClickListener {
    //所选择图片路径
    private String imagePath = "";

    /**
     * Both the compression thread in dealPhoto and the upload callback in asyncPutImage report
     * through this handler, so every view and adapter change happens on the thread that owns it.
     */
    private ScaleImageHandler scaleImageHandler;
    /**
     * These are the Message.what codes read by ScaleImageHandler: -1, 0, 1 and 2 come from the
     * compression thread, and 11 comes from a finished upload.
     */
    private final int SCALE_IMAGE_TOO_LARGE = -1;
    private final int SCALE_IMAGE_SUCCESS = 0;
    private final int SCALE_IMAGE_START = 1;
    private final int SCALE_IMAGE_FAIL = 2;
    private final int UPLOAD_SUCCESS = 11;

    //选择图片方式
    private CharSequence[] selectImageItems = {"相册", "相机"};

    /**
     * This request code is passed to requestPermissions and matched again in
     * onRequestPermissionsResult; openSetting also reuses it when it starts the settings screen.
     */
    private static final int PERMISSIONS_REQUEST_READ_STORAGE = 2001;//读写权限
    public static final int REQUEST_ALBUM = 2001; //打开图库请求码
    /**
     * Holds a value from questionType, which submitQuestion uses as an index into complaintsType.
     * The value 7 marks "not chosen yet" and is one past the last index of complaintsType, so it
     * must be rejected before indexing.
     */
    private int selectedType;
    private TextView questionTypeTextView;
    private View questionTypeSelectView;
    private Button submitBtn;
    private EditText questionContentEditText;
    private RecyclerView recyclerView;
    /**
     * The adapter gets this backing list through init. Each entry is either "" for the add slot or
     * "localPath@remoteUrl" for an uploaded photo.
     */
    private ArrayList<String> photoUrlList;
    private AddPhotoAdapter addPhotoAdapter;
    /**
     * questionTypeArray and questionType are parallel arrays: the label at dialog position i maps
     * to complaintsType index questionType[i]. For example, position 3 gives 4, which is sent as
     * "SUGGEST".
     */
    public String[] questionTypeArray;
    public int[] questionType;
    public String[] complaintsType;
    private String questionContent;
    /**
     * Rebuilt from fresh temporary credentials each time the token endpoint succeeds. uploadImage
     * calls asyncPutImage only after it has built this client, so the client is in place before
     * any upload starts.
     */
    private OSSClient oss;
    /**
     * Created once in initOss and shared by every OSSClient built later, so timeouts and retries
     * stay the same across credential refreshes.
     */
    private ClientConfiguration ossConfig;
    private OSSCredentialProvider credentialProvider;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here on the main thread, so handleMessage runs there even when messages are sent
        // from worker threads.
        scaleImageHandler = new ScaleImageHandler();

        initOss();
    }

    /**
     * Only prepares client settings; no client exists until credentials arrive from the server in
     * uploadImage or loadUploadToken.
     */
    private void initOss() {
        ossConfig = new ClientConfiguration();
        ossConfig.setConnectionTimeout(15 * 1000); // 连接超时
        ossConfig.setSocketTimeout(15 * 1000); // socket超时
        ossConfig.setMaxConcurrentRequest(5); // 最大并发请求数
        ossConfig.setMaxErrorRetry(2); // 失败后最大重试次数
        //Log开启
        OSSLog.enableLog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mRootView;

        // Picks the layout by orientation at inflation time. Both layouts must contain the same
        // view ids, because the lookups below use the results without null checks.
        if (ScreenUtils.isPortrait(getActivity())) {
            mRootView = inflater.inflate(R.layout.bbg_fragment_question_layout, null, false);
        } else {
            mRootView = inflater.inflate(R.layout.bbg_fragment_question_landscape_layout, null, false);
        }

        // 7 表示尚未选择问题类型
        selectedType = 7;
        //初始化问题类型
        questionTypeArray = new String[]{getActivity().getString(R.string.bbg_text_purchases_problem),
                getActivity().getString(R.string.bbg_text_account_problem),
                getActivity().getString(R.string.bbg_text_game_strategy_problem),
                getActivity().getString(R.string.bbg_text_suggestions_feedback),

                getActivity().getString(R.string.bbg_text_other_problem)};
        // Index i here pairs with questionTypeArray[i]. Entries 3 ("QUERY") and 5 ("BUG") of
        // complaintsType can never be picked from the dialog.
        questionType = new int[]{0, 1, 2, 4, 6};

        complaintsType = new String[]{"RECHARGE", "ACCOUNT", "RAIDERS", "QUERY", "SUGGEST", "BUG", "OTHERS"};
        // 客户之声
        questionTypeTextView = (TextView) mRootView.findViewById(R.id.question_type_tv);
        questionTypeSelectView = mRootView.findViewById(R.id.question_type_layout);
        submitBtn = (Button) mRootView.findViewById(R.id.submit_button);
        questionContentEditText = (EditText) mRootView.findViewById(R.id.input_content_et);
        // Caps the feedback text at 200 characters as it is typed, so the trimmed content that
        // gets posted never exceeds that length.
        InputFilter[] filters = {new InputFilter.LengthFilter(200)};
        questionContentEditText.setFilters(filters);
        // The label starts as the "choose a type" prompt, the same text resetView restores.
        questionTypeTextView.setText(getActivity().getString(R.string.mapi_question_choose_question_type));
        recyclerView = (RecyclerView) mRootView.findViewById(R.id.add_photo_list);
        initPhotoRecyclerView();
        return mRootView;
    }

    /**
     * Seeds the list with one empty entry, which the adapter draws as the add-photo tile, in a
     * three-column grid that matches the three-photo limit.
     */
    private void initPhotoRecyclerView() {
        photoUrlList = new ArrayList<>();
        photoUrlList.add("");
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);

        // Tapping an empty tile goes through checkStorage before the picker opens.
        addPhotoAdapter = new AddPhotoAdapter(new AddPhotoListener() {
            @Override
            public void onAddPhotoClick() {
                checkStorage();
            }

            @Override
            public void onPhotoClick(int position) {

            }
        });


        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Allows dragging in every direction because the grid wraps across rows. Only drag
                // flags are returned, so swiping is not enabled.
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
                        | ItemTouchHelper.START | ItemTouchHelper.END;
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                // Keeps the empty add tile pinned at the end: when the last entry is the empty
                // slot, any move from it or onto it is refused. With ["a@x", "b@y", ""], dragging
                // item 0 to position 2 returns false and nothing changes; with three photos and no
                // empty slot, every move is allowed.
                if (fromPosition == addPhotoAdapter.getDataList().size() - 1 || toPosition == addPhotoAdapter.getDataList().size() - 1) {
                    if (StringUtils.isEmpty(addPhotoAdapter.getDataList().get(addPhotoAdapter.getDataList().size() - 1))) {
                        return false;
                    }
                }
                // Removing and then inserting at toPosition moves the entry in the data list to
                // match notifyItemMoved; for neighbouring positions this swaps the two.
                addPhotoAdapter.getDataList().add(toPosition, addPhotoAdapter.getDataList().remove(fromPosition));
                addPhotoAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(addPhotoAdapter);
        addPhotoAdapter.init(photoUrlList);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        questionTypeSelectView.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Only successful results are handled. A picker result carries the chosen image's content
        // Uri in data.getData().
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case REQUEST_ALBUM:
                    if (data != null)
                        dealPhoto(data.getData());
                    break;
            }
        }
    }

    /**
     * Resolves the content Uri to a file path on the calling thread, then compresses on a new
     * thread. The outcome is posted to scaleImageHandler, and only SCALE_IMAGE_SUCCESS goes on to
     * upload.
     */
    private void dealPhoto(final Uri uri) {
        // This field is read by the worker thread. It is assigned before start(), so the thread
        // sees the value.
        imagePath = getPhotoLocalPath(uri);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = SCALE_IMAGE_START;
                scaleImageHandler.sendMessage(message);

                File file = ImageUtils.compressImage(Uri.parse(imagePath), getActivity());
                if (file == null) { // 获取不到图片
                    Message msg = new Message();
                    msg.what = SCALE_IMAGE_FAIL;
                    scaleImageHandler.sendMessage(msg);
                    return;
                }
                // The limit is 2 × 1024 × 1024 = 2,097,152 bytes, measured after compression. A
                // 2,097,153-byte result is rejected with a toast and never uploaded.
                if (file.length() > 1024 * 1024 * 2) { // 压缩后的图片太大
                    Message msg = new Message();
                    msg.what = SCALE_IMAGE_TOO_LARGE;
                    scaleImageHandler.sendMessage(msg);
                    return;
                } else {
                    Message msg = new Message();
                    msg.what = SCALE_IMAGE_SUCCESS;
                    // The compressed file's path, not the original one, is what gets uploaded and
                    // later shown in the grid.
                    msg.obj = file.getPath();
                    scaleImageHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread, so it may touch toasts, dialogs and the adapter. It is the only
     * place the adapter receives a finished upload.
     */
    private class ScaleImageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCALE_IMAGE_START:
                    break;
                case SCALE_IMAGE_FAIL:
                    toastShort(getString(R.string.bbg_tips_unable_obtain_image));
                    break;
                case SCALE_IMAGE_TOO_LARGE:
                    toastShort(getString(R.string.bbg_tips_upload_image_too_large));
                    break;
                case SCALE_IMAGE_SUCCESS:
                    // The loading dialog shown here stays up through the token request and the
                    // upload. Each failure branch in uploadImage and asyncPutImage dismisses it,
                    // and UPLOAD_SUCCESS dismisses it on success.
                    LoadingDialogManager.getInstance().showLoading(getActivity());
                    uploadImage(msg.obj.toString());
                    break;
                case UPLOAD_SUCCESS:
                    LoadingDialogManager.getInstance().dismissLoading();
                    // obj is {localPath, remoteUrl}, built in onUploadSuccess. The pair is written
                    // into the tile the user tapped last.
                    String[] urlArr = (String[]) msg.obj;
                    addPhotoAdapter.setCommentImage(urlArr[0], urlArr[1]);

                    recyclerView.requestFocus();
                    break;
            }
        }
    }

    /**
     * Reads the MediaStore DATA column for the Uri and returns "" if the query or the column
     * lookup fails. loadInBackground is called directly here, so it runs synchronously on the
     * caller's thread.
     */
    private String getPhotoLocalPath(Uri uri) {
        String photoPath = "";
        String[] projection = {MediaStore.MediaColumns.DATA};

        CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, projection, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();

        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            // Only the first row of the cursor is read.
            cursor.moveToFirst();

            photoPath = cursor.getString(column_index);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return photoPath;
    }

    /**
     * Uploads in two steps: first it fetches temporary storage credentials for the signed-in user,
     * then it builds a client and puts the file. A missing user skips the network call entirely.
     */
    private void uploadImage(final String url) {
        MAPIUser user = AccountStore.getCurrentUser(getActivity());
        if (user != null) {
            String getTokenUrl = ApiEndpoints.getInstance().getFilesTokenUrl();
            HttpManager.getInstance().getWithAccessToken(getTokenUrl, null,
                    user.getToken(), new JsonCallback() {
                        @Override
                        public void onError(int httpCode, String err) {
                            toastShort(getString(R.string.bbg_tips_upload_image_fail));
                            LoadingDialogManager.getInstance().dismissLoading();
                        }

                        @Override
                        public void onSuccess(@NonNull JSONObject response) {
                            // code defaults to -1 when it is absent, so such a response falls into
                            // the default branch and shows desc as the toast.
                            int code = response.optInt("code", -1);
                            String message = response.optString("desc");
                            JSONObject dataResponse = null;

                            try {
                                // Credentials sit under data.credentials. If either level is
                                // missing, the caught exception leaves dataResponse null and the
                                // upload stops with a failure toast, even when code is 0.
                                dataResponse = response.getJSONObject("data").getJSONObject("credentials");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (dataResponse == null) {
                                toastShort(getString(R.string.bbg_tips_upload_image_fail));
                                LoadingDialogManager.getInstance().dismissLoading();
                                return;
                            }

                            switch (code) {
                                case 0:
                                    String securityToken = dataResponse.optString("securityToken");
                                    String accessKeySecret = dataResponse.optString("accessKeySecret");
                                    String accessKeyId = dataResponse.optString("accessKeyId");
                                    // A new client is built for each upload from the latest
                                    // credentials and the shared ossConfig.
                                    credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
                                    oss = new OSSClient(getActivity(), DraviZaSdk.defaultSdk().getOssEndpoint("https://image.cdn.example/"), credentialProvider, ossConfig);
                                    final String gameId = DraviZaSdk.defaultSdk().getGameId();
                                    String userId = user.getId();
                                    String time = System.currentTimeMillis() + ".jpg";
                                    // The object key is "sdk/<gameId>/services/" followed by the
                                    // user id, the millisecond time and ".jpg", with no separator
                                    // between id and time. For example, gameId "g1", user "u9" and
                                    // time 1234 give "sdk/g1/services/u91234.jpg".
                                    String uploadPath = String.format("sdk/%s/services/", gameId) + userId + time;
                                    asyncPutImage(uploadPath, url);
                                    break;
                                default:
                                    // A non-zero code shows the server's desc and closes the
                                    // dialog without uploading.
                                    toastShort(message);
                                    LoadingDialogManager.getInstance().dismissLoading();
                            }
                        }
                    });
        } else {
            LoadingDialogManager.getInstance().dismissLoading();
            toastShort(getString(R.string.bbg_tips_account_exception));
        }
    }

    /**
     * Stops before sending if the key is empty or the local file is missing. Otherwise the put
     * runs asynchronously; its callbacks send success to the handler, and on failure they log
     * details and dismiss the loading dialog.
     */
    public void asyncPutImage(String objectKey, String localFile) {
        if (objectKey.equals("")) {
            Log.w("AsyncPutImage", "ObjectNull");
            LoadingDialogManager.getInstance().dismissLoading();
            return;
        }

        File file = new File(localFile);
        if (!file.exists()) {
            Log.w("AsyncPutImage", "FileNotExist");
            Log.w("LocalFile", localFile);
            LoadingDialogManager.getInstance().dismissLoading();
            return;
        }
        // This prefix is joined with the object key to form the remote image URL that is stored in
        // the adapter and later submitted as picUrl.
        final String entireImageUrl = "http://image.cdn.example/";

        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest("your-bucket-name", objectKey, localFile);

        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                int progress = (int) (100 * currentSize / totalSize);
            }
        });
        // Success is routed through scaleImageHandler instead of updating the adapter here, which
        // keeps adapter changes on the handler's thread.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                onUploadSuccess(request, result);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                onUploadError(request, clientException, serviceException);
            }

            public void onUploadSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");
                Log.d("Object", request.getObjectKey());
                String imagePath = entireImageUrl + request.getObjectKey();
                Log.d("ImagePath=", imagePath);
                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                Log.d("UploadFilePath", request.getUploadFilePath());

                Message message = new Message();
                message.what = UPLOAD_SUCCESS;
                // The order matters: index 0 is the local path and index 1 is the remote URL, and
                // handleMessage passes them to setCommentImage in that order.
                String[] strArr = {localFile, imagePath};
                message.obj = strArr;
                scaleImageHandler.sendMessage(message);
            }

            // No toast is shown on failure; the dialog is closed and details go to the log. Either
            // exception may be null.
            public void onUploadError(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                LoadingDialogManager.getInstance().dismissLoading();

                if (clientException != null) {
                    clientException.printStackTrace();
                }

                if (serviceException != null) {
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Both listeners are set in onActivityCreated; clicks on any other id are ignored.
        int id = view.getId();
        if (id == R.id.question_type_layout) {
            selectQuestionType();
        } else if (id == R.id.submit_button) {
            //调用接口提交问题，并返回结果
            submitQuestion();
        }
    }

    /**
     * The chosen index updates both the label and selectedType. Dismissing the dialog without a
     * choice keeps the previous selection.
     */
    private void selectQuestionType() {
        new AlertDialog.Builder(getActivity()).setItems(questionTypeArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                questionTypeTextView.setText(questionTypeArray[which]);
                selectedType = questionType[which];
            }
        }).show();
    }

    /**
     * Makes the same credential request as uploadImage but only rebuilds the client, with no
     * upload and no loading dialog. It also requires a non-empty user id, which uploadImage does
     * not check.
     */
    private void loadUploadToken() {

        MAPIUser user = AccountStore.getCurrentUser(getActivity());
        if (user != null && !TextUtils.isEmpty(user.getId())) {

            String getTokenUrl = ApiEndpoints.getInstance().getFilesTokenUrl();
            HttpManager.getInstance().getWithAccessToken(getTokenUrl, null,
                    user.getToken(), new JsonCallback() {
                        @Override
                        public void onError(int httpCode, String err) {
                            toastShort(getString(R.string.bbg_tips_upload_image_fail));
                        }

                        @Override
                        public void onSuccess(@NonNull JSONObject response) {
                            int code = response.optInt("code", -1);
                            String message = response.optString("desc");
                            JSONObject dataResponse = null;

                            try {
                                dataResponse = response.getJSONObject("data").getJSONObject("credentials");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (dataResponse == null) {
                                toastShort(getString(R.string.bbg_tips_upload_image_fail));
                                return;
                            }

                            switch (code) {
                                case 0:
                                    String securityToken = dataResponse.optString("securityToken");
                                    String accessKeySecret = dataResponse.optString("accessKeySecret");
                                    String accessKeyId = dataResponse.optString("accessKeyId");

                                    credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
                                    oss = new OSSClient(getActivity(), DraviZaSdk.defaultSdk().getOssEndpoint("https://image.cdn.example/"), credentialProvider, ossConfig);
                                    break;
                                default:
                                    toastShort(message);
                            }
                        }
                    });
        } else {
            toastShort(getString(R.string.bbg_tips_account_exception));
        }
    }

    //提交反馈
    private void submitQuestion() {
        // 7 means no type has been chosen (set in onCreateView and resetView), so submission stops
        // with a prompt.
        if (selectedType == 7) {

            toastShort(getActivity().getString(R.string.mapi_question_choose_question_type));
        } else {

            // The content is trimmed, so text made only of spaces counts as empty.
            questionContent = questionContentEditText.getText().toString().trim();
            if ("".equals(questionContent) || questionContent == null) {
                toastShort(getString(R.string.bbg_tips_feedback_content_can_not_empty));
                return;
            }

            MAPIUser user = AccountStore.getCurrentUser(getActivity());
            if (user != null && !TextUtils.isEmpty(user.getId())) {
                LoadingDialogManager.getInstance().showLoading(getActivity());
                String url = ApiEndpoints.getInstance().getComplaintsUrl();
                Map<String, String> params = new HashMap<>();
                // At this point selectedType is one of 0, 1, 2, 4 or 6, each a valid index into
                // complaintsType.
                params.put("type", complaintsType[selectedType]);
                params.put("content", questionContent);
                RoleInfo roleInfo = AccountStore.getCurrentRole(getActivity());
                // Server and role ids are sent only when a current role exists; otherwise both
                // keys are left out of the request.
                if(roleInfo != null){
                    params.put("serverId", roleInfo.getZoneId());
                    params.put("roleId", roleInfo.getRoleId());
                }
                params.put("os", "android");
                params.put("osVersion", DeviceInfo.getSdkVersion());
                params.put("model", DeviceInfo.getModel());
                // Photos are sent as remote URLs only, joined by ";". With no photos this value is
                // "".
                params.put("picUrl", getRemoteUrlList(addPhotoAdapter.getDataList()));


                HttpManager.getInstance().postWithAccessToken(url, params, user.getToken(), new JsonCallback() {
                    @Override
                    public void onError(int httpCode, String err) {
                        LoadingDialogManager.getInstance().dismissLoading();
                        toastShort(err);
                    }

                    @Override
                    public void onSuccess(@NonNull JSONObject response) {
                        LoadingDialogManager.getInstance().dismissLoading();
                        int code = response.optInt("code", -1);
                        String message = response.optString("desc");
                        switch (code) {
                            case 0:
                                // On code 0 the form is cleared and event 101 is published. Any
                                // other code keeps the form as it is and shows desc.
                                resetView();
                                EventPublisher.instance().publish(101);
                                break;
                            default:
                                toastShort(message);
                        }
                    }
                });

            } else {
                toastShort(getString(R.string.bbg_tips_account_exception));
            }
        }
    }

    /**
     * Keeps the part after "@" of each non-empty entry and joins those parts with ";". For
     * ["p@r1", "q@r2", ""] the result is "r1;r2"; the length check skips the trailing empty add
     * slot.
     */
    private String getRemoteUrlList(List<String> photoUrlList) {
        String photo_urls = "";
        if (photoUrlList != null && photoUrlList.size() > 0) {
            List<String> imageUrlsList = new ArrayList<>();
            for (int i = 0; i < photoUrlList.size(); i++) {

                if (photoUrlList.get(i) != null && photoUrlList.get(i).length() > 0 && photoUrlList.get(i).split("@").length > 0) {

                    imageUrlsList.add(photoUrlList.get(i).split("@")[1]);
                }
            }
            photo_urls = StringUtils.join(imageUrlsList, ";");
        }
        return photo_urls;
    }

    /**
     * Returns the form to its starting state: no type chosen, empty text and a single empty add
     * tile, as set up by onCreateView and initPhotoRecyclerView.
     */
    private void resetView() {
        selectedType = 7;
        questionTypeTextView.setText(getActivity().getString(R.string.mapi_question_choose_question_type));
        questionContentEditText.getText().clear();
        addPhotoAdapter.clear();
        // clear leaves the list empty, so the add slot is put back at position 0.
        addPhotoAdapter.addItem(0, "");
        addPhotoAdapter.notifyDataSetChanged();

    }

    /**
     * Hides the keyboard and opens the system image picker. The chosen image comes back to
     * onActivityResult under REQUEST_ALBUM.
     */
    public void selectImage() {
        closeKeyBoard();
        try {
            // If no app handles ACTION_PICK, the exception is caught and a toast is shown.
            Intent intentAlbum = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intentAlbum, REQUEST_ALBUM);
        } catch (Exception e) {
            e.printStackTrace();
            toastLong("Photo App not found");
        }
    }

    /**
     * Uses the decor view's window token so the keyboard closes no matter which field has focus.
     */
    private void closeKeyBoard() {
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * 检查存储权限
     */
    private void checkStorage() {
        // If the permission is already granted, the picker opens at once. Otherwise a rationale
        // dialog is shown first when Android asks for one, and the request result continues in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new android.app.AlertDialog.Builder(getActivity()).setMessage("上传图片需要开启存储空间权限").
                        setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSIONS_REQUEST_READ_STORAGE);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).show();
            } else {

                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_READ_STORAGE);
            }

        } else {

            selectImage();
        }

    }

    private void showToastInfo(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If the request is cancelled, the result arrays are empty.
        if (requestCode == PERMISSIONS_REQUEST_READ_STORAGE && grantResults.length > 0) {
            // A denial without a rationale, which Android reports once further prompts are
            // blocked, leads to the settings dialog. A denial with a rationale loops back through
            // checkStorage to explain and ask again, and a grant opens the picker.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    openSetting(PERMISSIONS_REQUEST_READ_STORAGE);
                } else {
                    checkStorage();
                }
            } else {
                selectImage();
            }
        }
    }

    /**
     * Offers to open this app's details page in system settings so the user can grant storage
     * there; cancelling only shows a toast.
     */
    private void openSetting(final int permissionsCode) {
        new AlertDialog.Builder(getActivity())
                .setMessage("去設置中打開權限")
                .setPositiveButton("設置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package:" Uri with this app's package name targets this app's own
                        // details page.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(intent, permissionsCode);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showToastInfo("拒絕授權，無法上传图片");
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending handler messages so a late compression or upload result does not act on a
        // destroyed view hierarchy. Outstanding requests are also cancelled through HttpManager.
        scaleImageHandler.removeCallbacksAndMessages(null);
        HttpManager.getInstance().cancelAll();
    }

    /**
     * Grid adapter over "localPath@remoteUrl" strings with a trailing "" add slot. clickPosition
     * and clickViewHolder remember the tile tapped last, which setCommentImage fills once the
     * upload finishes.
     */
    class AddPhotoAdapter extends BaseAdapter<String> {

        /**
         * This count includes the add slot, so once three photos are present no add slot remains.
         */
        private final int MAX_IMAGE_COUNT = 3;
        private AddPhotoListener onAddPhotoListener;
        private AddPhotoViewHolder clickViewHolder;
        private int clickPosition = -1;

        public AddPhotoAdapter(AddPhotoListener listener) {
            onAddPhotoListener = listener;
        }

        /**
         * Replaces the tapped entry, then appends a new empty slot while the list has fewer than
         * three entries. From [""], tapping position 0 gives ["p@r", ""]. From ["a@x", "b@y", ""],
         * tapping position 2 gives three photos and no add slot, so only that tile is refreshed.
         */
        public void setCommentImage(String localImageUrl, String url) {
            getDataList().set(clickPosition, localImageUrl + "@" + url);
            // The tag is set here as well as in prepareItem, so the tile counts as filled for the
            // next tap even before it is rebound.
            clickViewHolder.commentImageView.setTag(R.string.local_url, localImageUrl);
            if (getItemCount() < MAX_IMAGE_COUNT) {
                notifyItemInserted(getItemCount());
                dataList.add(getItemCount(), "");
                notifyItemRangeChanged(clickPosition, 2);
            } else {
                notifyItemChanged(clickPosition);
            }
        }

        @Override
        public void prepareItem(RecyclerView.ViewHolder holder, int position) {
            // The tag keyed by R.string.local_url holds the local path or "" and decides what a
            // tap does. For a filled entry, split[0] is the local path.
            if (holder instanceof AddPhotoViewHolder) {
                final AddPhotoViewHolder viewHolder = (AddPhotoViewHolder) holder;
                String url = getItem(position);

                String[] split = url.split("@");

                if (!StringUtils.isEmpty(url)) {
                    viewHolder.commentImageView.setImageURI(Uri.parse("file://" + split[0]));
                    viewHolder.commentImageView.setTag(R.string.local_url, split[0]);
                    viewHolder.deleteCommentBtn.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.commentImageView.setImageURI(null);
                    viewHolder.commentImageView.setTag(R.string.local_url, "");
                    viewHolder.deleteCommentBtn.setVisibility(View.GONE);
                }

                // The position is read from the holder at click time, not from the bound position,
                // so it stays correct after drags and deletions.
                viewHolder.commentImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickPosition = viewHolder.getAdapterPosition();
                        clickViewHolder = viewHolder;
                        if (StringUtils.isEmpty((String) viewHolder.commentImageView.getTag(R.string.local_url))) {
                            onAddPhotoListener.onAddPhotoClick();
                        } else {
                            onAddPhotoListener.onPhotoClick(clickPosition);
                        }
                    }
                });

                // 删除图标
                viewHolder.deleteCommentBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("removePosition:" + position + "---" + viewHolder.getAdapterPosition());
                        int adapterPosition = viewHolder.getAdapterPosition();
                        // There are two cases. If an add slot is still at the end, the entry is
                        // simply removed. If there are three photos and no add slot, the removal
                        // is followed by appending "" so the add tile returns; deleting index 1 of
                        // ["a@x", "b@y", "c@z"] gives ["a@x", "c@z", ""].
                        if (StringUtils.isEmpty(getDataList().get(getDataList().size() - 1))) {

                            notifyItemRemoved(adapterPosition);
                            dataList.remove(adapterPosition);
                            // Redraws the tiles that shifted left after the removal so their
                            // images match their new positions.
                            notifyItemRangeChanged(adapterPosition, getItemCount() - adapterPosition);
                        } else {
                            notifyItemRemoved(adapterPosition);
                            dataList.remove(adapterPosition);
                            notifyItemRangeChanged(adapterPosition, getItemCount() - adapterPosition);

                            notifyItemInserted(getItemCount());
                            dataList.add(getItemCount(), "");
                            notifyItemRangeChanged(getItemCount() - 1, 1);
                        }
                    }
                });

            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) SubmitQuestionFragment.this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.recycler_item_add_photo, parent, false);
            return new AddPhotoViewHolder(view);
        }

        public class AddPhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView commentImageView;
            ImageView deleteCommentBtn;

            public AddPhotoViewHolder(View view) {
                super(view);
                commentImageView = (ImageView) view.findViewById(R.id.comment_image);
                deleteCommentBtn = (ImageView) view.findViewById(R.id.delete_comment_image);
            }
        }

    }

    /**
     * Callbacks from the adapter to the fragment: an empty tile calls onAddPhotoClick, and a
     * filled one calls onPhotoClick with its position.
     */
    interface AddPhotoListener {
        void onAddPhotoClick();

        void onPhotoClick(int clickPosition);
    }
}
