// Stand-in for the ZBar barcode library (net.sourceforge.zbar, native code): scans an image for barcodes by
// handing on to ZXing (com.google.zxing:core). ZBar scans rows (X_DENSITY) and columns (Y_DENSITY); here the
// rows are the image as given and the columns are the image turned 90 degrees. Types are ZBar's: UPC-A and
// UPC-E are reported only once enabled (else a UPC-A reads as an EAN-13 with a leading 0), as in ZBar.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public final class ImageScanner {

	/** ZXing's formats by ZBar's type codes. */
	private static final Map<BarcodeFormat, Integer> TYPES = new EnumMap<BarcodeFormat, Integer>(BarcodeFormat.class);
	static {
		TYPES.put(BarcodeFormat.EAN_8, Symbol.EAN8);
		TYPES.put(BarcodeFormat.UPC_E, Symbol.UPCE);
		TYPES.put(BarcodeFormat.UPC_A, Symbol.UPCA);
		TYPES.put(BarcodeFormat.EAN_13, Symbol.EAN13);
		TYPES.put(BarcodeFormat.ITF, Symbol.I25);
		TYPES.put(BarcodeFormat.RSS_14, Symbol.DATABAR);
		TYPES.put(BarcodeFormat.RSS_EXPANDED, Symbol.DATABAR_EXP);
		TYPES.put(BarcodeFormat.CODABAR, Symbol.CODABAR);
		TYPES.put(BarcodeFormat.CODE_39, Symbol.CODE39);
		TYPES.put(BarcodeFormat.PDF_417, Symbol.PDF417);
		TYPES.put(BarcodeFormat.QR_CODE, Symbol.QRCODE);
		TYPES.put(BarcodeFormat.CODE_93, Symbol.CODE93);
		TYPES.put(BarcodeFormat.CODE_128, Symbol.CODE128);
	}

	private final MultiFormatReader reader = new MultiFormatReader();
	/** As in ZBar, UPC-A and UPC-E are off until enabled. */
	private final EnumSet<BarcodeFormat> enabled = EnumSet.complementOf(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
	private int xDensity = 1;
	private int yDensity = 1;
	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	public ImageScanner() {
		enabled.retainAll(TYPES.keySet());
		setHints();
	}

	private void setHints() {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(enabled));
		// zbar scans every line of the frame, not only the middle ones.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader.setHints(hints);
	}

	/** Symbology 0 means every type. ENABLE and the scan densities are followed; other keys are ignored. */
	public void setConfig(int symbology, int config, int value) {
		// In ZBar a density of n scans every nth row or column, and 0 skips that direction; here
		// only zero versus positive matters, and any positive value scans the whole image.
		if (config == Config.X_DENSITY) {
			xDensity = value;
		} else if (config == Config.Y_DENSITY) {
			yDensity = value;
		} else if (config == Config.ENABLE) {
			for (Map.Entry<BarcodeFormat, Integer> type : TYPES.entrySet()) {
				if (symbology == 0 || symbology == type.getValue()) {
					if (value != 0) {
						enabled.add(type.getKey());
					} else {
						enabled.remove(type.getKey());
					}
				}
			}
			setHints();
		}
	}

	/** Returns the number of barcodes found (0 or 1), which getResults() then holds. */
	public int scanImage(Image image) {
		List<Symbol> found = new ArrayList<Symbol>();
		Result result = null;
		if (xDensity > 0) {
			result = decode(image.data, image.width, image.height);
		}
		// The column pass runs only when the row pass found nothing, so at most one barcode is
		// reported, whereas ZBar reports every barcode it finds in either direction.
		if (result == null && yDensity > 0) {
			result = decode(rotate(image.data, image.width, image.height), image.height, image.width);
		}
		if (result != null) {
			found.add(new Symbol(TYPES.get(result.getBarcodeFormat()), result.getText()));
		}
		results = new SymbolSet(found);
		return found.size();
	}

	public SymbolSet getResults() {
		return results;
	}

	private Result decode(byte[] luminance, int width, int height) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0,
					width, height, false);
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	/** The width x height gray image turned 90 degrees clockwise (height x width). */
	private static byte[] rotate(byte[] data, int width, int height) {
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rotated[x * height + (height - 1 - y)] = data[y * width + x];
			}
		}
		return rotated;
	}
}
