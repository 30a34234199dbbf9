/*
 * Turns text into a Data Matrix symbol drawn on a BitMatrix. encodeWithHints checks its input and
 * reads the optional hints. It then encodes the text into a codeword string with one of two
 * encoders, picks a symbol size for that length, appends error correction and places the codewords
 * into the data area. buildMatrix surrounds each data region with its border patterns on a
 * ByteMatrix, and scaleMatrix enlarges that grid and centers it in the requested size. No state is
 * kept between calls.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.MinimalEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * This object renders a Data Matrix code as a BitMatrix.
 */
public final class DataMatrixWriter implements Writer {

	/**
	 * Scales the module grid up to the requested BitMatrix dimensions.
	 * <p>
	 * The grid is drawn with an integer scale and centered within the requested area.
	 * If the requested area is smaller than the grid, a matrix of the grid's own size is returned.
	 */
	public static BitMatrix scaleMatrix(ByteMatrix grid, int requestedWidth, int requestedHeight) {
		int gridWidth = grid.getWidth();
		int gridHeight = grid.getHeight();
		// Taking the larger of the requested and grid sizes makes each axis scale at least 1.
		// Example: a 10x10 grid requested at 35x25 gives scaleX 3 and scaleY 2, so scale 2 keeps
		// the modules square.
		int outputWidth = Math.max(requestedWidth, gridWidth);
		int outputHeight = Math.max(requestedHeight, gridHeight);

		// Calculate the optimal scaling factor (force integer scaling)
		int scaleX = outputWidth / gridWidth;
		int scaleY = outputHeight / gridHeight;
		int scale = Math.min(scaleX, scaleY);

		// Calculate the starting offset to center the barcode
		int startX = (outputWidth - gridWidth * scale) / 2;
		int startY = (outputHeight - gridHeight * scale) / 2;

		// Handle case where requested dimensions are smaller than grid
		BitMatrix result;
		// If either side is too small, the max above already forced that side's scale to 1, so
		// scale is 1 here. The grid is then drawn one pixel per module at the origin, and the
		// other requested side is ignored.
		if (requestedHeight < gridHeight || requestedWidth < gridWidth) {
			// Allocate only the minimum necessary size
			result = new BitMatrix(gridWidth, gridHeight);
			startX = 0;
			startY = 0;
		} else {
			// Allocate the full requested size
			result = new BitMatrix(requestedWidth, requestedHeight);
		}

		// Ensure the allocated matrix is empty before we draw our barcode
		result.clear();

		// Render the scaled barcode
		for (int y = 0, outputY = startY; y < gridHeight; y++, outputY += scale) {
			for (int x = 0, outputX = startX; x < gridWidth; x++, outputX += scale) {
				// Only modules equal to 1 are drawn, and each becomes a scale-by-scale block of
				// set bits.
				if (grid.get(x, y) == 1) {
					result.setRegion(outputX, outputY, scale, scale);
				}
			}
		}

		return result;
	}

	/**
	 * Builds the physical grid by placing the data bits of placement between border patterns. Each
	 * data region gets a full-width row of alternating modules above its first row, a set module
	 * before each region column, a module after each region column that alternates by row, and a
	 * full-width row of set modules after its last row. A region of w by h data modules therefore
	 * takes w+2 by h+2 grid modules, so a 10x10 region fills a 12x12 block.
	 */
	public static BitMatrix buildMatrix(DefaultPlacement placement, SymbolInfo symbolInfo, int reqContentWidth, int reqContentHeight) {
		int symbolDataWidth = symbolInfo.getSymbolDataWidth();
		int symbolDataHeight = symbolInfo.getSymbolDataHeight();

		ByteMatrix internalMatrix = new ByteMatrix(
				symbolInfo.getSymbolWidth(),
				symbolInfo.getSymbolHeight()
		);

		// matrixY runs two grid rows ahead of y for every finished region, because the border rows
		// are written through the same counter.
		int matrixY = 0;

		for (int y = 0; y < symbolDataHeight; y++) {
			// Alignment pattern
			if (y % symbolInfo.matrixHeight == 0) {
				int matrixX = 0;
				for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
					// Set on even x, so this row starts with a set module.
					internalMatrix.set(matrixX, matrixY, x % 2 == 0);
					matrixX++;
				}
				matrixY++;
			}

			int matrixX = 0;
			for (int x = 0; x < symbolDataWidth; x++) {
				// Alignment pattern
				if (x % symbolInfo.matrixWidth == 0) {
					internalMatrix.set(matrixX, matrixY, true);
					matrixX++;
				}

				internalMatrix.set(matrixX, matrixY, placement.getBit(x, y));
				matrixX++;

				// Alignment pattern
				if (x % symbolInfo.matrixWidth == symbolInfo.matrixWidth - 1) {
					// The right border of each region is set on even data rows and clear on odd
					// ones.
					internalMatrix.set(matrixX, matrixY, y % 2 == 0);
					matrixX++;
				}
			}
			matrixY++;

			// Alignment pattern
			if (y % symbolInfo.matrixHeight == symbolInfo.matrixHeight - 1) {
				int alignX = 0;
				// Although it is named alignY, this counter walks across columns, so the solid row
				// spans the full matrix width.
				for (int alignY = 0; alignY < symbolInfo.getSymbolWidth(); alignY++) {
					internalMatrix.set(alignX, matrixY, true);
					alignX++;
				}
				matrixY++;
			}
		}

		// Now that the internal physical modules are built, scale the matrix up to the final BitMatrix dimensions,
		// adding any necessary padding (the quiet zone).
		return scaleMatrix(internalMatrix, reqContentWidth, reqContentHeight);
	}

	/**
	 * Hints are optional. With null hints the shape is FORCE_NONE, no size limits apply, and the
	 * non-compact encoder runs without C40.
	 */
	@Override
	public BitMatrix encode(String contents,
	                                 BarcodeFormat format,
	                                 int imageWidth,
	                                 int imageHeight,
	                                 Map<EncodeHintType,?> hints) {
		if (contents.isEmpty()) {
			throw new IllegalArgumentException("Found empty contents");
		}

		if (format != BarcodeFormat.DATA_MATRIX) {
			throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
		}

		if (imageWidth < 0 || imageHeight < 0) {
			throw new IllegalArgumentException("Requested dimensions can't be negative: " + imageWidth + 'x' + imageHeight);
		}

		// Extract properties
		var shape = SymbolShapeHint.FORCE_NONE;
		Dimension minSize = null;
		Dimension maxSize = null;
		boolean compact = false;
		boolean c40 = false;
		// Stays -1 unless the compact path finds GS1_FORMAT true; in that case 0x1D is passed to
		// HighLevelEncoder.
		int gs = -1;
		Charset charset = null;

		if (hints != null) {
			// These casts throw ClassCastException if a hint holds a value of another type.
			SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
			if (requestedShape != null) {
				shape = requestedShape;
			}

			minSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
			maxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
			// Boolean hints are read through toString, so both Boolean.TRUE and the string "true"
			// in any letter case count as set.
			compact = hints.containsKey(EncodeHintType.DATA_MATRIX_COMPACT)
					&& Boolean.parseBoolean(hints.get(EncodeHintType.DATA_MATRIX_COMPACT).toString());
		}

		String encoded;

		// compact can only be true when hints is non-null, so the lookups in this branch never
		// touch a null map.
		if (compact) {
			gs = hints.containsKey(EncodeHintType.GS1_FORMAT)
					&& Boolean.parseBoolean(hints.get(EncodeHintType.GS1_FORMAT).toString()) ? 0x1D : -1;
			// Charset.forName throws for an unknown or unsupported charset name.
			charset = hints.containsKey(EncodeHintType.CHARACTER_SET)
					? Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()) : null;
			encoded = MinimalEncoder.encodeHighLevel(contents, charset, gs, shape);
		} else {
			if (hints != null) {
				c40 = hints.containsKey(EncodeHintType.FORCE_C40)
						&& Boolean.parseBoolean(hints.get(EncodeHintType.FORCE_C40).toString());
			}
			// Only this encoder receives the size limits and the C40 flag.
			encoded = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize, c40);
		}

		// The symbol is chosen from the encoded length with the same shape and size limits. In the
		// compact path, minSize and maxSize take effect only here.
		SymbolInfo symbol = SymbolInfo.lookup(encoded.length(), shape, minSize, maxSize, true);
		String codewords = ErrorCorrection.encodeECC200(encoded, symbol);

		DefaultPlacement placement = new DefaultPlacement(
				codewords,
				symbol.getSymbolDataWidth(),
				symbol.getSymbolDataHeight()
		);
		// build must run before buildMatrix reads bits from the placement.
		placement.place();

		return buildMatrix(placement, symbol, imageWidth, imageHeight);
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
		return encode(contents, format, width, height, null);
	}

}
