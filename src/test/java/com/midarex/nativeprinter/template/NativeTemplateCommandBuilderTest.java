/*
 * Checks, under Robolectric, how NativeTemplateCommandBuilder turns a JSON label template plus
 * JSON data into TSPL printer bytes. Most tests wrap element JSON in a fixed 50 × 30 mm page and
 * build at 203 dpi with one copy. They then split the bytes back into command lines, expanding
 * each BITMAP payload into rows of '#' and '.' so dots can be checked and counted. Assertions
 * cover exact command lines and the per-kind counters in BuildResult.
 */
package com.midarex.nativeprinter.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.midarex.nativeprinter.template.NativeTemplateCommandBuilder.BuildResult;

@RunWith(RobolectricTestRunner.class)
public class NativeTemplateCommandBuilderTest {
	/**
	 * Template prefix left open inside the elements array; build appends the element JSON and
	 * closes it with "]}".
	 */
	private static final String PAGE = "{\"unit\":\"mm\",\"width\":50,\"height\":30,\"elements\":[";

	private static BuildResult build(String elements, String data) throws Exception {
		return NativeTemplateCommandBuilder.buildWithStats(PAGE + elements + "]}", data, 203, 1);
	}

	private static List<String> lines(String elements, String data) throws Exception {
		return lines(build(elements, data).bytes);
	}

	/** Splits TSPL into command lines; each BITMAP header is followed by its rows, '#' for a black dot. */
	private static List<String> lines(byte[] bytes) {
		// ISO-8859-1 maps every byte to one char of the same value 0–255, so binary bitmap data
		// survives and charAt returns the raw byte.
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		List<String> lines = new ArrayList<String>();
		int i = 0;
		while (i < text.length()) {
			if (text.startsWith("BITMAP ", i)) {
				int end = i;
				// A BITMAP header has five commas (x, y, width in bytes, height, mode), so after
				// this loop end sits on the first data byte. For "BITMAP 0,18,11,85,0," the fields
				// give 11 bytes per row and 85 rows.
				for (int comma = 0; comma < 5; comma++) end = text.indexOf(',', end) + 1;
				String[] fields = text.substring(i + 7, end).split(",");
				int widthBytes = Integer.parseInt(fields[2]);
				int height = Integer.parseInt(fields[3]);
				lines.add(text.substring(i, end));
				for (int row = 0; row < height; row++) {
					StringBuilder dots = new StringBuilder();
					for (int bit = 0; bit < widthBytes * 8; bit++) {
						// Bits are read most significant first; a 0 bit is shown as '#' (black)
						// and a 1 bit as '.', so 11 bytes give 88 columns per row.
						int b = text.charAt(end + row * widthBytes + bit / 8);
						dots.append(((b >> (7 - bit % 8)) & 1) == 0 ? '#' : '.');
					}
					lines.add(dots.toString());
				}
				// Skips the raw payload, e.g. 11 × 85 = 935 bytes; the payload must be followed
				// directly by CRLF.
				i = end + widthBytes * height;
				assertEquals("\r\n", text.substring(i, i + 2));
				i += 2;
			} else {
				// Every other command must end in CRLF; without one, indexOf returns -1, substring
				// throws and the test fails.
				int end = text.indexOf("\r\n", i);
				lines.add(text.substring(i, end));
				i = end + 2;
			}
		}
		return lines;
	}

	/**
	 * Returns the first BITMAP header, or null when the output has no bitmap.
	 */
	private static String bitmapHeader(List<String> lines) {
		for (String line : lines) if (line.startsWith("BITMAP ")) return line;
		return null;
	}

	private static int blackDots(List<String> lines) {
		int count = 0;
		// Only the expanded bitmap rows consist solely of '#' and '.', since command lines always
		// contain letters; the count is the number of '#'.
		for (String line : lines) if (line.matches("[#.]+")) count += line.replace(".", "").length();
		return count;
	}

	/** A 20×10 PNG whose left quarter is dark gray (64) and the rest white. */
	private static byte[] quarterPng() {
		// Columns 0–4 are gray 64 and columns 5–19 white; the threshold test below shows that gray
		// 64 prints white at threshold 50.
		Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 20; x++) bitmap.setPixel(x, y, x < 5 ? Color.rgb(64, 64, 64) : Color.WHITE);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect and the pixel values stay exact.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String quarterDataUrl() {
		// NO_WRAP keeps the Base64 on one line, so it can sit inside a JSON string literal.
		return "data:image/png;base64," + Base64.encodeToString(quarterPng(), Base64.NO_WRAP);
	}

	private static String image(String source, String extra) {
		// The extra text is spliced inside config after src, so it must be empty or start with a
		// comma.
		return "{\"type\":\"IMAGE\",\"x\":0,\"y\":0,\"width\":40,\"height\":40,\"config\":{\"src\":\"" + source + "\"" + extra + "}}";
	}

	@Test
	public void pageSetupWrapsElementsInHeaderAndPrint() throws Exception {
		// The template has no elements key, so the output is only the page setup, CLS and PRINT;
		// copies 2 becomes "PRINT 1,2".
		byte[] bytes = NativeTemplateCommandBuilder.build("{\"unit\":\"mm\",\"width\":50,\"height\":30}", "{}", 203, 2);
		assertEquals(List.of("SIZE 50.0 mm,30.0 mm", "GAP 0 mm,0 mm", "CODEPAGE 1252", "DENSITY 14", "SPEED 5", "CLS", "PRINT 1,2"), lines(bytes));
	}

	@Test
	public void pageSizeFollowsUnitAndCopiesNeverGoUnderOne() throws Exception {
		assertEquals("SIZE 50.0 mm,30.0 mm", lines(NativeTemplateCommandBuilder.build("{\"unit\":\"cm\",\"width\":5,\"height\":3}", "", 203, 1)).get(0));
		// 192 px gives 50.8 mm, so px is taken at 96 per inch (2 inches), not at the 203 dpi
		// passed in.
		assertEquals("SIZE 50.8 mm,25.4 mm", lines(NativeTemplateCommandBuilder.build("{\"unit\":\"px\",\"width\":192,\"height\":96}", "", 203, 1)).get(0));
		// Copies 0 is raised to 1 and gives "PRINT 1,1".
		List<String> inches = lines(NativeTemplateCommandBuilder.build("{\"unit\":\"inches\",\"width\":2,\"height\":1}", "", 203, 0));
		assertEquals("SIZE 50.8 mm,25.4 mm", inches.get(0));
		assertEquals("PRINT 1,1", inches.get(inches.size() - 1));
	}

	@Test
	public void textElementPrintsItsBoundField() throws Exception {
		// The expected values scale design units by about 203/96 and add 18 dots to y: x 4 gives
		// 8, and y 2 gives 4 + 18 = 22.
		BuildResult result = build("{\"type\":\"TEXT_PRODUCT\",\"x\":4,\"y\":2,\"config\":{\"fontSize\":14}}", "{\"productName\":\"Apple Pie\"}");
		assertTrue(lines(result.bytes).contains("TEXT 8,22,\"TSS24.BF2\",0,1,1,\"Apple Pie\""));
		assertEquals(1, result.nativeTextCount);
	}

	@Test
	public void textResolvesKeysAliasesPlaceholdersAndFallbacks() throws Exception {
		// The second element prints "Pie": productName is null, so the alias key product is used
		// ahead of the config text. Missing and null placeholders become empty, and quotes and
		// backslashes are escaped. TEXT_CATEGORY has no data and no text, so it prints no TEXT
		// line: eight elements yield seven lines.
		String data = "{\"sku\":\"A-1\",\"productName\":null,\"gone\":null,\"product\":\"Pie\",\"size\":\"L\",\"date\":\"2026-12-17\",\"bestBefore\":\"Jan 2\",\"quote\":\"Say \\\"hi\\\" \\\\ bye\"}";
		List<String> lines = lines(
			"{\"type\":\"TEXT_PRODUCT\",\"config\":{\"dataKey\":\"sku\"}},"
				+ "{\"type\":\"TEXT_PRODUCT\",\"config\":{\"text\":\"Default\"}},"
				+ "{\"type\":\"TEXT_PRODUCT\",\"config\":{\"text\":\"Pie {{size}}{{missing}}{{gone}}\"}},"
				+ "{\"type\":\"TEXT_STATIC\",\"config\":{\"text\":\"Best {{date}}\"}},"
				+ "{\"type\":\"TEXT_LABEL_ID\",\"config\":{\"text\":\"Fixed\"}},"
				+ "{\"type\":\"TEXT_BEST_BEFORE\"},"
				+ "{\"type\":\"TEXT_QUOTE\"},"
				+ "{\"type\":\"TEXT_CATEGORY\"}",
			data);
		List<String> texts = new ArrayList<String>();
		// Keeps the quoted payload after the scale fields; this relies on every text here printing
		// at scale 1,1.
		for (String line : lines) if (line.startsWith("TEXT ")) texts.add(line.substring(line.indexOf(",1,1,") + 5));
		assertEquals(List.of("\"A-1\"", "\"Pie\"", "\"Pie L\"", "\"Best 2026-12-17\"", "\"Fixed\"", "\"Jan 2\"", "\"Say \\\"hi\\\" \\\\ bye\""), texts);
	}

	@Test
	public void textAlignRotationFontAndScale() throws Exception {
		// The first six lines are the page setup (SIZE to CLS), so the elements start at index 6.
		// Left alignment is matched case-insensitively and puts text at the scaled x (150 becomes
		// 317). "Vertical" becomes rotation 90, and tscFont is used as the font name.
		List<String> lines = lines(
			"{\"type\":\"TEXT_STATIC\",\"x\":60,\"y\":0,\"width\":60,\"config\":{\"text\":\"ABC\"}},"
				+ "{\"type\":\"TEXT_STATIC\",\"x\":0,\"y\":0,\"width\":100,\"config\":{\"text\":\"ABC\",\"textAlign\":\"right\"}},"
				+ "{\"type\":\"TEXT_STATIC\",\"x\":150,\"y\":0,\"width\":40,\"config\":{\"text\":\"ABC\",\"textAlign\":\"LEFT\"}},"
				+ "{\"type\":\"TEXT_STATIC\",\"x\":4,\"y\":2,\"rotation\":\"Vertical\",\"config\":{\"text\":\"Big\",\"tscFont\":\"3\",\"fontSize\":48}}",
			"{}");
		assertEquals(List.of(
			"TEXT 169,18,\"TSS24.BF2\",0,1,1,\"ABC\"",
			"TEXT 160,18,\"TSS24.BF2\",0,1,1,\"ABC\"",
			"TEXT 317,18,\"TSS24.BF2\",0,1,1,\"ABC\"",
			"TEXT 8,22,\"3\",90,4,4,\"Big\""), lines.subList(6, 10));
	}

	@Test
	public void priceFormatsDataWithPrefixAndDecimals() throws Exception {
		// The data price "3.5" is padded to two decimals and prefixed, giving "$3.50".
		List<String> lines = lines("{\"type\":\"TEXT_PRICE\",\"x\":120,\"y\":2,\"width\":60,\"config\":{\"fontSize\":20,\"prefix\":\"$\",\"decimal\":2}}", "{\"price\":\"3.5\"}");
		assertTrue(lines.contains("TEXT 301,22,\"TSS24.BF2\",0,1,1,\"$3.50\""));
	}

	@Test
	public void priceFallsBackToTextKeepsOneCurrencySignAndStaysNative() throws Exception {
		String price = "{\"type\":\"TEXT_PRICE\",\"config\":{\"textAlign\":\"left\",";
		// The config text is used when no data key matches; "4.2" gains two decimals and the
		// suffix. A value that already holds "$ $" keeps a single sign and is left unpadded. The
		// fullwidth ￥ prefix prints as ¥, and an existing £ is kept. All four remain native text.
		BuildResult result = build(
			price + "\"text\":\"4.2\",\"prefix\":\"$\",\"suffix\":\"/kg\",\"decimal\":2}},"
				+ price + "\"dataKey\":\"tagged\",\"prefix\":\"$\",\"decimal\":2}},"
				+ price + "\"dataKey\":\"yuan\",\"prefix\":\"￥\",\"fontSize\":48}},"
				+ price + "\"dataKey\":\"pound\"}}",
			"{\"tagged\":\"$ $3.5\",\"yuan\":\"8.8\",\"pound\":\"£2\"}");
		assertEquals(List.of(
			"TEXT 0,18,\"TSS24.BF2\",0,1,1,\"$4.20/kg\"",
			"TEXT 0,18,\"TSS24.BF2\",0,1,1,\"$3.5\"",
			"TEXT 0,18,\"TSS24.BF2\",0,3,3,\"¥8.8\"",
			"TEXT 0,18,\"TSS24.BF2\",0,1,1,\"£2\""), lines(result.bytes).subList(6, 10));
		assertEquals(4, result.nativeTextCount);
	}

	@Test
	public void unprintableTextBecomesBitmapPatch() throws Exception {
		// Chinese characters cannot be sent as native text, so they become a bitmap patch. The
		// patch header starts at 0,10, not at the native 8,22.
		BuildResult result = build("{\"type\":\"TEXT_CATEGORY\",\"x\":4,\"y\":2,\"width\":80,\"config\":{\"fontSize\":14}}", "{\"category\":\"中文蛋糕\"}");
		List<String> lines = lines(result.bytes);
		assertTrue(bitmapHeader(lines).startsWith("BITMAP 0,10,"));
		assertTrue(blackDots(lines) > 100);
		assertEquals(1, result.rasterTextCount);
		assertEquals(0, result.nativeTextCount);
	}

	@Test
	public void rasterTextForcedShrunkToPageOrDropped() throws Exception {
		String text = "{\"type\":\"TEXT_STATIC\",\"y\":0,\"config\":{\"textAlign\":\"left\",\"text\":";
		// forceRasterText rasterizes plain ASCII, and "café" is rasterized even without the flag.
		assertTrue(bitmapHeader(lines(text + "\"ABC\",\"forceRasterText\":true},\"x\":0}", "{}")) != null);
		assertTrue(bitmapHeader(lines(text + "\"café\"},\"x\":0}", "{}")) != null);
		// At x 100 (about 211 dots) the 36-character line is shrunk to fit the page. The patch
		// starts at 199 and is 25 bytes (200 dots) wide, ending near the 400-dot page edge.
		List<String> wide = lines(text + "\"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\",\"forceRasterText\":true,\"fontSize\":20},\"x\":100}", "{}");
		assertTrue(bitmapHeader(wide).startsWith("BITMAP 199,6,25,"));
		assertTrue(blackDots(wide) > 100);
		// At x 188 (about 397 dots) there is no room left, so nothing is drawn, yet the element
		// still counts as raster text.
		BuildResult dropped = build(text + "\"ABC\",\"forceRasterText\":true},\"x\":188}", "{}");
		assertEquals(null, bitmapHeader(lines(dropped.bytes)));
		assertEquals(1, dropped.rasterTextCount);
	}

	@Test
	public void qrCodePrintsWithLevelAndCellSize() throws Exception {
		// A 50-unit box yields cell size 3, and error level "q" is upper-cased to Q.
		BuildResult result = build("{\"type\":\"QRCODE\",\"x\":4,\"y\":60,\"width\":50,\"height\":50,\"config\":{\"errorLevel\":\"q\"}}", "{\"qrCode\":\"https://example.com/p/1\"}");
		assertTrue(lines(result.bytes).contains("QRCODE 8,145,Q,3,A,0,\"https://example.com/p/1\""));
		assertEquals(1, result.qrCodeCount);
	}

	@Test
	public void qrCodeValueSourcesLevelsAndImageSources() throws Exception {
		// Without a value, the first QR code takes its data from labelId. The unknown level "x"
		// falls back to M, and the 100-unit box gives cell size 8.
		List<String> lines = lines(
			"{\"type\":\"QRCODE\",\"width\":100,\"height\":100,\"config\":{\"errorLevel\":\"x\"}},"
				+ "{\"type\":\"QRCODE\",\"config\":{\"value\":\"ID-{{labelId}}\",\"errorLevel\":\"h\"}}",
			"{\"labelId\":\"https://example.com/p/1\"}");
		assertEquals(List.of("QRCODE 0,18,M,8,A,0,\"https://example.com/p/1\"", "QRCODE 0,18,H,3,A,0,\"ID-https://example.com/p/1\""), lines.subList(6, 8));
		String png = quarterDataUrl();
		// A src image prints as a picture patch, and the qrCode value that looks like a missing
		// file path prints nothing. Neither element counts as a QR code.
		BuildResult image = build("{\"type\":\"QRCODE\",\"width\":40,\"height\":40,\"config\":{\"src\":\"" + png + "\"}},"
			+ "{\"type\":\"QRCODE\",\"width\":40,\"height\":40}", "{\"qrCode\":\"/picture/missing.png\"}");
		assertTrue(blackDots(lines(image.bytes)) > 0);
		assertEquals(1, image.imagePatchCount);
		assertEquals(0, image.qrCodeCount);
	}

	@Test
	public void barcodePrintsNativeBarcode() throws Exception {
		// A height of 30 units gives 63 dots, and x, y 60 give 127, 145 on the same scale as text.
		BuildResult result = build("{\"type\":\"BARCODE\",\"x\":60,\"y\":60,\"width\":100,\"height\":30,\"config\":{\"barcodeType\":\"EAN13\"}}", "{\"barcode\":\"4006381333931\"}");
		assertTrue(lines(result.bytes).contains("BARCODE 127,145,\"EAN13\",63,1,0,2,3,\"4006381333931\""));
		assertEquals(1, result.barcodeCount);
	}

	@Test
	public void barcodeSymbologyTextBarsAndBitmapPaths() throws Exception {
		// "code39" maps to "39", showText false sets the readable flag to 0, and the 200-unit
		// width widens the bars to 3,5. The unknown type "FOO" falls back to "128" with height 20.
		List<String> lines = lines(
			"{\"type\":\"BARCODE\",\"width\":200,\"height\":30,\"config\":{\"barcodeType\":\"code39\",\"showText\":false}},"
				+ "{\"type\":\"BARCODE\",\"config\":{\"barcodeType\":\"FOO\",\"value\":\"X\"}}",
			"{\"labelId\":\"ABCDEFGHIJKLM\"}");
		assertEquals(List.of("BARCODE 0,18,\"39\",63,0,0,3,5,\"ABCDEFGHIJKLM\"", "BARCODE 0,18,\"128\",20,1,0,2,3,\"X\""), lines.subList(6, 8));

		String box = "\"x\":10,\"y\":10,\"width\":100,\"height\":40";
		// A vertical barcode is drawn as a bitmap, 27 bytes by 85 rows at 21,39. It counts both as
		// a barcode and as an image patch.
		BuildResult vertical = build("{\"type\":\"BARCODE\"," + box + ",\"rotation\":\"vertical\"}", "{\"barcode\":\"12345\"}");
		List<String> verticalLines = lines(vertical.bytes);
		assertTrue(bitmapHeader(verticalLines).startsWith("BITMAP 21,39,27,85,"));
		assertTrue(blackDots(verticalLines) > 0);
		assertEquals(1, vertical.barcodeCount);
		assertEquals(1, vertical.imagePatchCount);

		// CODABAR data "12-34x" yields the same bitmap as a nativeBarcodeBitmap element given
		// "A12-34B". A nativeBarcodeBitmap element given "12-34" without the A/B ends does not
		// match.
		List<String> codabar = lines("{\"type\":\"BARCODE\"," + box + ",\"config\":{\"barcodeType\":\"CODABAR\"}}", "{\"barcode\":\"12-34x\"}");
		List<String> wrapped = lines("{\"type\":\"BARCODE\"," + box + ",\"config\":{\"nativeBarcodeBitmap\":true}}", "{\"barcode\":\"A12-34B\"}");
		List<String> unwrapped = lines("{\"type\":\"BARCODE\"," + box + ",\"config\":{\"nativeBarcodeBitmap\":true}}", "{\"barcode\":\"12-34\"}");
		assertTrue(bitmapHeader(codabar).startsWith("BITMAP 21,39,27,85,"));
		assertEquals(wrapped, codabar);
		assertFalse(unwrapped.equals(codabar));
	}

	@Test
	public void imagePrintsMonochromeBitmapOfThePicture() throws Exception {
		String png = quarterDataUrl();
		// The 40 × 40 box becomes 85 × 85 dots, padded to 11 bytes per row.
		BuildResult result = build(image(png, ",\"scaleMode\":\"fill\""), "{}");
		List<String> lines = lines(result.bytes);
		assertEquals("BITMAP 0,18,11,85,0,", bitmapHeader(lines));
		// Index 7 is the first bitmap row, after six setup lines and the header. With fill, the
		// dark quarter covers about columns 0–20, so column 5 is black and column 40 white.
		String row = lines.get(7);
		assertEquals('#', row.charAt(5));
		assertEquals('.', row.charAt(40));
		assertEquals(1, result.imagePatchCount);
	}

	@Test
	public void imageSourcesFitModesThresholdAndFailures() throws Exception {
		byte[] png = quarterPng();
		File file = File.createTempFile("quarter", ".png");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png);
		}
		String base64 = Base64.encodeToString(png, Base64.NO_WRAP);
		List<String> fill = lines(image("data:image/png;base64," + base64, ",\"scaleMode\":\"fill\""), "{}");
		assertEquals(fill, lines(image(file.getAbsolutePath(), ",\"scaleMode\":\"fill\""), "{}"));
		assertEquals(fill, lines(image("file://" + file.getAbsolutePath(), ",\"scaleMode\":\"fill\""), "{}"));
		assertEquals(fill, lines(image(base64, ",\"scaleMode\":\"fill\""), "{}"));

		// Contain scales the 2:1 image to 85 wide and about 42 tall, centred vertically. Row 0 is
		// blank margin, while row 42 lies inside the picture.
		List<String> contain = lines(image(file.getAbsolutePath(), ""), "{}");
		assertEquals('.', contain.get(7).charAt(5));
		assertEquals('#', contain.get(7 + 42).charAt(5));
		// Cover scales the height to 85, making the width about 170, and crops the centre. The
		// dark left quarter is cut away, so column 10 is white.
		List<String> cover = lines(image(file.getAbsolutePath(), ",\"scaleMode\":\"cover\""), "{}");
		assertEquals('.', cover.get(7 + 42).charAt(10));
		assertEquals(0, blackDots(lines(image(file.getAbsolutePath(), ",\"threshold\":50"), "{}")));

		// Undecodable Base64 and a missing file are both skipped without throwing, leaving no
		// bitmap and no patch count.
		BuildResult broken = build(image("data:image/png;base64,AAAA", "") + "," + image("/no/such/file.png", ""), "{}");
		assertEquals(null, bitmapHeader(lines(broken.bytes)));
		assertEquals(0, broken.imagePatchCount);
	}

	@Test
	public void blankLinePrintsBar() throws Exception {
		// A 180 × 1 line becomes BAR 0,141,381,2: 180 gives 381 dots, 1 gives 2, and y 58 gives
		// 123 + 18.
		BuildResult result = build("{\"type\":\"BLANK\",\"border\":\"line\",\"x\":0,\"y\":58,\"width\":180,\"height\":1}", "{}");
		assertTrue(lines(result.bytes).contains("BAR 0,141,381,2"));
		assertEquals(1, result.lineCount);
	}

	@Test
	public void nutritionPanelPrintsBoxTitleRuleAndRows() throws Exception {
		// Five texts are printed: the title plus the label and value of each of the two rows; the
		// fat value is joined with its unit.
		BuildResult result = build("{\"type\":\"NUTRITION\",\"x\":0,\"y\":0,\"width\":180,\"height\":100,\"config\":{\"calories\":\"250\",\"fat\":\"5\",\"fatUnit\":\"g\"}}", "{}");
		List<String> lines = lines(result.bytes);
		assertTrue(lines.get(6).startsWith("BOX "));
		assertTrue(lines.get(7).endsWith("\"Nutrition Facts\""));
		assertTrue(lines.get(8).startsWith("BAR "));
		assertTrue(lines.get(9).endsWith("\"Calories\"") && lines.get(10).endsWith("\"250\""));
		assertTrue(lines.get(11).endsWith("\"Total Fat\"") && lines.get(12).endsWith("\"5 g\""));
		assertEquals(5, result.nativeTextCount);
	}

	@Test
	public void nutritionRowsFromEverySourceAndNonePastTheBottom() throws Exception {
		// Config sodium "90" overrides the fixed entry's value but takes its unit "mg". Protein
		// has no unit. An unnamed extra row is titled "Other", and an extra row without a value
		// ("Zinc") is omitted.
		String config = "\"servingsPerContainer\":\"4\",\"servingSize\":\"1 slice\",\"sodium\":\"90\","
			+ "\"fixedNutrients\":[{\"key\":\"sodium\",\"value\":\"1\",\"unit\":\"mg\"},{\"key\":\"protein\",\"value\":\"3\"}],"
			+ "\"extraNutrients\":[{\"value\":\"7\",\"unit\":\"mg\"},{\"name\":\"Zinc\"}]";
		List<String> texts = new ArrayList<String>();
		for (String line : lines("{\"type\":\"NUTRITION\",\"width\":180,\"height\":200,\"config\":{" + config + "}}", "{}")) {
			if (line.startsWith("TEXT ")) texts.add(line.substring(line.indexOf(",1,1,") + 5));
		}
		assertEquals(List.of("\"Nutrition Facts\"", "\"Servings Per Container\"", "\"4\"", "\"Serving Size\"", "\"1 slice\"",
			"\"Sodium\"", "\"90 mg\"", "\"Protein\"", "\"3\"", "\"Other\"", "\"7 mg\""), texts);
		// With height 50, rows that would pass the panel's bottom are dropped, leaving five texts.
		BuildResult small = build("{\"type\":\"NUTRITION\",\"width\":180,\"height\":50,\"config\":{" + config + "}}", "{}");
		assertEquals(5, small.nativeTextCount);
	}

	@Test
	public void countsAndEntryPointsAgree() throws Exception {
		// The elements array holds ten entries, including null and 7, and elementCount counts all
		// of them. A BLANK without a border and a TEXT_PRODUCT with no data add to no other
		// counter.
		String template = PAGE
			+ "{\"type\":\"TEXT_STATIC\",\"config\":{\"text\":\"A\"}},{\"type\":\"TEXT_STATIC\",\"config\":{\"text\":\"中\"}},"
			+ "{\"type\":\"QRCODE\",\"config\":{\"value\":\"q\"}},{\"type\":\"BARCODE\",\"config\":{\"value\":\"1\"}},"
			+ image(quarterDataUrl(), "")
			+ ",{\"type\":\"BLANK\",\"border\":\"line\"},{\"type\":\"BLANK\"},{\"type\":\"TEXT_PRODUCT\"},null,7]}";
		BuildResult result = NativeTemplateCommandBuilder.buildWithStats(template, null, 203, 1);
		assertArrayEquals(new int[]{1, 1, 1, 1, 1, 1, 10}, new int[]{result.nativeTextCount, result.rasterTextCount,
			result.qrCodeCount, result.barcodeCount, result.imagePatchCount, result.lineCount, result.elementCount});
		// Null data, blank data and an empty JSONObject must produce identical bytes, and the
		// string and JSONObject overloads must agree.
		assertArrayEquals(result.bytes, NativeTemplateCommandBuilder.build(template, " ", 203, 1));
		assertArrayEquals(result.bytes, NativeTemplateCommandBuilder.build(new JSONObject(template), new JSONObject(), 203, 1));
		assertArrayEquals(result.bytes, NativeTemplateCommandBuilder.buildWithStats(new JSONObject(template), new JSONObject(), 203, 1).bytes);
		// A truncated template must surface as a JSONException, not as partial output.
		try {
			NativeTemplateCommandBuilder.build("{\"unit\":", "{}", 203, 1);
			fail("a malformed template must throw");
		} catch (JSONException expected) {
		}
	}
}
