/*
 * Runs the SDK's customer-service screens end to end under Robolectric. Each test logs a guest in
 * through the login screen, opens MAPICustomerServiceActivity from PlatformDraviza.contactUs, then
 * taps tabs, forms, the photo grid, the feedback list and the reply thread. It idles the looper or
 * polls with waitFor until the asynchronous server work shows on screen. What the SDK sent is
 * checked against the `server` records, filtered to this test's guest. The `user` field, set by
 * guestLogin, supplies the token used by post and the id used by the myComplaints and myOssObjects
 * filters, so guestLogin has to run before them. Gallery answers photo picks, and
 * NumericAddressesOnly lets the upload client use a local numeric address.
 */
package com.draviza.sdk.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.util.AccountStore;
import com.game.example.GameTestBase;
import com.game.platform.PlatformDraviza;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Customer service for a guest logged in on the login screen; native graphics decode real photos. */
@Config(shadows = CustomerServiceTest.NumericAddressesOnly.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerServiceTest extends GameTestBase {

    /**
     * Prefix of every expected picUrl entry: each uploaded photo appears as this prefix followed
     * by its object key, and entries are joined by ";" as the photo test checks.
     */
    private static final String CDN = "http://image.cdn.example/";
    /**
     * Action of the activity Android starts for a runtime permission request; answerPermission
     * checks it before answering.
     */
    private static final String ASK_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * Extra holding the requested permission names; they are read from the request and echoed back
     * in the result.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * Extra holding one grant result per name; answerPermission sends a single-element array.
     */
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * Guest signed in by guestLogin; it stays null until then, and post, myComplaints and
     * myOssObjects dereference it.
     */
    private MAPIUser user;

    @Test
    public void screenHasTabsFaqPageAndBackBringsTheFloatWindowBack() throws Exception {
        guestLogin();
        // Hidden before the screen opens, so the VISIBLE check at the end can pass only if closing
        // the customer-service screen shows the window again.
        DraviZaSdk.defaultSdk().hiddenFloatWindow();
        idle(400);
        View floatWindow = floatWindow();
        assertEquals(View.GONE, floatWindow.getVisibility());

        ActivityController<MAPICustomerServiceActivity> controller = openCustomerService();
        MAPICustomerServiceActivity screen = controller.get();
        ViewGroup tabs = tabs(screen);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.view_pager);
        // With no pending payment stored there are three tabs; the pending-orders test shows a
        // fourth tab put in front of them.
        assertEquals(Arrays.asList("FAQ", "Feedback", "My Feedback"), titles(tabs));
        // The pager and the first tab start together on page 0.
        assertTrue(pager.getCurrentItem() == 0 && tabs.getChildAt(0).isSelected());
        WebView faq = (WebView) page(screen, WebFragment.class).getView();
        // The FAQ page is a WebView; the check reads the last URL handed to it from the shadow,
        // not rendered content.
        assertEquals("http://127.0.0.1/faq", shadowOf(faq).getLastLoadedUrl());

        // A drag from 90% to 20% of the pager's width, moving left, turns to the next page; the
        // asserts after it show the tab highlight follows the pager and not only tab taps.
        swipe(pager, 0.9f, 0.2f);
        idle(300);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected() && !tabs.getChildAt(0).isSelected());
        // A tab tap moves the pager straight to that page without a swipe.
        tabs.getChildAt(2).performClick();
        idle(300);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected() && !tabs.getChildAt(1).isSelected());
        // On the My Feedback page, question_tv doubles as the empty-list message.
        final View empty = page(screen, QuestionReplyFragment.class).getView().findViewById(R.id.question_tv);
        // Polled because the list is filled from a server request that answers asynchronously; the
        // message appears once the empty answer arrives.
        waitFor("empty feedback list", new Callable<Boolean>() {
            public Boolean call() { return empty.getVisibility() == View.VISIBLE; }
        });
        assertEquals("No feedback yet", ((TextView) empty).getText().toString());

        // back_layout finishes the activity, but Robolectric runs no further lifecycle on finish,
        // so the controller is driven through destroy before the float window is checked again.
        click(screen.getWindow().getDecorView(), R.id.back_layout);
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        idle(400);
        assertEquals(View.VISIBLE, floatWindow.getVisibility());
    }

    @Test
    public void submitFeedbackChecksTypeAndTextThenSendsItWithRoleAndDevice() throws Exception {
        guestLogin();
        // Role "r-7" and server "s-3" are stored here and must reappear in the submitted
        // complaint.
        PlatformDraviza.submitLoginInfo("loginSuccess", "r-7", "Hero", "s-3", "Server 3", "12", "0");
        MAPICustomerServiceActivity screen = openCustomerService().get();
        // Tab 1 is Feedback while no pending order exists.
        tabs(screen).getChildAt(1).performClick();
        View form = page(screen, SubmitQuestionFragment.class).getView();
        EditText content = (EditText) form.findViewById(R.id.input_content_et);

        // With no type chosen and nothing typed, the type check fires first.
        click(form, R.id.submit_button);
        assertEquals("Choose a question type", ShadowToast.getTextOfLatestToast());
        // Row 3 of the type dialog with only spaces: the content is trimmed before the empty
        // check, and the chosen type stays on the label.
        submit(form, 3, "   ");
        assertEquals("Please enter your feedback", ShadowToast.getTextOfLatestToast());
        assertEquals("Suggestions", text(form, R.id.question_type_tv));
        // 250 characters are typed but the field keeps 200, so the input is capped at that length.
        content.setText(new String(new char[250]).replace('\0', 'a'));
        assertEquals(200, content.getText().length());
        // After the looper runs, none of the rejected tries has reached the server as a complaint
        // from this user.
        idle(200);
        assertTrue(myComplaints().isEmpty());

        // The spaces around the text are trimmed before sending, as the content check below shows.
        submit(form, 3, "  the shop took my gems  ");
        // The new complaint shows up as one row in My Feedback, which also signals that the
        // request finished.
        ListView list = waitRows(listOf(screen), 1);
        JSONObject sent = myComplaints().get(0);
        assertEquals("SUGGEST", sent.getString("type"));
        assertEquals("the shop took my gems", sent.getString("content"));
        // Role and server ids come from the earlier submitLoginInfo call.
        assertEquals("r-7 s-3", sent.getString("roleId") + " " + sent.getString("serverId"));
        // Device fields are the os string "android", the SDK level and the model, all matched
        // against Build.
        assertEquals("android " + Build.VERSION.SDK_INT + " " + Build.MODEL,
                sent.getString("os") + " " + sent.getString("osVersion") + " " + sent.getString("model"));
        // With no photo attached, picUrl is sent as an empty string, not left out.
        assertEquals("", sent.getString("picUrl"));
        // After a success the form resets its type label and text, and the pager moves to My
        // Feedback, page 2.
        assertEquals("Choose a question type", text(form, R.id.question_type_tv));
        assertEquals("", content.getText().toString());
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("the shop took my gems", text(row(list, 0), R.id.content_tv));
    }

    @Test
    public void photosAskForStorageAreScaledUploadedShownAndDeletedAtMostThree() throws Exception {
        guestLogin();
        // Registers Gallery under the MediaStore authority, so the content Uri handed back by
        // answerPick is resolved by it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // One 2400x1600 JPEG on disk; every pick in this test resolves to this file.
        Gallery.path = jpeg(2400, 1600).getPath();
        MAPICustomerServiceActivity screen = openCustomerService().get();
        tabs(screen).getChildAt(1).performClick();
        View form = page(screen, SubmitQuestionFragment.class).getView();
        RecyclerView grid = (RecyclerView) form.findViewById(R.id.add_photo_list);

        // The first tap on the empty add tile asks for storage permission before any gallery is
        // opened.
        click(tile(grid, 0), R.id.comment_image);
        answerPermission(screen, PackageManager.PERMISSION_GRANTED);
        // Once permission is granted the gallery pick follows; photo 1 is uploaded and a second,
        // empty tile appears.
        answerPick(screen, grid, 1);
        // The tile keeps the path of its local copy under the local_url tag; that file is compared
        // with the uploaded bytes below.
        String local = (String) tile(grid, 0).findViewById(R.id.comment_image).getTag(R.string.local_url);
        // The trailing add tile has no delete button.
        assertEquals(View.GONE, tile(grid, 1).findViewById(R.id.delete_comment_image).getVisibility());
        String key = myOssObjects().keySet().iterator().next();
        // The object key is the fixed prefix, the user id, thirteen digits and ".jpg".
        assertTrue(key, key.matches("sdk/1001/services/" + user.getId() + "\\d{13}\\.jpg"));
        // The uploaded bytes match the local file byte for byte, not the picked original.
        assertArrayEquals(Files.readAllBytes(new File(local).toPath()), myOssObjects().get(key));
        Bitmap scaled = BitmapFactory.decodeFile(local);
        // The 2400x1600 picked image ends up as 1200x800 in the local file, half of each side.
        assertEquals("1200x800", scaled.getWidth() + "x" + scaled.getHeight());

        // Permission is already granted, so this tap goes straight to the gallery with no
        // permission request between.
        click(tile(grid, 1), R.id.comment_image);
        answerPick(screen, grid, 2);
        click(tile(grid, 2), R.id.comment_image);
        answerPick(screen, grid, 3);
        // With three photos the grid has three tiles and no add tile, so tapping the third photo
        // starts nothing.
        click(tile(grid, 2), R.id.comment_image);
        nothingStartedForResult(screen);

        // Keys in the order the server's map yields them; entries 0 and 2 are expected to survive
        // deleting photo 2.
        List<String> keys = new ArrayList<>(myOssObjects().keySet());
        // Deleting the middle photo leaves two photos plus an add tile, so the count stays 3 and
        // tile 2 has no delete button.
        click(tile(grid, 1), R.id.delete_comment_image);
        idle(300);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, tile(grid, 2).findViewById(R.id.delete_comment_image).getVisibility());
        // Type row 0 with text; the two remaining uploads go with it.
        submit(form, 0, "see the pictures");
        waitFor("feedback sent", new Callable<Boolean>() {
            public Boolean call() { return myComplaints().size() == 1; }
        });
        // The remaining photos in grid order, each as CDN plus key, joined by ";".
        assertEquals(CDN + keys.get(0) + ";" + CDN + keys.get(2), myComplaints().get(0).getString("picUrl"));
        idle(200);
        // After a successful submit the grid goes back to the single add tile.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, tile(grid, 0).findViewById(R.id.delete_comment_image).getVisibility());
    }

    @Test
    public void deniedStoragePermissionShowsSettingsAndRationaleDialogs() throws Exception {
        guestLogin();
        MAPICustomerServiceActivity screen = openCustomerService().get();
        tabs(screen).getChildAt(1).performClick();
        RecyclerView grid = (RecyclerView) page(screen, SubmitQuestionFragment.class).getView().findViewById(R.id.add_photo_list);
        int denied = PackageManager.PERMISSION_DENIED;

        // The first tap without permission starts the permission request; a denial with no
        // rationale flag set shows the dialog that leads to settings.
        click(tile(grid, 0), R.id.comment_image);
        answerPermission(screen, denied);
        assertEquals("去設置中打開權限", dialogMessage());
        // Negative closes that dialog, and a toast says photos cannot be uploaded.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("拒絕授權，無法上传图片", ShadowToast.getTextOfLatestToast());
        // The same path again, this time accepting: the app-details settings page is started for
        // result.
        click(tile(grid, 0), R.id.comment_image);
        answerPermission(screen, denied);
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.getAction());
        // The data Uri names the app's own package, so the details page opened is this app's.
        assertEquals("package:" + screen.getPackageName(), open.getDataString());

        // The platform now reports that a rationale should be shown, so the next tap opens the
        // rationale dialog first.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(tile(grid, 0), R.id.comment_image);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上传图片需要开启存储空间权限", dialogMessage());
        // Nothing is requested while the rationale dialog is waiting.
        nothingStartedForResult(screen);
        // Accepting the rationale starts the permission request, and it is denied again.
        answer(AlertDialog.BUTTON_POSITIVE);
        answerPermission(screen, denied);
        // A denial while the rationale flag is set opens a fresh rationale dialog rather than the
        // settings one, and still starts nothing.
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != rationale && again.isShowing());
        assertEquals("上传图片需要开启存储空间权限", dialogMessage());
        nothingStartedForResult(screen);
    }

    @Test
    public void feedbackListShowsStatusAndUnreadDeletesWithConfirmAndOpensThread() throws Exception {
        guestLogin();
        // Three complaints are made through the API before the screen opens, oldest first.
        complaint("RECHARGE", "first");
        long second = complaint("ACCOUNT", "second");
        long third = complaint("BUG", "third");
        // A manager reply on the second complaint gives it the Replied status and the unread flag.
        server.postManagerReply(second, "we are on it");
        // A post to the third complaint's detail URL must succeed with code 0; the list then shows
        // the third as Closed.
        assertEquals(0, post(ApiEndpoints.getInstance().getComplaintDetailUrl() + third, null).getInt("code"));
        MAPICustomerServiceActivity screen = openCustomerService().get();
        tabs(screen).getChildAt(2).performClick();
        ListView list = waitRows(listOf(screen), 3);
        // Rows come newest first, and only the row with an unread manager reply shows new_flag_iv.
        String[] contents = {"third", "second", "first"};
        String[] statuses = {"Closed", "Replied", "Waiting for reply"};
        int[] flags = {View.GONE, View.VISIBLE, View.GONE};
        for (int i = 0; i < 3; i++) {
            assertEquals(contents[i], text(row(list, i), R.id.content_tv));
            assertEquals(statuses[i], text(row(list, i), R.id.status_tv));
            assertEquals(flags[i], row(list, i).findViewById(R.id.new_flag_iv).getVisibility());
        }

        // Delete on the last row ("first") asks for confirmation; Negative leaves all three
        // complaints on the server.
        click(row(list, 2), R.id.delete_iv);
        assertEquals("Delete this feedback?", dialogMessage());
        answer(AlertDialog.BUTTON_NEGATIVE);
        idle(200);
        assertEquals(3, myComplaints().size());
        // The server cannot be reached: the feedback stays on the list.
        ApiEndpoints.getInstance().setBaseUrl("http://127.0.0.1:1/v1");
        // With the base URL moved to port 1, the confirmed delete errors. Earlier toasts are
        // cleared so the count below reacts only to that failure.
        ShadowToast.reset();
        click(row(list, 2), R.id.delete_iv);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("delete failed", new Callable<Boolean>() {
            public Boolean call() { return ShadowToast.shownToastCount() > 0; }
        });
        // After the failed delete all three rows remain, and "first" still sits in row 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("first", text(row(list, 2), R.id.content_tv));
        // Restores the server's base URL so the retry goes through.
        ApiEndpoints.getInstance().setBaseUrl(server.getBaseUrl());
        click(row(list, 2), R.id.delete_iv);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("deleted", new Callable<Boolean>() {
            public Boolean call() { return "Feedback deleted".equals(ShadowToast.getTextOfLatestToast()); }
        });
        // The server keeps "second" ahead of "third" in its own order.
        assertEquals(2, myComplaints().size());
        assertEquals(second, myComplaints().get(0).getLong("id"));
        idle(100);
        // Once the looper has run, the list drops to two rows.
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is now "second"; tapping it starts the thread screen, whose header shows that
        // complaint.
        list.performItemClick(row(list, 1), 1, 1);
        MAPIQuestionReplyActivity thread = open(screen, MAPIQuestionReplyActivity.class).get();
        assertEquals("second", text(thread.findViewById(R.id.address_info_layout), R.id.content_tv));
    }

    @Test
    public void threadShowsRepliesSendsClosesAndRatesOnce() throws Exception {
        guestLogin();
        // Final so the Callables below can read it.
        final long id = complaint("RECHARGE", "the shop took my gems");
        // One manager reply, so the thread holds two rows, with row 1 being that reply.
        server.postManagerReply(id, "we are checking");
        MAPICustomerServiceActivity screen = openCustomerService().get();
        tabs(screen).getChildAt(2).performClick();
        final ListView list = waitRows(listOf(screen), 1);
        list.performItemClick(row(list, 0), 0, 0);
        final MAPIQuestionReplyActivity thread = open(screen, MAPIQuestionReplyActivity.class).get();
        View bar = thread.getWindow().getDecorView();
        ListView replies = waitRows((ListView) thread.findViewById(R.id.listview), 2);
        View header = thread.findViewById(R.id.address_info_layout);
        // The RECHARGE type appears in the header as "[ Purchase problem ]".
        assertEquals("[ Purchase problem ]", text(header, R.id.question_type_tv));
        assertEquals("the shop took my gems", text(header, R.id.content_tv));
        // The header time is the server's createdTime string as it was stored.
        assertEquals(myComplaints().get(0).getString("createdTime"), text(header, R.id.time_tv));
        View manager = row(replies, 1);
        // A manager reply uses the left side only; right_layout is hidden.
        assertEquals(View.GONE, manager.findViewById(R.id.right_layout).getVisibility());
        assertEquals("we are checking", text(manager, R.id.left_msg_tv));
        assertEquals("Rate the reply from manager", text(manager, R.id.left_time_ratingTx));

        EditText input = (EditText) thread.findViewById(R.id.input_content_et);
        // Sending an empty input is refused with a toast.
        click(bar, R.id.send_button);
        assertEquals("Please enter your feedback", ShadowToast.getTextOfLatestToast());
        // 600 characters are typed but the field keeps 500.
        input.setText(new String(new char[600]).replace('\0', 'b'));
        assertEquals(500, input.getText().length());
        input.setText("still missing");
        // A real send adds a third row and a second reply for this question on the server, and the
        // input is cleared.
        click(bar, R.id.send_button);
        waitRows(replies, 3);
        assertEquals(2, where(server.getReplies(), "questionId", id).size());
        assertEquals("", input.getText().toString());
        // The player's own message sits on the right side.
        assertEquals(View.GONE, row(replies, 2).findViewById(R.id.left_layout).getVisibility());
        assertEquals("still missing", text(row(replies, 2), R.id.right_msg_tv));

        // Tapping the rating area opens the rating dialog; OK with no stars keeps it open and
        // shows a toast.
        click(row(replies, 1), R.id.left_rating_layout);
        Dialog rating = ShadowDialog.getLatestDialog();
        click(rating.getWindow().getDecorView(), R.id.rating_btn_ok);
        assertEquals("Please choose a star rating", ShadowToast.getTextOfLatestToast());
        assertTrue(rating.isShowing());
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        // With four stars, OK closes the dialog, and the server's first reply for this question
        // later holds star 4.
        click(rating.getWindow().getDecorView(), R.id.rating_btn_ok);
        assertFalse(rating.isShowing());
        waitFor("rated", new Callable<Boolean>() {
            public Boolean call() throws Exception { return where(server.getReplies(), "questionId", id).get(0).getInt("star") == 4; }
        });
        idle(100);
        // The row's rating bar then shows 4.
        assertEquals(4f, ((RatingBar) row(replies, 1).findViewById(R.id.left_time_ratingBar)).getRating(), 0f);
        // Once rated, tapping the area again opens no new dialog: the latest dialog is still the
        // one already used.
        click(row(replies, 1), R.id.left_rating_layout);
        assertSame(rating, ShadowDialog.getLatestDialog());

        // Negative on the close confirmation leaves the thread open with its close button.
        click(bar, R.id.close_button);
        answer(AlertDialog.BUTTON_NEGATIVE);
        idle(200);
        assertEquals(View.VISIBLE, thread.findViewById(R.id.close_button).getVisibility());
        // Positive closes the thread: the input bar and close button are hidden and the server
        // status becomes FINISHED.
        click(bar, R.id.close_button);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("closed", new Callable<Boolean>() {
            public Boolean call() { return thread.findViewById(R.id.bottom_layout).getVisibility() == View.GONE; }
        });
        assertEquals(View.GONE, thread.findViewById(R.id.close_button).getVisibility());
        assertEquals("FINISHED", myComplaints().get(0).getString("status"));
        // The list on the customer-service screen, still alive under the thread, changes to Closed
        // without the test reloading it.
        waitFor("list reloaded by event 110", new Callable<Boolean>() {
            public Boolean call() { return "Closed".equals(text(row(list, 0), R.id.status_tv)); }
        });
        // The closed row shows no unread flag.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.new_flag_iv).getVisibility());
    }

    @Test
    public void pendingOrdersTabComesFirstResubmitsAndFeedbackStillLandsOnTheList() throws Exception {
        guestLogin();
        // An order is created through the API; its orderNum ties the stored payment to the server
        // record.
        String orderNum = post(ApiEndpoints.getInstance().getOrdersUrl(), params("productId", "gems_60", "cpOrderNum", "cp-1"))
                .getJSONObject("data").getString("orderNum");
        // A payment result for that order, saved locally as pending, makes the customer-service
        // screen add the pending-orders tab.
        PaymentResult kept = new PaymentResult();
        kept.setOrderNum(orderNum);
        kept.setPayResult("receipt");
        kept.setPayToken("purchase-token");
        kept.setChannelOrderNum("GPA.1");
        kept.setProductName("60 gems");
        kept.setPriceText("$0.99");
        kept.setPayTime(1700000000000L);
        AccountStore.savePaymentResult(game, kept);

        MAPICustomerServiceActivity screen = openCustomerService().get();
        ViewGroup tabs = tabs(screen);
        // The pending-orders tab comes first, shifting the other three tabs by one.
        assertEquals(Arrays.asList("待处理的订单", "FAQ", "Feedback", "My Feedback"), titles(tabs));
        ListView pending = waitRows((ListView) page(screen, PendingOrderFragment.class).getView().findViewById(R.id.fragment_pending_list), 1);
        View entry = row(pending, 0);
        assertEquals("Item: 60 gems  $0.99", text(entry, R.id.fragment_pending_title));
        assertEquals("Order: " + orderNum, text(entry, R.id.fragment_pending_order));
        // The expected time uses SimpleDateFormat's default zone and locale, so the screen must
        // format 1700000000000 ms the same way.
        assertEquals("Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1700000000000L), text(entry, R.id.fragment_pending_time));
        // With no stored user it says so and leaves no loading dialog up.
        AccountStore.saveCurrentUser(game, null);
        // With no stored user, the resubmit stops at a toast and the loading dialog is not left
        // showing.
        click(entry, R.id.fragment_pending_btn);
        assertEquals(game.getString(R.string.bbg_tips_account_exception), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        AccountStore.saveCurrentUser(game, user);
        // With the user restored, resubmitting empties the pending store and then the list.
        click(entry, R.id.fragment_pending_btn);
        waitFor("order resubmitted", new Callable<Boolean>() {
            public Boolean call() { return AccountStore.getPendingPaymentResults(game).isEmpty(); }
        });
        assertEquals(0, pending.getAdapter().getCount());
        JSONObject paid = where(server.getOrders(), "orderNum", orderNum).get(0);
        // The server order becomes PAID and carries the channel order number from the saved
        // result.
        assertEquals("PAID GPA.1", paid.getString("status") + " " + paid.getString("channelOrderNum"));

        // Feedback is tab 2 here because of the extra tab.
        tabs.getChildAt(2).performClick();
        submit(page(screen, SubmitQuestionFragment.class).getView(), 1, "lost my account");
        waitRows(listOf(screen), 1);
        // Type row 1 maps to ACCOUNT.
        assertEquals("ACCOUNT", myComplaints().get(0).getString("type"));
        // After the submit the pager lands on My Feedback, which is page 3 here.
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.view_pager)).getCurrentItem());
    }

    // ------------------------------------------------------------------ helpers

    /** The example's guest login; the system then destroys the finished login screen. */
    private void guestLogin() throws Exception {
        // Lua's login call with function id 1; it starts the login activity from the game
        // activity.
        PlatformDraviza.login(1);
        idle(100);
        ActivityController<MAPIAccountActivity> login = open(game, MAPIAccountActivity.class);
        // Phone-state permission is granted first, so the guest button goes on to its confirm
        // dialog without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        click(login.get().getWindow().getDecorView(), R.id.guest_login_btn);
        idle(100);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Waits until the game's event log holds an entry beginning "4:", which the guest login
        // adds together with the token.
        waitFor("guest login", new Callable<Boolean>() {
            public Boolean call() { return events.toString().contains("4:"); }
        });
        // Destroyed by hand because Robolectric does not tear down a finished activity itself.
        login.pause().stop().destroy();
        // Read after the login so it carries the id and token that the later helpers use.
        user = AccountStore.getCurrentUser(game);
    }

    private ActivityController<MAPICustomerServiceActivity> openCustomerService() throws Exception {
        // Function id 2; the call starts the customer-service activity from the game.
        PlatformDraviza.contactUs(2);
        idle(50);
        return open(game, MAPICustomerServiceActivity.class);
    }

    private <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) throws Exception {
        // Takes the next intent started from `from`, so each open consumes one in order; the class
        // check fails early if a different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built with the very intent the SDK sent, so its extras reach it; track
        // receives the controller before setup.
        ActivityController<T> controller = track(Robolectric.buildActivity(type, intent)).setup();
        idle(300);
        return controller;
    }

    /** Chooses the type in that row of the type dialog, types the text and taps submit. */
    private static void submit(View form, int typeRow, String content) {
        // Opens the type dialog; in these tests rows 0, 1 and 3 end up as the types checked on the
        // server.
        click(form, R.id.question_type_layout);
        // clickOnItem goes through the list dialog's item listener, just as a tap does.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(typeRow);
        ((EditText) form.findViewById(R.id.input_content_et)).setText(content);
        click(form, R.id.submit_button);
    }

    private static String dialogMessage() {
        // Message of the latest AlertDialog; it fails if that dialog has no message.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps a button of the dialog on top (the click goes through the main looper). */
    private static void answer(int button) throws Exception {
        // Takes whatever AlertDialog was shown last, so each call must directly follow the dialog
        // it answers.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(100);
    }

    /** The system's permission screen: the person answers, the host hands back the result. */
    private static void answerPermission(Activity screen, int result) {
        // Takes the pending started-for-result intent, which must be the permission request with
        // WRITE_EXTERNAL_STORAGE as its first name.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ASK_PERMISSIONS, ask.getAction());
        String[] names = ask.getStringArrayExtra(NAMES);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
        // A grant is also recorded on the application so later permission checks see it; a denial
        // records nothing.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // The result is delivered under the request's own code, as the system returns it.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, new int[]{result}));
    }

    /** The gallery app: the person picks a photo, the host hands back its content Uri. */
    private void answerPick(Activity screen, final RecyclerView grid, final int photos) throws Exception {
        // Must be a pick intent. The returned Uri ends in the photo number, which Gallery ignores.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(photos));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor("photo " + photos, new Callable<Boolean>() {
            public Boolean call() {
                // Done when this user has that many uploads, the grid holds photos+1 tiles up to 3
                // (1 photo gives 2, 3 photos give 3), and the last photo's tile shows its delete
                // button.
                return myOssObjects().size() == photos && grid.getAdapter().getItemCount() == Math.min(photos + 1, 3)
                        && tile(grid, photos - 1) != null
                        && tile(grid, photos - 1).findViewById(R.id.delete_comment_image).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** No permission screen, gallery or settings page was asked for since the last one. */
    private static void nothingStartedForResult(Activity screen) {
        // peek leaves the queue untouched; a plain startActivity is recorded with request code -1,
        // which counts here as nothing.
        ShadowActivity.IntentForResult last = shadowOf(screen).peekNextStartedActivityForResult();
        assertTrue(String.valueOf(last), last == null || last.requestCode == -1);
    }

    private JSONObject post(String url, Map<String, String> params) throws Exception {
        // A one-slot array so the anonymous callback can hand back either the JSON or the error
        // message.
        final Object[] answer = new Object[1];
        HttpManager.getInstance().postWithAccessToken(url, params, user.getToken(), new JsonCallback() {
            public void onSuccess(JSONObject object) { answer[0] = object; }
            public void onError(int code, String message) { answer[0] = message; }
        });
        waitFor(url, new Callable<Boolean>() {
            public Boolean call() { return answer[0] != null; }
        });
        // An error message in place of JSON fails the test with that message.
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof JSONObject);
        return (JSONObject) answer[0];
    }

    private long complaint(String type, String content) throws Exception {
        // Returns the new complaint's id from data.id.
        return post(ApiEndpoints.getInstance().getComplaintsUrl(), params("type", type, "content", content)).getJSONObject("data").getLong("id");
    }

    private static Map<String, String> params(String... namesAndValues) {
        Map<String, String> params = new HashMap<>();
        // Reads names and values in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) params.put(namesAndValues[i], namesAndValues[i + 1]);
        return params;
    }

    /** The SDK's one float window (made over the first game activity of this JVM). */
    private static View floatWindow() throws Exception {
        // The view is held in a private field, so it is read by reflection.
        Field field = DraviZaSdk.class.getDeclaredField("floatWindowView");
        field.setAccessible(true);
        return (View) field.get(DraviZaSdk.defaultSdk());
    }

    // The server stand-in lives for the whole JVM: these keep to this test's user.
    private static List<JSONObject> where(List<JSONObject> all, String key, Object value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : all) {
            // Compares as strings, so a numeric id matches its text form; a missing key yields ""
            // and matches only an empty value.
            if (String.valueOf(value).equals(o.optString(key))) found.add(o);
        }
        return found;
    }

    private List<JSONObject> myComplaints() {
        // Keeps server order, so index 0 is this user's earliest complaint.
        return where(server.getComplaints(), "userId", user.getId());
    }

    private Map<String, byte[]> myOssObjects() {
        // LinkedHashMap keeps the server's iteration order, which the photo test uses to match
        // keys with grid order.
        Map<String, byte[]> mine = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> object : server.getOssObjects().entrySet()) {
            if (object.getKey().startsWith("sdk/1001/services/" + user.getId())) mine.put(object.getKey(), object.getValue());
        }
        return mine;
    }

    private static ViewGroup tabs(Activity screen) {
        // The tab strip is the first child of the sliding tab layout, and its children are the tab
        // title views.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.sliding_tab_layout)).getChildAt(0);
    }

    private static List<String> titles(ViewGroup tabs) {
        List<String> titles = new ArrayList<>();
        // Each tab child is read as a TextView.
        for (int i = 0; i < tabs.getChildCount(); i++) titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        return titles;
    }

    private static <T extends Fragment> T page(FragmentActivity screen, Class<T> type) {
        // Returns the first attached fragment of that class; when there is none it throws an
        // AssertionError naming the class.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static ListView listOf(FragmentActivity screen) {
        return (ListView) page(screen, QuestionReplyFragment.class).getView().findViewById(R.id.question_list_view);
    }

    /** Waits until the list holds that many rows (header rows included) and shows them. */
    private static ListView waitRows(final ListView list, final int rows) throws Exception {
        // Polls the list count, then idles so the rows are laid out, because row() reads child
        // views.
        waitFor(rows + " rows", new Callable<Boolean>() {
            public Boolean call() { return list.getCount() == rows; }
        });
        idle(100);
        return list;
    }

    private static View row(ListView list, int position) {
        // Child views exist only for laid-out rows, so the position is offset by the first visible
        // one; a row off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static View tile(RecyclerView grid, int position) {
        // Null while the grid has not bound that position, which answerPick's wait allows for.
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static void click(View root, int id) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // here.
        assertTrue(root.findViewById(id).performClick());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger drag across the pager, from and to these fractions of its width. */
    private static void swipe(View pager, float from, float to) {
        // Eleven events share one down time and are spaced 20 ms apart: DOWN at step 0, UP at step
        // 10, MOVE in between.
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x moves in a straight line at mid height: with a width of 1000, going from 0.9 to
            // 0.2 gives 900, 830, and so on down to 200.
            MotionEvent event = MotionEvent.obtain(start, start + i * 20, action,
                    pager.getWidth() * (from + (to - from) * i / 10f), pager.getHeight() / 2f, 0);
            pager.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private File jpeg(int width, int height) throws Exception {
        // The temp file is removed when the JVM exits.
        File file = File.createTempFile("picked", ".jpg");
        file.deleteOnExit();
        // An all-black RGB image, since a new BufferedImage is zero-filled.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Robolectric's InetAddressUtils looks host names up, so "localhost" counts as an IP address and
     * the OSS client then sends a null Host header; a device takes only address literals as numeric.
     */
    @Implements(className = "libcore.net.InetAddressUtils", isInAndroidSdk = false)
    public static class NumericAddressesOnly {
        @Implementation
        protected static InetAddress parseNumericAddressNoThrow(String address) {
            try {
                // Accepts address literals only: dotted digits, or hex containing at least one
                // colon for IPv6. "localhost" gives null. getByName on a literal does no lookup,
                // and a malformed literal throws and gives null.
                return address.matches("[0-9.]+|[0-9a-fA-F:.%]*:[0-9a-fA-F:.%]*") ? InetAddress.getByName(address) : null;
            } catch (UnknownHostException e) {
                return null;
            }
        }
    }

    /** Stands in for the device's media store: every picked image Uri resolves to one real file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; it is set before the pick that
         * reads it.
         */
        static String path;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
