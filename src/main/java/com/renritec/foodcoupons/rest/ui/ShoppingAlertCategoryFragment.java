/*
 * Lists shopping-alert categories from the category content provider and returns the one tapped to
 * the calling activity. onActivityCreated sets up the adapter and restarts loader 6, whose
 * CursorLoader queries CategoryTable. onLoadFinished swaps the new cursor into the adapter and
 * onLoaderReset clears it. A click puts the row's name and id in a result Intent with code 24 and
 * finishes the activity.
 */
package com.renritec.foodcoupons.rest.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.data.provider.CategoryTable;
import com.renritec.foodcoupons.rest.util.DeviceUtils;

public class ShoppingAlertCategoryFragment extends SherlockListFragment
implements LoaderManager.LoaderCallbacks {

private AlertCategoryAdapter categoryAdapter;
private ViewGroup rootView;

private final String logTag = "ShoppingAlertCategoryFragment";
private int selectedCategory;

public ShoppingAlertCategoryFragment() {

}

@Override
public void onLoadFinished(Loader loader, Object data) {

Cursor cursor = (Cursor) data;
// Only loader id 6 is handled; results for any other id are ignored.
switch (loader.getId()) {
case 6:
categoryAdapter.swapCursor(cursor);

break;
}
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
Bundle savedInstanceState) {

ViewGroup dealsView = (ViewGroup) inflater.inflate(
R.layout.fragment_list_with_spinner, null);
dealsView.setLayoutParams(new ViewGroup.LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT,
ViewGroup.LayoutParams.MATCH_PARENT));

rootView = dealsView;
return dealsView;

}

@Override
public void onListItemClick(ListView l, View v, int position, long id) {
super.onListItemClick(l, v, position, id);
// The cursor from the adapter is read by column index, column 2 as the name and column 1 as the
// id, so both depend on the table's column order.
Cursor cursor = (Cursor) getListAdapter().getItem(position);
if (cursor != null && cursor.getCount() > 0) {
categoryAdapter.setSelectedPosition(position);
Intent intent = new Intent();
intent.putExtra("alert_category_name", cursor.getString(2));
intent.putExtra("alert_category_id", cursor.getString(1));
// The caller receives result code 24 with the two extras, then this activity closes.
getActivity().setResult(24, intent);
getActivity().finish();
}
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
super.onActivityCreated(savedInstanceState);
getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

categoryAdapter = new AlertCategoryAdapter(ShoppingAlertCategoryFragment.this, getActivity(),selectedCategory);
setListAdapter(categoryAdapter);

if (isAdded()) {
// Destroying before init makes each activity creation run a fresh query instead of reusing an
// existing loader's cursor.
getLoaderManager().destroyLoader(6);
getLoaderManager().initLoader(6, null, ShoppingAlertCategoryFragment.this);
}
}

@Override
public void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

}


@Override
public void onDestroy() {
super.onDestroy();
// Unbind all the drawables
if (rootView != null) {
// Runs only if onCreateView created rootView, and unbinds from the child view with id
// root_view_deals_screen.
DeviceUtils.unbindDrawables(rootView.findViewById(R.id.root_view_deals_screen));
System.gc();
}
}



@Override
public void onPause() {
super.onPause();
}



@Override
public void onResume() {
super.onResume();

}

@Override
public Loader<Cursor> onCreateLoader(int id, Bundle args) {

Loader<Cursor> loader = null;
switch (id) {

case 6:

// Null projection, selection and sort order query every column and row in the provider's default
// order.
loader = new CursorLoader(getActivity(),
CategoryTable.CONTENT_URI, null, null, null,
null);

break;
}

return loader;

}



@Override
public void onLoaderReset(Loader loader) {

// Passing null removes the adapter's reference to the cursor the loader is about to release.
categoryAdapter.swapCursor(null);

}
}
