/*
 * Lists payment results stored on the device as pending and lets the user resend each one to the
 * server. onCreateView builds the list once from AccountStore.getPendingPaymentResults, and
 * PendingAdapter both draws the rows and performs the resend. A row's button posts that result's
 * stored fields to the orders base URL plus orderNum plus "/payments". When the server answers
 * code 0 with a non-empty data.orderNum, the result is removed from the store and from the shown
 * list.
 */
package com.draviza.sdk.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.AccountStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PendingOrderFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bbg_fragment_pendingorder,
				container, false);
		ListView listView = (ListView) view
				.findViewById(R.id.fragment_pending_list);
		// Storage is read only here. Later changes to the stored results show only through the
		// removals this adapter makes itself.
		listView.setAdapter(new PendingAdapter(AccountStore.getPendingPaymentResults(getActivity())));
		return view;
	}

	class PendingAdapter extends BaseAdapter {

		/**
		 * The initial empty list is replaced by the constructor argument, and the adapter reads
		 * and removes from that same list object.
		 */
		List<PaymentResult> listDate = new ArrayList<PaymentResult>();

		public PendingAdapter(List<PaymentResult> date) {
			listDate = date;
		}

		@Override
		public int getCount() {
			return listDate.size();
		}

		@Override
		public Object getItem(int position) {
			return listDate.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so row ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are found once per inflated row and kept in its tag, so recycled rows skip the
			// lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.bbg_fragment_pendingorder_list, null);
				holder.payButton = (Button) convertView
						.findViewById(R.id.fragment_pending_btn);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.fragment_pending_title);
				holder.orderText = (TextView) convertView
						.findViewById(R.id.fragment_pending_order);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.fragment_pending_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final PaymentResult paymentResult = listDate.get(position);

			// A null name or price becomes empty text: name "Gems" with a null price gives "Gems
			// " with the two spaces kept.
			String productText = (paymentResult.getProductName() != null ? paymentResult
					.getProductName() : "")
					+ "  "
					+ (paymentResult.getPriceText() != null ? paymentResult
							.getPriceText() : "");
			holder.titleText.setText(getActivity().getString(
					R.string.bbg_text_pending_item, productText));
			holder.orderText.setText(getActivity().getString(
					R.string.bbg_text_pending_order,
					paymentResult.getOrderNum()));
			// A pay time of 0 is shown as an empty value instead of a formatted timestamp.
			holder.timeText.setText(getActivity().getString(
					R.string.bbg_text_pending_time,
					paymentResult.getPayTime() != 0 ? DateUtils
							.formatTimestamp(paymentResult.getPayTime(),
									"yyyy-MM-dd HH:mm:ss") : ""));

			// The listener is set on every bind so a recycled row's button acts on the result now
			// shown in it.
			holder.payButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handlePaymentResult(paymentResult);
				}
			});

			return convertView;
		}

		private void handlePaymentResult(final PaymentResult paymentResult) {

			// The loading dialog is shown before the user check, so both the logged-out branch and
			// every callback path dismiss it.
			LoadingDialogManager.getInstance().showLoading(getActivity());

			MAPIUser user = AccountStore.getCurrentUser(getActivity());
			if (user != null) {

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("orderNum", paymentResult.getOrderNum());
				params.put("payResult", paymentResult.getPayResult());
				params.put("payToken", paymentResult.getPayToken());
				params.put("signature", paymentResult.getSignature());
				params.put("channelOrderNum",
						paymentResult.getChannelOrderNum());

				String url = ApiEndpoints.getInstance().getOrdersBaseUrl()
						+ paymentResult.getOrderNum() + "/payments";

				HttpManager.getInstance().postWithAccessToken(url, params,
						user.getToken(), new JsonCallback() {

							@Override
							public void onError(int responseCode,
									String message) {
								LoadingDialogManager.getInstance()
										.dismissLoading();
								Toast.makeText(getActivity(), message,
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(JSONObject object) {

								int code = object.optInt("code", -1);
								String desc = object.optString("desc");
								LogHelper
										.logWithCaller("handlePaymentResult="
												+ object.toString());
								switch (code) {
								case 0:

									String orderNum = null;

									JSONObject data = object
											.optJSONObject("data");
									if (data != null) {
										orderNum = data.optString("orderNum");
									}
									// No orderNum in the data means the server has not confirmed
									// this payment: the entry stays in storage and in the list,
									// with no message.
									if (orderNum == null || "".equals(orderNum)) {

										break;

									}

									// The entry is removed from persistent storage first, then
									// from the shown list, so a confirmed payment does not return
									// when the screen is rebuilt.
									AccountStore.removePaymentResult(getActivity(),
											paymentResult);
									listDate.remove(paymentResult);
									notifyDataSetChanged();
									break;

								default:
									Toast.makeText(getActivity(), desc,
											Toast.LENGTH_SHORT).show();
									break;
								}
								// Runs after every code branch, so the loading dialog closes
								// whether the entry was removed, kept or refused.
								LoadingDialogManager.getInstance()
										.dismissLoading();
							}
						});

			} else {
				LoadingDialogManager.getInstance().dismissLoading();
				Toast.makeText(getActivity(), getString(R.string.bbg_tips_account_exception),
						Toast.LENGTH_SHORT).show();
			}

		}

		class ViewHolder {
			Button payButton;
			TextView titleText;
			TextView orderText;
			TextView timeText;
		}
	}
}
