/*
 * Shows a dialog with no title whose content depends on a mode: either the product description as
 * text or the product image at the enlarge size. newInstance stores the product and mode in static
 * fields that onCreateView reads, so every instance uses the values from the latest newInstance
 * call. Neither value is kept in the fragment's arguments. Cancelling the dialog or tapping the
 * close image dismisses it.
 */
package com.renritec.foodcoupons.rest.ui;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.d.ProductDetail;
import com.renritec.foodcoupons.rest.util.BitmapManager;

/**
 * Dialog that shows either the description of a product or an enlarged
 * view of its image, depending on the mode it was created with.
 */
public final class ZoomImageDialogFragment extends SherlockDialogFragment {
	/**
	 * Static, so it is shared by all instances and overwritten by each newInstance call.
	 */
	private static int mode;
	private static ProductDetail item;
	
	public static ZoomImageDialogFragment newInstance(ProductDetail _item, int _mode) {
		item = _item;
		mode = _mode;
		return new ZoomImageDialogFragment();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A theme of 0 keeps the default theme while removing the title area.
		setStyle(STYLE_NO_TITLE, 0);
	}
	
	@Override
  public final void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		dialog.dismiss();
  }
	
	@Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_zoom_in_dialog, container, false);
		// A mode other than dialogTypeDescription or dialogTypeImage leaves both views as the layout
		// defines them; only the close button gets a handler.
		if (mode == ProductDetailFragment.dialogTypeDescription) {
			TextView descView = (TextView)v.findViewById(R.id.textView_zoom_title);
			descView.setVisibility(View.VISIBLE);
			descView.setText(item.description);
		} else if (mode == ProductDetailFragment.dialogTypeImage) {
			ImageView zoomImageView = (ImageView)v.findViewById(R.id.imageView_zoom_image);
			zoomImageView.setVisibility(View.VISIBLE);
			// An empty or null URL leaves the image view visible but unloaded. Otherwise a new
			// BitmapManager shows the placeholder and loads the image at the enlarge width and
			// height.
			if (!TextUtils.isEmpty(item.imageUrl)) {
				BitmapManager bitmapManager = new BitmapManager(getActivity());
				bitmapManager.setPlaceholder(BitmapFactory.decodeResource(getSherlockActivity().getResources(), R.drawable.tab_background_trans));
				bitmapManager.display(item.imageUrl, zoomImageView,
						getActivity().getResources().getInteger(R.integer.image_width_enlarge_image),
						getActivity().getResources().getInteger(R.integer.image_height_enlarge_image));
			}
		}
		ImageView closeImageView = (ImageView)v.findViewById(R.id.imageView_clsoe_dialog);
		closeImageView.setOnClickListener(new View.OnClickListener() {

      @Override
      public final void onClick(View v) {
      	dismiss();
      }
		});
		return v;
	}
}
