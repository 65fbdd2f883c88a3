package com.renritec.foodcoupons.rest.ui.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.CategoryIndexes;
import com.renritec.foodcoupons.rest.data.provider.ShoppingAlertListTable;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestListener;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestManager;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.HandlerUtils;
import com.renritec.foodcoupons.rest.util.NetworkUtils;
import com.renritec.foodcoupons.rest.util.ToastUtils;

/**
 * The user's shopping alerts: fetched from the server (AlertWorker mode 5) into
 * ShoppingAlertListTable and listed from there. A row's switches update the alert (mode 4), its
 * delete button removes it (mode 2); the menu removes all (mode 3).
 */
public class ShoppingAlertListActivity extends SherlockFragmentActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, RequestListener {

	private Handler uiHandler;
	private RequestManager requestManager;
	private int pendingRequestId = -1;
	private CursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_alert_list);
		uiHandler = new Handler();
		requestManager = RequestManager.getInstance(this);

		ListView listView = (ListView) findViewById(R.id.listView_shopping_alerts);
		listView.setEmptyView(findViewById(R.id.textView_shopping_alerts_empty));
		adapter = new CursorAdapter(this, null, 0) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return LayoutInflater.from(context).inflate(R.layout.row_shopping_alert, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				bindAlert(view, cursor);
			}
		};
		listView.setAdapter(adapter);
		getSupportLoaderManager().initLoader(0, null, this);

		Bundle requestParams = new Bundle();
		requestParams.putByte("alertworkermode", (byte) 5);
		sendRequest(requestParams);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		requestManager.removeListener(this);
	}

	private static String value(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndex(column));
	}

	private void bindAlert(View view, Cursor cursor) {
		final int position = cursor.getPosition();
		((TextView) view.findViewById(R.id.textView_alert_keyword)).setText(value(cursor, ShoppingAlertListTable.KEYWORD));
		((TextView) view.findViewById(R.id.textView_alert_category)).setText(
				CategoryIndexes.getCategoryName(this, value(cursor, ShoppingAlertListTable.CATEGORY)));
		((TextView) view.findViewById(R.id.textView_alert_price)).setText(
				getString(R.string.alert_target_price, DeviceUtils.formatPrice(value(cursor, ShoppingAlertListTable.PRICE))));

		final CheckBox emailCheck = (CheckBox) view.findViewById(R.id.checkBox_alert_email);
		final CheckBox pushCheck = (CheckBox) view.findViewById(R.id.checkBox_alert_push);
		emailCheck.setChecked("1".equals(value(cursor, ShoppingAlertListTable.EMAIL_ON_STATUS)));
		pushCheck.setChecked("1".equals(value(cursor, ShoppingAlertListTable.PUSH_ON_STATUS)));
		View.OnClickListener switchListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateAlert((Cursor) adapter.getItem(position), emailCheck.isChecked(), pushCheck.isChecked());
			}
		};
		emailCheck.setOnClickListener(switchListener);
		pushCheck.setOnClickListener(switchListener);

		final String alertId = value(cursor, ShoppingAlertListTable.ALERT_ID);
		view.findViewById(R.id.button_alert_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle requestParams = new Bundle();
				requestParams.putByte("alertworkermode", (byte) 2);
				requestParams.putString("alert_id", alertId);
				sendRequest(requestParams);
			}
		});
	}

	/**
	 * Mode 4 sends every field of the alert, with the new switch values.
	 */
	private void updateAlert(Cursor cursor, boolean emailOn, boolean pushOn) {
		Bundle requestParams = new Bundle();
		requestParams.putByte("alertworkermode", (byte) 4);
		requestParams.putString("alert_id", value(cursor, ShoppingAlertListTable.ALERT_ID));
		requestParams.putString("keyword", value(cursor, ShoppingAlertListTable.KEYWORD));
		requestParams.putString("price", value(cursor, ShoppingAlertListTable.PRICE));
		requestParams.putString("category", value(cursor, ShoppingAlertListTable.CATEGORY));
		requestParams.putString("alertType", value(cursor, ShoppingAlertListTable.ALERT_TYPE));
		requestParams.putString("imageURL", value(cursor, ShoppingAlertListTable.IMAGE_URL));
		requestParams.putString("upc", value(cursor, ShoppingAlertListTable.UPC));
		requestParams.putString("manuPartNumber", value(cursor, ShoppingAlertListTable.MANU_PART_NUMBER));
		requestParams.putString("localDealsOn", value(cursor, ShoppingAlertListTable.LOCALDEALS_ON_STATUS));
		requestParams.putString("emailOn", emailOn ? "1" : "0");
		requestParams.putString("pushOn", pushOn ? "1" : "0");
		sendRequest(requestParams);
	}

	private void sendRequest(Bundle requestParams) {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ToastUtils.showToast(R.string.network_not_available_msg, this, true);
			return;
		}
		HandlerUtils.showProgress(R.string.progress_bar_please_wait, uiHandler, this);
		requestManager.addListener(this);
		pendingRequestId = requestManager.requestAlert(requestParams);
	}

	@Override
	public void onRequestFinished(int requestId, int resultCode, Bundle payload) {
		if (requestId != pendingRequestId) {
			return;
		}
		requestManager.removeListener(this);
		pendingRequestId = -1;
		HandlerUtils.dismissProgress(uiHandler);
		if ((resultCode == -1) || !"Success".equalsIgnoreCase(payload.getString("response_status"))) {
			ToastUtils.showToast(R.string.toast_response_error, this, true);
		}
		// Shows what the table holds now, also after a failed update (the switch goes back).
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.shopping_alert_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_delete_all_alerts) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.dialog_msg_shopping_alert_list_delete_confirmation)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Bundle requestParams = new Bundle();
							requestParams.putByte("alertworkermode", (byte) 3);
							sendRequest(requestParams);
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, ShoppingAlertListTable.CONTENT_URI, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
}
