/*
 * Compiles a label template and its data, both JSON, into one TSPL command stream and counts how
 * each element was emitted. buildWithStats writes a fixed header, then walks the elements array in
 * order and dispatches on the upper-cased type to TEXT, QRCODE, BARCODE, BOX, BAR or BITMAP
 * output, ending with PRINT. Template coordinates are 96-per-inch pixels that pxToDots turns into
 * printer dots, and yDots also adds a fixed top margin. Content that cannot go out natively is
 * drawn on an Android Bitmap, thresholded to a MonochromeImage, fitted to the page width and
 * packed as BITMAP data. Command text is encoded with the printer charset, windows-1252 where
 * available.
 */
package com.midarex.nativeprinter.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 使用 Android 原生能力把标签模板编译为 TSPL / TSC 指令。
 *
 * 文本尽量使用打印机字库的 TEXT 指令输出；打印机编码无法表示或被强制要求时才回落到位图。
 */
public final class NativeTemplateCommandBuilder {
	/**
	 * Editor coordinates and font sizes are read as pixels at this density, and pxToDots
	 * multiplies by dpi / 96, so 96 px is exactly one inch of dots at any printer dpi, e.g. 203
	 * dots at 203 dpi.
	 */
	private static final double DESIGN_DPI = 96.0d;
	/**
	 * yDots adds this in raw dots to every element's y, so it does not scale with dpi and shifts
	 * all content down by the same 18 dots.
	 */
	private static final int LABEL_TOP_MARGIN_DOTS = 18; // 标签离顶部边界留白
	private static final int TEXT_PADDING_DOTS = 6;
	/**
	 * Dots kept free at the right page edge. Single-line text patches are widened by it,
	 * right-aligned native text is placed with it, and constrainPatchToPage uses it to decide how
	 * wide a bitmap may be.
	 */
	private static final int RIGHT_SAFE_MARGIN_DOTS = 8;
	/**
	 * Gap in dots between a nutrition value's estimated right edge and the right edge of its row.
	 */
	private static final int NUTRITION_VALUE_RIGHT_MARGIN_DOTS = 2;
	/**
	 * Fraction of each computed barcode module that is painted black. A module 3.27 dots wide gets
	 * a bar of round(3.27 * 0.72) = 2 dots, which leaves white between adjacent black modules.
	 */
	private static final double BARCODE_MODULE_FILL_RATIO = 0.72d;
	/**
	 * Luma level (0-255) at or below which an opaque pixel becomes a black dot in
	 * bitmapToMonochrome. Callers that pass their own threshold override it.
	 */
	private static final int DEFAULT_THRESHOLD = 180;
	/**
	 * Matches {{ key }} with optional inner spaces. Group 1 is a key made of word characters, dots
	 * and hyphens, so {{ price }} yields price, while {{a b}} does not match and stays literal.
	 */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{\\{\\s*([\\w.-]+)\\s*\\}\\}");
	/**
	 * Data key and printed label for each standard nutrient. Rows are emitted in array order, so
	 * earlier rows win when the panel runs out of height.
	 */
	private static final String[][] NUTRITION_FIXED_ITEMS = new String[][]{
		{"fat", "Total Fat"},
		{"saturatedFat", "Saturated Fat"},
		{"transFat", "Trans Fat"},
		{"cholesterol", "Cholesterol"},
		{"sodium", "Sodium"},
		{"carbs", "Total Carbohydrates"},
		{"dietaryFiber", "Dietary Fiber"},
		{"totalSugar", "Total Sugar"},
		{"protein", "Protein"},
		{"vitaminA", "Vitamin A"},
		{"vitaminC", "Vitamin C"},
		{"calcium", "Calcium"},
		{"iron", "Iron"}
	};

	/**
	 * All members are static, so no instance is ever created.
	 */
	private NativeTemplateCommandBuilder() {
	}

	/**
	 * 直接把模板 JSON 和数据 JSON 编译成 TSPL 二进制。
	 */
	public static byte[] build(String templateJson, String dataJson, int dpi, int copies) throws Exception {
		// A malformed template throws a JSONException to the caller. Only the data string gets a
		// fallback: null or blank becomes an empty object, so bindings find no values.
		JSONObject template = new JSONObject(templateJson);
		JSONObject data = (dataJson == null || dataJson.trim().isEmpty())
			? new JSONObject()
			: new JSONObject(dataJson);
		// The counters are discarded and only the command bytes are returned.
		return buildWithStats(template, data, dpi, copies).bytes;
	}

	/**
	 * 直接基于 JSONObject 编译 TSPL 二进制。
	 */
	public static byte[] build(JSONObject template, JSONObject data, int dpi, int copies) throws Exception {
		return buildWithStats(template, data, dpi, copies).bytes;
	}

	/**
	 * 编译 TSPL 二进制，同时返回“原生矢量文本 / 图像回退”等各类指令的数量。
	 */
	public static BuildResult buildWithStats(String templateJson, String dataJson, int dpi, int copies) throws Exception {
		JSONObject template = new JSONObject(templateJson);
		JSONObject data = (dataJson == null || dataJson.trim().isEmpty())
			? new JSONObject()
			: new JSONObject(dataJson);
		return buildWithStats(template, data, dpi, copies);
	}

	/**
	 * 核心编译逻辑：
	 * - 原生文本元素编译成 TEXT 命令
	 * - 二维码编译成 QRCODE 命令
	 * - 一维码编译成 BARCODE 命令，竖向或指定位图时编译成 BITMAP 补丁
	 * - 图片编译成 BITMAP 补丁，区域线条编译成 BAR 命令
	 * - 复杂文本回退成 BITMAP 补丁
	 */
	public static BuildResult buildWithStats(JSONObject template, JSONObject data, int dpi, int copies) throws Exception {
		// Commands accumulate in memory in the order the elements are listed. Nothing is sent
		// anywhere; the caller takes BuildResult.bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The counters are only reported in BuildResult and never change the output bytes.
		int nativeTextCount = 0;
		int rasterTextCount = 0;
		int qrCodeCount = 0;
		int barcodeCount = 0;
		int imagePatchCount = 0;
		int lineCount = 0;

		// A missing or unknown unit is treated as inches by toMillimeter, so width 2 with no unit
		// becomes 50.8 mm.
		String unit = getString(template, "unit", "inch");
		double widthMm = round1(toMillimeter(getDouble(template, "width", 0), unit));
		double heightMm = round1(toMillimeter(getDouble(template, "height", 0), unit));
		// Page width goes back into 96-per-inch pixels because element coordinates use that space,
		// and resolveElementAlign compares element centres against it. For 50.8 mm this is 192 px,
		// which becomes 406 dots at 203 dpi.
		double widthPx = widthMm / 25.4d * DESIGN_DPI;
		// At least 8 dots, so page clipping still has a positive width when the template gives no
		// width.
		int templateWidthDots = Math.max(8, pxToDots(widthPx, dpi));
		// The label size is written with one decimal, e.g. SIZE 50.8 mm,30.0 mm. formatMm uses
		// Locale.US, so the decimal separator is always a dot.
		addLine(out, "SIZE " + formatMm(widthMm) + " mm," + formatMm(heightMm) + " mm");
		// Density, speed and a zero gap are fixed and not read from the template. CODEPAGE 1252
		// matches the windows-1252 bytes written by addLine, and CLS clears the image buffer
		// before the first drawing command.
		addLine(out, "GAP 0 mm,0 mm");
		addLine(out, "CODEPAGE 1252");
		addLine(out, "DENSITY 14");
		addLine(out, "SPEED 5");
		addLine(out, "CLS");

		// Without an elements array the output is still a valid blank label: the header followed
		// by PRINT.
		JSONArray elements = template.optJSONArray("elements");
		if (elements != null) {
			for (int index = 0; index < elements.length(); index++) {
				JSONObject element = elements.optJSONObject(index);
				// Entries that are not objects are skipped, but elementCount still includes them.
				if (element == null) continue;
				JSONObject config = element.optJSONObject("config");
				if (config == null) config = new JSONObject();
				// Types are matched case-insensitively by upper-casing. A type not handled below,
				// including BLANK without a line border, emits nothing and is not counted.
				String type = getString(element, "type", "").toUpperCase();

				// Every TEXT_* subtype takes this path. Only TEXT_PRICE gets extra formatting and
				// a smaller native scale.
				if (type.startsWith("TEXT_")) {
					String text = resolveElementText(type, config, data);
					// Empty resolved text produces no command and no count.
					if (text.isEmpty()) continue;
					String align = resolveElementAlign(element, config, widthPx);
					// Rasterized text is drawn with Android's sans-serif face and sent as a
					// BITMAP. Otherwise the printer's own font draws it through TEXT.
					if (shouldRasterizeText(text, type, config)) {
						rasterTextCount++;
						out.write(bytesOf(createTextPatch(element, type, config, text, dpi, align), templateWidthDots));
					} else {
						nativeTextCount++;
						// fontSize is in design pixels. resolveTextScale turns it into a 1-7
						// multiplier of the 24-dot printer font, e.g. 14 px gives scale 1 at 203
						// dpi and scale 2 at 300 dpi.
						int fontScale = resolveTextScale(getDouble(config, "fontSize", 14), dpi);
						if ("TEXT_PRICE".equals(type)) {
							// Prices print one scale step smaller, but never below scale 1.
							fontScale = Math.max(1, fontScale - 1);
						}
						// TEXT is given a left x, so centre and right alignment are done here by
						// shifting x by an estimated text width (see estimateTextWidthDots), not a
						// measured one.
						int x = resolveTextX(
							align,
							getDouble(element, "x", 0),
							getDouble(element, "width", 0),
							dpi,
							text,
							fontScale
						);
						int y = yDots(getDouble(element, "y", 0), dpi);
						// Only the element's rotation value vertical turns the text by 90 degrees.
						// Any other value keeps it horizontal, and config.orientation is not
						// consulted here.
						int rotation = "vertical".equalsIgnoreCase(getString(element, "rotation", "horizontal")) ? 90 : 0;
						// Defaults to the TSS24.BF2 printer font unless the config names another
						// one. The font name is escaped like the text, and the same scale is used
						// on both axes.
						String tsplFont = getString(config, "tscFont", "TSS24.BF2");
						addLine(out, "TEXT " + x + "," + y + ",\"" + escapeTscString(tsplFont) + "\"," + rotation + "," + fontScale + "," + fontScale + ",\"" + escapeTscString(text) + "\"");
					}
				} else if ("QRCODE".equals(type)) {
					// The first key present among src, Src, data, Data, url and Url wins, even if
					// its value is empty, because each fallback applies only when the key is
					// absent.
					String directQrSource = getString(config, "src",
						getString(config, "Src",
							getString(config, "data",
								getString(config, "Data",
									getString(config, "url", getString(config, "Url", ""))))));
					// A QR element that points at a picture (data URL, path or image file name)
					// prints that picture instead of encoding a QR code, and is counted as an
					// image patch.
					if (isImageLikeSource(directQrSource)) {
						BitmapPatch patch = createImagePatch(element, config, dpi, directQrSource);
						if (patch != null) {
							imagePatchCount++;
							out.write(bytesOf(patch, templateWidthDots));
						}
						// The QR encoding is skipped whether or not the picture could be decoded,
						// so an undecodable source leaves the area blank.
						continue;
					}
					// Otherwise the value comes from the config, with placeholders filled, or from
					// bound data. That value may itself be a picture reference, which is checked
					// next.
					String qrValue = resolveElementDataValue(type, config, data);
					if (qrValue.isEmpty()) continue;
					if (isImageLikeSource(qrValue)) {
						BitmapPatch patch = createImagePatch(element, config, dpi, qrValue);
						if (patch != null) {
							imagePatchCount++;
							out.write(bytesOf(patch, templateWidthDots));
						}
						continue;
					}
					qrCodeCount++;
					// Error levels other than L, M, Q and H fall back to M.
					String level = normalizeQrLevel(getString(config, "errorLevel", "M"));
					int x = pxToDots(getDouble(element, "x", 0), dpi);
					int y = yDots(getDouble(element, "y", 0), dpi);
					// The module size is chosen so the estimated symbol fits the smaller side of
					// the element box; see resolveQrModuleSize.
					int cellWidth = resolveQrModuleSize(getDouble(element, "width", 0), getDouble(element, "height", 0), dpi, qrValue, level);
					// A 表示自动编码模式，0 表示不旋转，后面是二维码内容。
					addLine(out, "QRCODE " + x + "," + y + "," + level + "," + cellWidth + ",A,0,\"" + escapeTscString(qrValue) + "\"");
				} else if ("NUTRITION".equals(type)) {
					// Nutrition panels go out as native BOX, BAR and TEXT commands. Each TEXT line
					// they write is added to nativeTextCount.
					nativeTextCount += emitNutritionNativeText(out, element, config, dpi);
				} else if ("BARCODE".equals(type)) {
					// The editor name is mapped to a TSPL symbology code, e.g. CODE39 to 39 and
					// CODABAR to CODA. Any unknown name prints as Code 128.
					String barcodeType = normalizeBarcodeType(getString(config, "barcodeType", "CODE128"));
					// Codabar values get start and stop characters here. Other symbologies are
					// only trimmed, and a blank value skips the element.
					String value = formatBarcodeValueForTsc(barcodeType, resolveElementDataValue(type, config, data));
					if (value.isEmpty()) continue;
					// barcodeCount rises for every non-empty value, whichever of the three output
					// forms follows. In the two bitmap forms, imagePatchCount also rises when a
					// patch was built.
					barcodeCount++;
					// config.orientation takes precedence over the element's rotation.
					String orientation = getString(config, "orientation", getString(element, "rotation", "horizontal"));
					// Codabar is always drawn as a bitmap, as are elements that set either
					// spelling of nativeBarcodeBitmap. String values such as true are parsed by
					// getBoolean.
					boolean nativeBitmap = getBoolean(config, "nativeBarcodeBitmap", false)
						|| getBoolean(config, "NativeBarcodeBitmap", false)
						|| "CODA".equals(barcodeType);
					// Vertical barcodes are always rasterized, even when the bitmap flag is off.
					if ("vertical".equalsIgnoreCase(orientation)) {
						BitmapPatch patch = createVerticalBarcodePatch(element, config, dpi, value);
						if (patch != null) {
							imagePatchCount++;
							out.write(bytesOf(patch, templateWidthDots));
						}
					} else if (nativeBitmap) {
						BitmapPatch patch = createHorizontalBarcodePatch(element, config, dpi, value);
						if (patch != null) {
							imagePatchCount++;
							out.write(bytesOf(patch, templateWidthDots));
						}
					} else {
						int x = pxToDots(getDouble(element, "x", 0), dpi);
						int y = yDots(getDouble(element, "y", 0), dpi);
						// Height is at least 20 dots, so a zero-height element still gives a
						// visible symbol.
						int height = Math.max(20, pxToDots(getDouble(element, "height", 0), dpi));
						// showText defaults to true, so the human-readable line prints unless it
						// is disabled.
						int humanReadable = getBoolean(config, "showText", true) ? 1 : 0;
						int rotation = "vertical".equalsIgnoreCase(orientation) ? 90 : 0;
						int width = Math.max(48, pxToDots(getDouble(element, "width", 0), dpi));
						int valueLength = Math.max(1, value.length());
						// Bar widths come from the box width (at least 48 dots) and the value
						// length. Width 300 dots with 12 characters gives narrow round(300 / 132)
						// = 2 and wide round(300 / 78) = 4. Short values divide by the floors 48
						// and 28 instead.
						int narrow = clamp(width / Math.max(48d, valueLength * 11d), 2, 8);
						int wide = clamp(width / Math.max(28d, valueLength * 6.5d), 3, 12);
						// narrow stays within 2-8 and wide within 3-12. When wide rounds to narrow
						// or below, it becomes narrow + 1, capped at 12.
						if (wide <= narrow) wide = Math.min(12, narrow + 1);
						addLine(out, "BARCODE " + x + "," + y + ",\"" + barcodeType + "\"," + height + "," + humanReadable + "," + rotation + "," + narrow + "," + wide + ",\"" + escapeTscString(value) + "\"");
					}
				} else if ("IMAGE".equals(type)) {
					// Image elements read their source only from config src, data or url. A
					// missing or undecodable source yields no patch and no count.
					BitmapPatch patch = createImagePatch(element, config, dpi);
					if (patch != null) {
						imagePatchCount++;
						out.write(bytesOf(patch, templateWidthDots));
					}
				} else if ("BLANK".equals(type) && "line".equalsIgnoreCase(getString(element, "border", ""))) {
					// 区域线框用 BAR 指令输出。
					lineCount++;
					// BAR draws a filled rectangle, so a thin width or height gives a rule. Height
					// defaults to 1 design pixel (2 dots at 203 dpi), and both sides are at least
					// 1 dot.
					int x = pxToDots(getDouble(element, "x", 0), dpi);
					int y = yDots(getDouble(element, "y", 0), dpi);
					int width = Math.max(1, pxToDots(getDouble(element, "width", 0), dpi));
					int height = Math.max(1, pxToDots(getDouble(element, "height", 1), dpi));
					addLine(out, "BAR " + x + "," + y + "," + width + "," + height);
				}
			}
		}

		// PRINT 1,n prints one set with n copies, and copies below 1 become 1. It is written last
		// so every element is already in the buffer.
		addLine(out, "PRINT 1," + Math.max(1, copies));
		// elementCount is the raw array length, including entries that were skipped or produced
		// nothing.
		return new BuildResult(
			out.toByteArray(),
			nativeTextCount,
			rasterTextCount,
			qrCodeCount,
			barcodeCount,
			imagePatchCount,
			lineCount,
			elements == null ? 0 : elements.length()
		);
	}

	/**
	 * 解析文本元素的最终输出内容；价格文本支持 prefix / suffix / decimal 等格式化配置。
	 */
	private static String resolveElementText(String type, JSONObject config, JSONObject data) {
		// Resolution order depends on type. Prices prefer bound data over configured text; static
		// text and text with placeholders use the configured text; other types prefer bound data
		// and fall back to configured text.
		String configuredText = getString(config, "text", "");
		boolean hasConfiguredText = !configuredText.isEmpty();
		if ("TEXT_PRICE".equals(type)) {
			// The binding key is an explicit config key or, by default, price.
			String rawValue = resolveTemplateValue(data, resolveBindingKey(type, config));
			if (rawValue.isEmpty()) {
				// Configured price text is used only when the data has no value, and its
				// placeholders are filled first.
				rawValue = hasConfiguredText ? applyTemplateData(configuredText, data) : "";
			}
			if (rawValue.isEmpty()) {
				return "";
			}
			String prefix = getString(config, "prefix", "");
			String suffix = getString(config, "suffix", "");
			// decimal defaults to -1, which means no reformatting. The cast truncates a fractional
			// setting, so 2.7 acts as 2.
			int decimal = (int) getDouble(config, "decimal", -1);
			if (decimal >= 0) {
				// Only values that parse as a number are reformatted: 12.5 with decimal 2 becomes
				// 12.50. A value such as $12.5 fails to parse and keeps its digits unchanged.
				try {
					double num = Double.parseDouble(rawValue);
					rawValue = String.format(Locale.US, "%1$." + decimal + "f", num);
				} catch (Exception ignored) {}
			}
			// Leading currency signs in the value are removed when the prefix starts with one, so
			// a value of ¥12 with prefix ¥ prints ¥12 rather than ¥¥12.
			rawValue = trimLeadingCurrencyIfPrefixed(rawValue, prefix);
			// The full-width yen sign is turned into ¥, which windows-1252 can encode, so simple
			// prices can stay native text.
			return normalizePriceCurrencySymbol(prefix + rawValue + suffix);
		}

		// TEXT_STATIC ignores bound data whenever it has its own text.
		if (hasConfiguredText && "TEXT_STATIC".equals(type)) {
			return applyTemplateData(configuredText, data);
		}
		// For any type, text that contains a placeholder is treated as a template and takes
		// priority over the default binding.
		if (hasConfiguredText && configuredText.contains("{{")) {
			return applyTemplateData(configuredText, data);
		}

		// Other types read their bound field first, e.g. TEXT_PRODUCT reads productName or
		// product. Plain configured text is used only as a fallback.
		String bindingKey = resolveBindingKey(type, config);
		String raw = resolveTemplateValue(data, bindingKey);
		if (!raw.isEmpty()) {
			return raw;
		}
		if (hasConfiguredText) {
			return applyTemplateData(configuredText, data);
		}
		return "";
	}

	/**
	 * Explicit value keys are tried in the order data, Data, value, Value, src, Src, url, Url. The
	 * first key present wins even if it is empty, in which case the bound data field is used
	 * instead. Explicit values may contain {{key}} placeholders.
	 */
	private static String resolveElementDataValue(String type, JSONObject config, JSONObject data) {
		String explicit = getString(config, "data", getString(config, "Data",
			getString(config, "value", getString(config, "Value",
				getString(config, "src", getString(config, "Src",
					getString(config, "url", getString(config, "Url", ""))))))));
		if (!explicit.isEmpty()) {
			return applyTemplateData(explicit, data);
		}
		return resolveTemplateValue(data, resolveBindingKey(type, config));
	}

	/**
	 * 根据元素类型和配置中的绑定字段，推断这里应该从标签数据里取哪个字段。
	 */
	private static String resolveBindingKey(String type, JSONObject config) {
		// An explicit binding in the config wins. The first non-empty value among these keys is
		// used, in this order.
		String[] keyFields = {"dataKey", "field", "bindField", "key", "valueKey"};
		for (String keyField : keyFields) {
			String explicit = getString(config, keyField, "");
			if (!explicit.isEmpty()) return explicit;
		}

		// Without an explicit binding, well-known types map to fixed data keys.
		switch (type) {
			case "TEXT_PRODUCT":
				return "productName";
			case "TEXT_LABEL_ID":
				return "labelId";
			case "TEXT_CATEGORY":
				return "category";
			case "TEXT_PRICE":
				return "price";
			case "TEXT_DATE":
				return "date";
			case "TEXT_TIME":
				return "time";
			case "QRCODE":
				return "qrCode";
			case "BARCODE":
				return "barcode";
			default:
				// Any other type becomes a key by removing the TEXT_, FIELD_ and VALUE_ markers,
				// wherever they occur, and camel-casing the rest: TEXT_UNIT_PRICE becomes
				// unitPrice. A bare TEXT_ yields no key and so no data.
				String suffix = type.replace("TEXT_", "").replace("FIELD_", "").replace("VALUE_", "");
				return suffix.isEmpty() ? "" : toCamelCase(suffix);
		}
	}

	/**
	 * 按别名顺序从 data 中取值，兼容 productName/product、qrCode/barcode/labelId 等不同命名。
	 */
	private static String resolveTemplateValue(JSONObject data, String key) {
		// With no key there is no lookup, and the caller falls back to configured text.
		if (key == null || key.isEmpty()) return "";
		String[] aliases;
		// Aliases are tried in order, and the first key present wins even if its value is an empty
		// string; a JSON null counts as absent.
		switch (key) {
			case "productName":
				aliases = new String[]{"productName", "product"};
				break;
			case "product":
				aliases = new String[]{"product", "productName"};
				break;
			case "qrCode":
				// A QR code with no qrCode field encodes labelId, then the barcode value, so one
				// data field can feed several symbols.
				aliases = new String[]{"qrCode", "labelId", "barcode"};
				break;
			case "barcode":
				aliases = new String[]{"barcode", "labelId", "qrCode"};
				break;
			default:
				aliases = new String[]{key};
				break;
		}
		for (String alias : aliases) {
			Object value = data.opt(alias);
			if (value != null && value != JSONObject.NULL) {
				// Non-string values such as numbers and booleans are converted with
				// String.valueOf.
				return String.valueOf(value);
			}
		}
		return "";
	}

	/**
	 * 简单模板替换：把 {{field}} 替换成数据中的对应值，缺失时替换为空串。
	 */
	private static String applyTemplateData(String text, JSONObject data) {
		// A null template text is treated as empty and returns empty.
		Matcher matcher = PLACEHOLDER_PATTERN.matcher(text == null ? "" : text);
		// appendReplacement and appendTail build the result in this buffer, copying the text
		// between matches unchanged.
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String key = matcher.group(1);
			Object value = data.opt(key);
			// quoteReplacement keeps $ and \ in data values literal instead of reading them as
			// group references. Missing keys and JSON nulls become empty text. A key like "a.b" is
			// looked up as one literal name, not a nested path.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null || value == JSONObject.NULL ? "" : String.valueOf(value)));
		}
		// Text after the last placeholder is copied unchanged.
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * 把 snake_case / kebab-case 转成 camelCase。
	 */
	private static String toCamelCase(String raw) {
		// Parts are split on underscores, hyphens and whitespace after lower-casing, so UNIT_PRICE
		// gives unitPrice and a run of separators counts as one.
		String[] parts = raw.toLowerCase().split("[_\\s-]+");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			// A leading separator yields an empty first part. Skipping it keeps the first real
			// word in lower case.
			if (parts[i].isEmpty()) continue;
			if (sb.length() == 0) sb.append(parts[i]);
			else sb.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
		}
		return sb.toString();
	}

	/**
	 * 优先采用编辑器配置的对齐方式；没有显式配置时再根据文本块位于页面左中右的位置推断对齐。
	 */
	private static String resolveElementAlign(JSONObject element, JSONObject config, double pageWidthPx) {
		// Only left, center and right are accepted, in any case. Anything else falls back to
		// inferring alignment from position.
		String configuredAlign = getString(config, "textAlign", "").toLowerCase();
		if ("left".equals(configuredAlign) || "center".equals(configuredAlign) || "right".equals(configuredAlign)) {
			return configuredAlign;
		}
		double x = getDouble(element, "x", 0);
		double width = getDouble(element, "width", 0);
		// The block's centre is compared with thirds of the page width. On a 192 px page, x 100
		// with width 80 gives centre 140, which is beyond 128.64, so the text is right-aligned.
		double center = x + width / 2d;
		if (center <= pageWidthPx * 0.33d) return "left";
		if (center >= pageWidthPx * 0.67d) return "right";
		return "center";
	}

	/**
	 * forceRasterText always wins. Simple prices stay native even with a currency sign. Otherwise
	 * any character outside printable ASCII, below space or above tilde (tabs and newlines
	 * included), forces a bitmap.
	 */
	private static boolean shouldRasterizeText(String text, String type, JSONObject config) {
		if (getBoolean(config, "forceRasterText", false)) return true;
		if (text == null || text.isEmpty()) return false;
		if ("TEXT_PRICE".equals(type) && isSimplePriceLikeText(text)) return false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch < 0x20 || ch > 0x7e) return true;
		}
		// Text that passed the ASCII test is also checked against the printer charset encoder. A
		// missing encoder or an encoder error forces a bitmap.
		CharsetEncoder encoder = getPrinterEncoder();
		if (encoder == null) return true;
		try {
			return !encoder.canEncode(text);
		} catch (Exception ignored) {
			return true;
		}
	}

	/**
	 * Accepts, after trimming, an optional currency sign, optional spaces and sign, then digits
	 * with at most two decimals after a dot or comma. ¥12.50 and 12,5 match; 12.505 and 1 000 do
	 * not.
	 */
	private static boolean isSimplePriceLikeText(String text) {
		String value = text == null ? "" : text.trim();
		if (value.isEmpty()) {
			return false;
		}
		return value.matches("^[¥￥$€£]?\\s*[-+]?\\d+(?:[.,]\\d{1,2})?\\s*$");
	}

	/**
	 * Null or empty gives empty. Only U+FFE5 is replaced.
	 */
	private static String normalizePriceCurrencySymbol(String text) {
		return text == null || text.isEmpty() ? "" : text.replace('￥', '¥');
	}

	/**
	 * Strips every leading currency sign and the spaces around them, but only when the trimmed
	 * prefix itself starts with ¥, ￥, $, € or £. A raw $ 12 with prefix $ gives 12, while with
	 * prefix USD the raw value is returned untouched.
	 */
	private static String trimLeadingCurrencyIfPrefixed(String rawValue, String prefix) {
		if (rawValue == null || rawValue.isEmpty()) {
			return "";
		}
		String currencyPrefix = prefix == null ? "" : prefix.trim();
		if (currencyPrefix.isEmpty()) {
			return rawValue;
		}
		char prefixHead = currencyPrefix.charAt(0);
		if (prefixHead != '¥' && prefixHead != '￥' && prefixHead != '$' && prefixHead != '€' && prefixHead != '£') {
			return rawValue;
		}
		String normalized = rawValue.trim();
		while (!normalized.isEmpty()) {
			char current = normalized.charAt(0);
			if (current == '¥' || current == '￥' || current == '$' || current == '€' || current == '£') {
				normalized = normalized.substring(1).trim();
				continue;
			}
			break;
		}
		return normalized;
	}

	/**
	 * 生成文本位图补丁：只有无法稳定使用原生 TEXT 指令时才调用。
	 */
	private static BitmapPatch createTextPatch(JSONObject element, String type, JSONObject config, String text, int dpi, String align) {
		String nativeSourceType = text == null ? "" : getString(config, "nativeSourceType", "");
		// For date, time and duration sources, runs of two or more whitespace characters become
		// one space. If no newline remains, the text is kept on a single line.
		boolean preserveLineBreaks = "DATE".equalsIgnoreCase(nativeSourceType)
			|| "TIME".equalsIgnoreCase(nativeSourceType)
			|| "DURATION".equalsIgnoreCase(nativeSourceType);
		String printableText = preserveLineBreaks && text != null
			? text.replaceAll("\\s{2,}", " ").trim()
			: text;

		// The box width starts from the element width in dots, at least 8.
		int boxWidthDots = Math.max(8, pxToDots(getDouble(element, "width", 0), dpi));
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setSubpixelText(true);
		paint.setColor(Color.BLACK);
		// Font size in dots is at least 14, whatever fontSize says.
		int fontPx = Math.max(14, pxToDots(getDouble(config, "fontSize", 14), dpi));
		paint.setTextSize(fontPx);
		boolean bold = "bold".equalsIgnoreCase(getString(config, "fontWeight", ""));
		// Bold uses both a bold typeface and fake bold.
		paint.setFakeBoldText(bold);
		paint.setTypeface(bold ? Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) : Typeface.SANS_SERIF);

		List<String> lines;
		if (preserveLineBreaks && printableText.indexOf('\n') < 0) {
			// A single-line date or time is never wrapped: the box widens to its measured width
			// plus 24 dots.
			boxWidthDots = Math.max(boxWidthDots, (int) Math.ceil(paint.measureText(printableText)) + 24);
			lines = new ArrayList<String>();
			lines.add(printableText);
		} else {
			// Widening to the measured width plus 8 dots keeps text without newlines on one line,
			// so only multi-line text is wrapped against the element width. Overflow past the page
			// edge is handled later by constrainPatchToPage, which scales the whole patch down.
			if (printableText != null && printableText.indexOf('\n') < 0) {
				boxWidthDots = Math.max(boxWidthDots, (int) Math.ceil(paint.measureText(printableText)) + RIGHT_SAFE_MARGIN_DOTS);
			}
			lines = splitTextLines(printableText == null ? "" : printableText, paint, Math.max(8, boxWidthDots));
		}
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Line height is the larger of font size + 2 and the font's top-to-bottom extent + 2 dots.
		int lineHeight = Math.max(fontPx + 2, (int) Math.ceil(Math.abs(metrics.top) + Math.abs(metrics.bottom) + 2));
		int totalHeight = lines.size() * lineHeight;
		float maxLineWidth = 0;
		for (String line : lines) {
			maxLineWidth = Math.max(maxLineWidth, paint.measureText(line));
		}
		int paddingX = 12;
		int paddingY = 12;
		// Width covers the box and the widest line, with 12 dots of padding on each side, rounded
		// up to a multiple of 8 for BITMAP. A 211-dot box with shorter lines gives 235, then 240.
		int bitmapWidth = ensureMultipleOf8(Math.max(boxWidthDots + paddingX * 2, (int) Math.ceil(maxLineWidth) + paddingX * 2 + 4));
		// Height is the larger of the element height and the text height, each with 12 dots of
		// padding above and below, and at least 16.
		int bitmapHeight = Math.max(16, Math.max(pxToDots(getDouble(element, "height", 0), dpi) + paddingY * 2, totalHeight + paddingY * 2 + 4));

		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The white background stays above the threshold, so only drawn glyphs become black dots.
		canvas.drawColor(Color.WHITE);

		// Prices are centred vertically in the bitmap; other text starts at the top padding.
		int y = "TEXT_PRICE".equals(type) ? Math.max(paddingY, (bitmapHeight - totalHeight) / 2) : paddingY;
		int textAreaWidth = bitmapWidth - paddingX * 2;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			float lineWidth = paint.measureText(line);
			float x = paddingX;
			// drawText takes a baseline, so subtracting the negative top metric puts the tops of
			// the glyphs at y.
			float drawY = y + i * lineHeight - metrics.top;
			if ("center".equals(align)) {
				String elementId = getString(element, "id", "");
				// Elements whose id contains barcode and ends with _label are centred with
				// Paint.Align.CENTER on the text area. The paint's previous alignment is restored
				// before the next line.
				if (elementId.contains("barcode") && elementId.endsWith("_label")) {
					Paint.Align originalAlign = paint.getTextAlign();
					paint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(line, paddingX + textAreaWidth / 2f, drawY, paint);
					paint.setTextAlign(originalAlign);
					continue;
				}
				// Centring uses the measured line width. A line wider than the text area starts at
				// the left padding.
				x = paddingX + Math.max(0, (textAreaWidth - lineWidth) / 2f);
			} else if ("right".equals(align)) {
				// Right alignment leaves an inset proportional to the text size, plus 4 dots: 12%
				// (at least 2) for prices, 14% (at least 3) otherwise.
				float safeRightInset = "TEXT_PRICE".equals(type)
					? Math.max(2f, paint.getTextSize() * 0.12f)
					: Math.max(3f, paint.getTextSize() * 0.14f);
				x = paddingX + Math.max(0, textAreaWidth - lineWidth - safeRightInset - 4f);
			}
			canvas.drawText(line, x, drawY, paint);
		}

		// The patch is moved up and left by the padding so the text lands at the element's
		// position. Near the page origin it is clamped to 0 instead, which shifts the text inward.
		BitmapPatch patch = new BitmapPatch(
			Math.max(0, pxToDots(getDouble(element, "x", 0), dpi) - paddingX),
			Math.max(0, yDots(getDouble(element, "y", 0), dpi) - paddingY),
			bitmapToMonochrome(bitmap, DEFAULT_THRESHOLD)
		);
		// The ARGB bitmap is released once the monochrome copy exists.
		bitmap.recycle();
		return patch;
	}

	/**
	 * 生成图片位图补丁：把 Data URL / Base64 / 文件路径对应的图片转成单色位图。
	 */
	private static BitmapPatch createImagePatch(JSONObject element, JSONObject config, int dpi) {
		// With no override, the source comes from the config.
		return createImagePatch(element, config, dpi, null);
	}

	/**
	 * Draws a barcode bitmap from the pattern of barcodeModulesFromValue instead of the printer's
	 * BARCODE command. Width and height default to 140 by 56 px and are at least 40 by 28 px
	 * before conversion to dots.
	 */
	private static BitmapPatch createHorizontalBarcodePatch(JSONObject element, JSONObject config, int dpi, String value) {
		int cssWidth = Math.max(40, (int) Math.round(getDouble(element, "width", 140)));
		int cssHeight = Math.max(28, (int) Math.round(getDouble(element, "height", 56)));
		String displayText = barcodeDisplayText(config, value);
		// The pattern is built from barcodeDisplayText or, if that is empty, from the stripped
		// value.
		String normalizedValue = displayText.isEmpty() ? stripCodabarDisplay(value) : displayText;
		int widthDots = ensureMultipleOf8(Math.max(8, pxToDots(cssWidth, dpi)));
		int heightDots = Math.max(8, pxToDots(cssHeight, dpi));
		// scaleX is dots per design pixel, and each 2 px quiet gap becomes round(2 * scaleX) dots,
		// at least 2. At 203 dpi, 140 px gives 296 dots, scaleX 2.11 and 4-dot gaps.
		float scaleX = (float) widthDots / Math.max(1, cssWidth);
		int leftGapDots = Math.max(2, Math.round(2f * scaleX));
		int topGapDots = leftGapDots;
		int rightGapDots = Math.max(2, Math.round(2f * scaleX));
		int bottomGapDots = leftGapDots;
		int barWidthDots = Math.max(8, widthDots - leftGapDots - rightGapDots);
		int barHeightDots = Math.max(8, heightDots - topGapDots - bottomGapDots);

		Bitmap bitmap = Bitmap.createBitmap(widthDots, heightDots, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		int[] modules = barcodeModulesFromValue(normalizedValue);
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		paint.setColor(Color.BLACK);
		if (modules.length > 0) {
			// Modules are spread evenly over the bar area. A 12-character value gives 16 + 6 * 12
			// = 88 modules, so 288 dots give 3.27 dots per module.
			double moduleWidth = (double) barWidthDots / modules.length;
			for (int i = 0; i < modules.length; i++) {
				if (modules[i] != 1) continue;
				int left = leftGapDots + (int) Math.round(i * moduleWidth);
				// Each black module starts at its rounded position, is at least 1 dot wide and is
				// clipped at the right gap.
				int right = Math.min(widthDots - rightGapDots, left + Math.max(1, (int) Math.round(moduleWidth * BARCODE_MODULE_FILL_RATIO)));
				if (right > left) {
					canvas.drawRect(left, topGapDots, right, topGapDots + barHeightDots, paint);
				}
			}
		}

		MonochromeImage monochrome = bitmapToMonochrome(bitmap, 192);
		bitmap.recycle();
		if (monochrome == null) return null;
		// The patch sits at the element's own position, without the padding offset that text
		// patches use.
		return new BitmapPatch(
			pxToDots(getDouble(element, "x", 0), dpi),
			yDots(getDouble(element, "y", 0), dpi),
			monochrome
		);
	}

	/**
	 * Removes a Codabar start/stop pair only when the first character is A-D in any case and the
	 * last is T, N, E or *. A123T becomes 123, while A123B and single characters come back trimmed
	 * but otherwise unchanged.
	 */
	private static String stripCodabarDisplay(String value) {
		if (value == null) return "";
		String text = value.trim();
		if (text.length() < 2) return text;
		char head = Character.toUpperCase(text.charAt(0));
		char tail = text.charAt(text.length() - 1);
		return ("ABCD".indexOf(head) >= 0 && "TNE*".indexOf(tail) >= 0)
			? text.substring(1, text.length() - 1)
			: text;
	}

	/**
	 * An explicit barcodeDisplayText, in either capitalisation, takes precedence over the encoded
	 * value. Either one passes through stripCodabarDisplay.
	 */
	private static String barcodeDisplayText(JSONObject config, String fallbackValue) {
		String explicit = getString(config, "barcodeDisplayText", getString(config, "BarcodeDisplayText", "")).trim();
		if (!explicit.isEmpty()) {
			return stripCodabarDisplay(explicit);
		}
		return stripCodabarDisplay(fallbackValue);
	}

	/**
	 * 生成竖向条码位图补丁：条纹沿纵向排列，右侧可附带旋转后的文字。
	 */
	private static BitmapPatch createVerticalBarcodePatch(JSONObject element, JSONObject config, int dpi, String value) {
		// Width is rounded up to a multiple of 8 for BITMAP, and height is at least 12 dots.
		int widthDots = ensureMultipleOf8(Math.max(8, pxToDots(getDouble(element, "width", 0), dpi)));
		int heightDots = Math.max(12, pxToDots(getDouble(element, "height", 0), dpi));
		Bitmap bitmap = Bitmap.createBitmap(widthDots, heightDots, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);

		int padding = 2;
		boolean showText = getBoolean(config, "showText", true);
		// When the value is shown, 18% of the width on the right, at least 10 dots, is reserved
		// for the rotated text. A 96-dot patch reserves 17 dots.
		int textWidth = (showText && value != null && !value.isEmpty())
			? Math.max(10, (int) Math.round(widthDots * 0.18d))
			: 0;
		int barLeft = padding;
		int barRight = widthDots - padding - textWidth;
		int barAreaWidth = Math.max(8, barRight - barLeft);
		int barTop = padding;
		int barBottom = heightDots - padding;
		int barAreaHeight = Math.max(10, barBottom - barTop);
		int[] modules = barcodeModulesFromValue(value);
		Paint barPaint = new Paint();
		barPaint.setAntiAlias(false);
		barPaint.setColor(Color.BLACK);
		if (modules.length > 0) {
			// Modules run top to bottom with a fractional step. Each black module is a band across
			// the bar area, covering 72% of its step but never thinner than 0.7 dots.
			double unit = (double) barAreaHeight / modules.length;
			double offset = barTop;
			for (int i = 0; i < modules.length; i++) {
				if (modules[i] == 1) {
					canvas.drawRect(barLeft, (float) offset, barLeft + barAreaWidth, (float) (offset + Math.max(0.7d, unit * BARCODE_MODULE_FILL_RATIO)), barPaint);
				}
				offset += unit;
			}
		}

		if (showText && value != null && !value.isEmpty() && textWidth > 0) {
			Paint textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.BLACK);
			// The text size is 75% of the reserved width, kept between 9 and 11. A 17-dot strip
			// gives 11.
			textPaint.setTextSize(Math.max(9, Math.min(11, (int) Math.floor(textWidth * 0.75d))));
			textPaint.setTextAlign(Paint.Align.CENTER);
			float textX = widthDots - textWidth / 2f;
			float textY = heightDots / 2f;
			canvas.save();
			// Rotating by -90 degrees around the strip's centre makes the value read bottom to
			// top. The baseline shift of half the ascent plus descent centres the glyphs on that
			// point.
			canvas.rotate(-90f, textX, textY);
			Paint.FontMetrics metrics = textPaint.getFontMetrics();
			float baseline = textY - (metrics.ascent + metrics.descent) / 2f;
			canvas.drawText(value, textX, baseline, textPaint);
			canvas.restore();
		}

		BitmapPatch patch = new BitmapPatch(
			pxToDots(getDouble(element, "x", 0), dpi),
			yDots(getDouble(element, "y", 0), dpi),
			bitmapToMonochrome(bitmap, (int) getDouble(config, "threshold", DEFAULT_THRESHOLD))
		);
		bitmap.recycle();
		return patch;
	}

	/**
	 * Builds a black/white pattern: 8 fixed opening modules; then, for each character, the low 5
	 * bits of (char & 0xff) ^ (index * 13) ^ (length * 7), most significant first, plus one white
	 * separator; then 8 fixed closing modules. For A alone, 65 ^ 0 ^ 7 = 70, whose low bits 00110
	 * give 22 modules in all. The same text always yields the same pattern.
	 */
	private static int[] barcodeModulesFromValue(String value) {
		String text = value == null ? "" : value.trim();
		// Blank input gives no modules, and callers then emit an all-white patch.
		if (text.isEmpty()) {
			return new int[0];
		}
		ArrayList<Integer> modules = new ArrayList<Integer>();
		int[] quietLeft = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
		for (int module : quietLeft) {
			modules.add(module);
		}
		for (int i = 0; i < text.length(); i++) {
			int hash = (text.charAt(i) & 0xff) ^ (i * 13) ^ (text.length() * 7);
			hash &= 0x1f;
			for (int bit = 4; bit >= 0; bit--) {
				modules.add((hash >> bit) & 1);
			}
			modules.add(0);
		}
		int[] quietRight = new int[]{1, 0, 1, 1, 0, 1, 0, 1};
		for (int module : quietRight) {
			modules.add(module);
		}
		int[] result = new int[modules.size()];
		for (int i = 0; i < modules.size(); i++) {
			result[i] = modules.get(i);
		}
		return result;
	}

	/**
	 * Lays out a nutrition panel as a BOX outline with native TEXT rows and returns the number of
	 * TEXT commands written. Width is at least 40 px. Height comes from nativePrintHeight, in
	 * either capitalisation, or the element height, with a default of 72 px and a minimum of 40
	 * px.
	 */
	private static int emitNutritionNativeText(ByteArrayOutputStream out, JSONObject element, JSONObject config, int dpi) {
		int widthPx = Math.max(40, (int) Math.round(getDouble(element, "width", 0)));
		int heightPx = (int) Math.round(getDouble(config, "nativePrintHeight",
			getDouble(config, "NativePrintHeight", getDouble(element, "height", 72))));
		if (heightPx < 40) {
			heightPx = 40;
		}
		double xPx = getDouble(element, "x", 0);
		double yPx = getDouble(element, "y", 0);
		int paddingPx = 3;
		int x = pxToDots(xPx, dpi);
		int y = yDots(yPx, dpi);
		int widthDots = Math.max(8, pxToDots(widthPx, dpi));
		int heightDots = Math.max(8, pxToDots(heightPx, dpi));
		// BOX takes the far corner inclusively, so it is start + size - 1. The outline is 1 dot
		// thick.
		int x2 = x + widthDots - 1;
		int y2 = y + heightDots - 1;
		addLine(out, "BOX " + x + "," + y + "," + x2 + "," + y2 + ",1");

		// The title size comes from nutritionTitleFontSize, clamped to 11-22 px, and body text is
		// 72% of it, clamped to 8-14. The default 16 gives a 12 px body, and both map to scale 1
		// at 203 dpi.
		int titleFontPx = clamp((int) Math.round(getDouble(config, "nutritionTitleFontSize", 16)), 11, 22);
		int bodyFontPx = clamp(Math.round(titleFontPx * 0.72f), 8, 14);
		int titleScale = resolveTextScale(titleFontPx, dpi);
		int bodyScale = resolveTextScale(bodyFontPx, dpi);
		// Row heights assume a 24-dot glyph height per scale step plus spacing: 28 dots for a
		// scale-1 title and 26 for a scale-1 body row.
		int titleLineHeight = titleScale * 24 + 4;
		int bodyLineHeight = bodyScale * 24 + 2;
		int paddingDots = Math.max(2, pxToDots(paddingPx, dpi));
		int commandCount = 0;
		int cursorY = y + paddingDots;

		// The title always prints. A 1-dot rule below it spans the box width minus padding on both
		// sides.
		commandCount += addNativeTextLine(out, pxToDots(xPx + paddingPx, dpi), cursorY, titleScale, "Nutrition Facts");
		cursorY += titleLineHeight;
		addLine(out, "BAR " + (x + paddingDots) + "," + cursorY + "," + Math.max(8, widthDots - paddingDots * 2) + ",1");
		cursorY += 4;

		double rowX = xPx + paddingPx;
		double rowWidth = Math.max(8, widthPx - paddingPx * 2);
		// Calories may be a top-level key, in either capitalisation, or a calories entry among the
		// fixed nutrients.
		String calories = getString(config, "calories", getString(config, "Calories", getNutritionFixedField(config, "calories", "value")));
		// The calories, servings and serving size rows are written without checking the remaining
		// height. Only the two nutrient loops below stop at the bottom of the box.
		if (!calories.trim().isEmpty()) {
			commandCount += emitNutritionRow(out, rowX, rowWidth, cursorY, dpi, bodyScale, "Calories", nutritionDisplayValue(calories, ""));
			cursorY += bodyLineHeight;
		}

		String servingsPerContainer = getString(config, "servingsPerContainer", getString(config, "ServingsPerContainer", ""));
		if (!servingsPerContainer.trim().isEmpty()) {
			commandCount += emitNutritionRow(out, rowX, rowWidth, cursorY, dpi, bodyScale, "Servings Per Container", servingsPerContainer);
			cursorY += bodyLineHeight;
		}

		String servingSize = getString(config, "servingSize", getString(config, "ServingSize", ""));
		if (!servingSize.trim().isEmpty()) {
			commandCount += emitNutritionRow(out, rowX, rowWidth, cursorY, dpi, bodyScale, "Serving Size", servingSize);
			cursorY += bodyLineHeight;
		}

		for (String[] item : NUTRITION_FIXED_ITEMS) {
			// A row is written only if it fits above the bottom padding. Once one does not fit,
			// every later fixed row is dropped, and the extra-nutrient loop stops at its first
			// check.
			if (cursorY + bodyLineHeight > y2 - paddingDots) {
				break;
			}
			String value = getNutritionFixedField(config, item[0], "value");
			// Empty values skip the row without using space.
			if (value.trim().isEmpty()) {
				continue;
			}
			String unit = getNutritionFixedField(config, item[0], "unit");
			commandCount += emitNutritionRow(out, rowX, rowWidth, cursorY, dpi, bodyScale, item[1], nutritionDisplayValue(value, unit));
			cursorY += bodyLineHeight;
		}

		JSONArray extraNutrients = config.optJSONArray("extraNutrients");
		if (extraNutrients != null) {
			for (int i = 0; i < extraNutrients.length(); i++) {
				if (cursorY + bodyLineHeight > y2 - paddingDots) {
					break;
				}
				JSONObject item = extraNutrients.optJSONObject(i);
				if (item == null) continue;
				String label = getString(item, "name", "").trim();
				String value = getString(item, "value", "").trim();
				String unit = getString(item, "unit", "").trim();
				// Entries without a value are skipped, and unnamed ones are labelled Other.
				if (value.isEmpty()) continue;
				if (label.isEmpty()) {
					label = "Other";
				}
				commandCount += emitNutritionRow(out, rowX, rowWidth, cursorY, dpi, bodyScale, label, nutritionDisplayValue(value, unit));
				cursorY += bodyLineHeight;
			}
		}

		return commandCount;
	}

	/**
	 * Prints the label at the left and the value right-aligned in the same row. A blank part is
	 * left out, so the return value, the number of TEXT commands written, is 0, 1 or 2.
	 */
	private static int emitNutritionRow(
		ByteArrayOutputStream out,
		double xPx,
		double widthPx,
		int yDots,
		int dpi,
		int fontScale,
		String label,
		String value
	) {
		int commandCount = 0;
		String safeLabel = label == null ? "" : label.trim();
		String safeValue = value == null ? "" : value.trim();
		if (!safeLabel.isEmpty()) {
			int labelX = resolveTextX("left", xPx, widthPx, dpi, safeLabel, fontScale);
			commandCount += addNativeTextLine(out, labelX, yDots, fontScale, safeLabel);
		}
		if (!safeValue.isEmpty()) {
			int valueX = resolveNutritionValueX(xPx, widthPx, dpi, safeValue, fontScale);
			commandCount += addNativeTextLine(out, valueX, yDots, fontScale, safeValue);
		}
		return commandCount;
	}

	/**
	 * Always uses TSS24.BF2, no rotation and the same scale on both axes. Blank text writes
	 * nothing and returns 0; otherwise the trimmed text is written and 1 is returned.
	 */
	private static int addNativeTextLine(ByteArrayOutputStream out, int xDots, int yDots, int fontScale, String text) {
		if (text == null || text.trim().isEmpty()) {
			return 0;
		}
		addLine(out, "TEXT " + xDots + "," + yDots + ",\"TSS24.BF2\",0," + fontScale + "," + fontScale + ",\"" + escapeTscString(text.trim()) + "\"");
		return 1;
	}

	private static BitmapPatch createNutritionPatch(JSONObject element, JSONObject config, int dpi, int templateWidthDots) {
		int widthPx = Math.max(40, (int) Math.round(getDouble(element, "width", 0)));
		int heightPx = (int) Math.round(getDouble(config, "nativePrintHeight",
			getDouble(config, "NativePrintHeight", getDouble(element, "height", 72))));
		if (heightPx < 40) {
			heightPx = 40;
		}
		int x = pxToDots(getDouble(element, "x", 0), dpi);
		int y = yDots(getDouble(element, "y", 0), dpi);
		int maxWidthDots = templateWidthDots - x - RIGHT_SAFE_MARGIN_DOTS;
		int widthDots = ensureMultipleOf8(Math.max(8, pxToDots(widthPx, dpi)));
		int targetWidthDots = widthDots;
		if (maxWidthDots >= 8) {
			targetWidthDots = Math.min(widthDots, ensureMultipleOf8(maxWidthDots));
		}
		int heightDots = Math.max(8, pxToDots(heightPx, dpi));
		float widthRatio = (float) targetWidthDots / Math.max(1, widthPx);
		Bitmap bitmap = Bitmap.createBitmap(targetWidthDots, heightDots, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		int outerPad = Math.max(2, Math.round(3f * widthRatio));
		int left = outerPad;
		int right = Math.max(left + 24, targetWidthDots - outerPad);
		int top = outerPad;
		int bottom = heightDots - outerPad - 1;

		int titleFontPx = clamp((int) Math.round(getDouble(config, "nutritionTitleFontSize", 16)), 11, 22);
		int bodyFontPx = clamp(Math.round(titleFontPx * 0.72f), 8, 14);
		float titleSize = Math.max(9f, titleFontPx * widthRatio);
		float bodySize = Math.max(8f, bodyFontPx * widthRatio);
		float currentY = top + titleSize;
		boolean titleBold = getBoolean(config, "nutritionTitleBold", false);
		boolean bodyBold = getBoolean(config, "nutritionBodyBold", false);
		Paint strokePaint = new Paint();
		strokePaint.setAntiAlias(false);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStrokeWidth(1f);
		Paint titlePaint = new Paint();
		titlePaint.setAntiAlias(false);
		titlePaint.setColor(Color.BLACK);
		titlePaint.setTextSize(titleSize);
		titlePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, titleBold ? Typeface.BOLD : Typeface.NORMAL));
		titlePaint.setSubpixelText(false);
		titlePaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText("Nutrition Facts", left, currentY, titlePaint);
		currentY += Math.max(1f, 1f * widthRatio);
		canvas.drawLine(left, currentY, right, currentY, strokePaint);
		currentY += Math.max(2f, 2f * widthRatio);

		Paint itemPaint = new Paint();
		itemPaint.setAntiAlias(false);
		itemPaint.setColor(Color.BLACK);
		itemPaint.setTextSize(bodySize);
		itemPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, bodyBold ? Typeface.BOLD : Typeface.NORMAL));
		itemPaint.setSubpixelText(false);
		itemPaint.setTextAlign(Paint.Align.LEFT);
		Paint itemValuePaint = new Paint();
		itemValuePaint.setAntiAlias(false);
		itemValuePaint.setColor(Color.BLACK);
		itemValuePaint.setTextSize(bodySize);
		itemValuePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, bodyBold ? Typeface.BOLD : Typeface.NORMAL));
		itemValuePaint.setSubpixelText(false);
		itemValuePaint.setTextAlign(Paint.Align.RIGHT);

		String calories = getString(config, "calories", getString(config, "Calories", getNutritionFixedField(config, "calories", "value")));
		if (!calories.trim().isEmpty()) {
			currentY = drawNutritionPair(canvas, "Calories", nutritionDisplayValue(calories, ""), left, right, currentY, bottom, itemPaint, itemValuePaint);
		}

		String servingsPerContainer = getString(config, "servingsPerContainer", getString(config, "ServingsPerContainer", ""));
		if (!servingsPerContainer.trim().isEmpty()) {
			currentY = drawNutritionPair(canvas, "Servings Per Container", servingsPerContainer, left, right, currentY, bottom, itemPaint, itemValuePaint);
		}

		String servingSize = getString(config, "servingSize", getString(config, "ServingSize", ""));
		if (!servingSize.trim().isEmpty()) {
			currentY = drawNutritionPair(canvas, "Serving Size", servingSize, left, right, currentY, bottom, itemPaint, itemValuePaint);
		}

		for (String[] item : NUTRITION_FIXED_ITEMS) {
			String key = item[0];
			String label = item[1];
			String rawValue = getNutritionFixedField(config, key, "value");
			if (rawValue.trim().isEmpty()) continue;
			String rawUnit = getNutritionFixedField(config, key, "unit");
			currentY = drawNutritionPair(canvas, label, nutritionDisplayValue(rawValue, rawUnit), left, right, currentY, bottom, itemPaint, itemValuePaint);
			if (currentY >= bottom) break;
		}

		if (currentY < bottom) {
			JSONArray extraNutrients = config.optJSONArray("extraNutrients");
			if (extraNutrients != null) {
				for (int index = 0; index < extraNutrients.length(); index++) {
					JSONObject item = extraNutrients.optJSONObject(index);
					if (item == null) continue;
					String label = getString(item, "name", "").trim();
					String rawValue = getString(item, "value", "").trim();
					String rawUnit = getString(item, "unit", "").trim();
					if (rawValue.isEmpty()) continue;
					if (label.isEmpty()) {
						label = "Other";
					}
					currentY = drawNutritionPair(canvas, label, nutritionDisplayValue(rawValue, rawUnit), left, right, currentY, bottom, itemPaint, itemValuePaint);
					if (currentY >= bottom) break;
				}
			}
		}

		MonochromeImage monochrome = bitmapToMonochrome(bitmap, 200);
		bitmap.recycle();
		if (monochrome == null) return null;
		return new BitmapPatch(x, y, monochrome);
	}

	private static float drawNutritionPair(
		Canvas canvas,
		String label,
		String valueText,
		int left,
		int right,
		float currentY,
		int bottom,
		Paint labelPaint,
		Paint valuePaint
	) {
		float rowHeight = labelPaint.getTextSize();
		if (currentY + rowHeight + 1f > bottom) {
			return bottom;
		}
		String safeLabel = (label == null ? "" : label).replace("\n", " ").replace("\r", " ").trim();
		String safeValue = (valueText == null ? "" : valueText).replace("\n", " ").replace("\r", " ").trim();
		float availableWidth = right - left;
		if (availableWidth < 8f) return bottom;
		float valueWidth = Math.min(availableWidth * 0.45f, Math.max(4f, availableWidth - Math.min(40f, Math.max(14f, availableWidth * 0.5f))));
		float dividerX = right - valueWidth;
		if (dividerX < left + 2f) {
			dividerX = left + 2f;
			valueWidth = right - dividerX;
		}
		float labelMaxWidth = Math.max(6f, dividerX - 4f - left);
		if (!safeLabel.isEmpty() && labelPaint.measureText(safeLabel) > labelMaxWidth) {
			String trimmed = safeLabel;
			while (trimmed.length() > 1 && labelPaint.measureText(trimmed + "...") > labelMaxWidth) {
				trimmed = trimmed.substring(0, trimmed.length() - 1);
			}
			safeLabel = trimmed + "...";
		}
		labelPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(safeLabel, left, currentY + labelPaint.getTextSize(), labelPaint);
		if (!safeValue.isEmpty()) {
			valuePaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(safeValue, right - 2f, currentY + valuePaint.getTextSize(), valuePaint);
			valuePaint.setTextAlign(Paint.Align.LEFT);
		}
		return currentY + labelPaint.getTextSize() + 1f;
	}

	/**
	 * Looks up a nutrient first as a flat config key (fat for the value, fatUnit for the unit),
	 * then in the fixedNutrients array by its key field. The first matching entry is used even if
	 * the requested field is empty there.
	 */
	private static String getNutritionFixedField(JSONObject config, String key, String field) {
		String flatKey = "value".equals(field) ? key : key + "Unit";
		String direct = getString(config, flatKey, "").trim();
		if (!direct.isEmpty()) return direct;
		JSONArray fixedNutrients = config.optJSONArray("fixedNutrients");
		if (fixedNutrients == null) return "";
		for (int i = 0; i < fixedNutrients.length(); i++) {
			JSONObject item = fixedNutrients.optJSONObject(i);
			if (item == null) continue;
			String itemKey = getString(item, "key", "").trim();
			if (!key.equals(itemKey)) continue;
			return getString(item, field, "").trim();
		}
		return "";
	}

	/**
	 * Joins value and unit with one space, so 9 and g give 9 g, and a value without a unit is
	 * returned alone. Both blank gives empty text.
	 */
	private static String nutritionDisplayValue(String rawValue, String rawUnit) {
		String value = rawValue == null ? "" : rawValue.trim();
		String unit = rawUnit == null ? "" : rawUnit.trim();
		if (value.isEmpty() && unit.isEmpty()) return "";
		return value + (unit.isEmpty() ? "" : " " + unit);
	}

	/**
	 * An override from the QR branch wins; otherwise the first key present among src, data and url
	 * is used. A missing or undecodable source returns null, which callers treat as nothing to
	 * print.
	 */
	private static BitmapPatch createImagePatch(JSONObject element, JSONObject config, int dpi, String sourceOverride) {
		String source = sourceOverride;
		if (source == null || source.isEmpty()) {
			source = getString(config, "src", getString(config, "data", getString(config, "url", "")));
		}
		if (source.isEmpty()) return null;
		Bitmap bitmap = decodeBitmap(source);
		if (bitmap == null) return null;

		// The target box is in dots, with the width rounded up to a multiple of 8.
		int nativeWidth = ensureMultipleOf8(Math.max(8, pxToDots(getDouble(element, "width", 0), dpi)));
		int nativeHeight = Math.max(8, pxToDots(getDouble(element, "height", 0), dpi));
		Bitmap canvasBitmap = Bitmap.createBitmap(nativeWidth, nativeHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		canvas.drawColor(Color.WHITE);

		int sourceWidth = bitmap.getWidth();
		int sourceHeight = bitmap.getHeight();
		String fit = getString(config, "scaleMode", "contain").toLowerCase();
		int drawWidth = nativeWidth;
		int drawHeight = nativeHeight;
		int drawLeft = 0;
		int drawTop = 0;

		// fill stretches to the box. cover scales by the larger ratio and crops; contain, the
		// default for any other mode, scales by the smaller ratio and letterboxes. A 200 x 100
		// image in a 96 x 96 box becomes 96 x 48 at top 24 with contain, or 192 x 96 at left -48
		// with cover.
		if (sourceWidth > 0 && sourceHeight > 0 && !"fill".equals(fit)) {
			double scale = "cover".equals(fit)
				? Math.max((double) nativeWidth / sourceWidth, (double) nativeHeight / sourceHeight)
				: Math.min((double) nativeWidth / sourceWidth, (double) nativeHeight / sourceHeight);
			drawWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
			drawHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
			drawLeft = (nativeWidth - drawWidth) / 2;
			drawTop = (nativeHeight - drawHeight) / 2;
		}

		// Scaling uses filtering; the result is then thresholded with the config threshold or the
		// default.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, drawWidth, drawHeight, true);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(scaled, drawLeft, drawTop, paint);

		BitmapPatch patch = new BitmapPatch(
			pxToDots(getDouble(element, "x", 0), dpi),
			yDots(getDouble(element, "y", 0), dpi),
			bitmapToMonochrome(canvasBitmap, (int) getDouble(config, "threshold", DEFAULT_THRESHOLD))
		);
		scaled.recycle();
		bitmap.recycle();
		canvasBitmap.recycle();
		return patch;
	}

	private static boolean isImageLikeSource(String source) {
		if (source == null) return false;
		String value = source.trim().toLowerCase();
		if (value.isEmpty()) return false;
		if (value.startsWith("data:image/")) return true;
		if (value.startsWith("file://")) return true;
		if (value.startsWith("/picture/") || value.startsWith("picture/")) return true;
		if (value.startsWith("/static/") || value.startsWith("static/")) return true;
		if (value.matches("^[a-z]:[\\\\/].*")) return true;
		return value.matches(".*\\.(png|jpe?g|gif|webp|bmp)(\\?.*)?$");
	}

	/**
	 * 尝试把各种图片来源解码成 Bitmap：
	 * - data:image/... Base64
	 * - 纯 Base64
	 * - 本地文件路径 / file://
	 */
	private static Bitmap decodeBitmap(String source) {
		try {
			if (source.startsWith("data:image/")) {
				// Everything after the first comma is decoded as Base64. A data URL without a
				// comma or payload gives null.
				int comma = source.indexOf(',');
				String base64 = comma >= 0 ? source.substring(comma + 1) : "";
				if (base64.isEmpty()) return null;
				byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			// Bare Base64 is recognised only when it is longer than 128 characters and contains
			// only Base64 characters and line breaks. Shorter strings go to the file-path branch.
			if (source.matches("^[A-Za-z0-9+/=\\r\\n]+$") && source.length() > 128) {
				byte[] bytes = Base64.decode(source, Base64.DEFAULT);
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			return BitmapFactory.decodeFile(source.startsWith("file://") ? source.substring(7) : source);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * 文本自动换行：先按显式换行分段，再按当前字体宽度做逐字拆分，避免单行过长。
	 */
	private static List<String> splitTextLines(String text, Paint paint, int maxWidth) {
		List<String> lines = new ArrayList<String>();
		// Carriage returns are dropped and the text is split on newlines. split drops trailing
		// empty pieces, so a final newline adds no blank line, while blank lines in between are
		// kept.
		String[] segments = (text == null ? "" : text.replace("\r", "")).split("\n");
		for (String segment : segments) {
			if (segment.isEmpty()) {
				lines.add("");
				continue;
			}
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < segment.length(); i++) {
				char ch = segment.charAt(i);
				String next = builder.toString() + ch;
				// Characters are added one at a time, and a line breaks before the character that
				// would exceed maxWidth. A line always keeps at least one character, even one that
				// is too wide alone.
				if (builder.length() > 0 && paint.measureText(next) > maxWidth) {
					lines.add(builder.toString());
					builder.setLength(0);
					builder.append(ch);
				} else {
					builder.append(ch);
				}
			}
			if (builder.length() > 0) {
				lines.add(builder.toString());
			}
		}
		// Always returns at least one line.
		if (lines.isEmpty()) lines.add("");
		return lines;
	}

	/**
	 * Keeps a bitmap patch inside the page. x is clamped to 0, and the usable width is the page
	 * width minus x minus the 8-dot right margin. A patch that fits is kept, a wider one is scaled
	 * down proportionally, and if fewer than 8 dots remain the patch is dropped so bytesOf writes
	 * nothing.
	 */
	private static BitmapPatch constrainPatchToPage(BitmapPatch patch, int templateWidthDots) {
		if (patch == null || patch.image == null || templateWidthDots <= 0) {
			return patch;
		}
		int left = Math.max(0, patch.x);
		int maxWidth = templateWidthDots - left - RIGHT_SAFE_MARGIN_DOTS;
		if (maxWidth < 8) {
			return null;
		}
		if (patch.image.width <= maxWidth) {
			if (left == patch.x) {
				return patch;
			}
			return new BitmapPatch(left, patch.y, patch.image);
		}
		// The shrink target is the usable width rounded up to a multiple of 8: on a 406-dot page
		// at x 200, 406 - 200 - 8 = 198 becomes 200.
		int shrinkTargetWidth = ensureMultipleOf8(maxWidth);
		MonochromeImage shrunk = scaleMonochromeProportional(patch.image, shrinkTargetWidth);
		if (shrunk == null) {
			return null;
		}
		return new BitmapPatch(left, patch.y, shrunk);
	}

	/**
	 * Returns the source unchanged when it is empty or no wider than the target. Otherwise the
	 * dots are redrawn as black and white pixels, scaled without filtering (nearest neighbour) and
	 * thresholded again. Height keeps the aspect ratio and is at least 8.
	 */
	private static MonochromeImage scaleMonochromeProportional(MonochromeImage source, int targetWidth) {
		if (source == null || source.width <= 0 || source.height <= 0) {
			return source;
		}
		if (targetWidth >= source.width) {
			return source;
		}
		int widthDots = ensureMultipleOf8(Math.max(8, targetWidth));
		int heightDots = Math.max(8, (int) Math.round(source.height * (double) widthDots / source.width));
		Bitmap original = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < source.height; y++) {
			for (int x = 0; x < source.width; x++) {
				original.setPixel(x, y, source.pixels[y * source.width + x] == 1 ? Color.BLACK : Color.WHITE);
			}
		}
		Bitmap scaled = Bitmap.createScaledBitmap(original, widthDots, heightDots, false);
		original.recycle();
		MonochromeImage result = bitmapToMonochrome(scaled, DEFAULT_THRESHOLD);
		scaled.recycle();
		return result;
	}

	/**
	 * Every bitmap patch passes through page clipping before encoding. A null result encodes to an
	 * empty array.
	 */
	private static byte[] bytesOf(BitmapPatch patch, int templateWidthDots) {
		return bitmapPatchCommandBytes(constrainPatchToPage(patch, templateWidthDots));
	}

	private static byte[] bitmapPatchCommandBytes(BitmapPatch patch) {
		if (patch == null || patch.image == null) return new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Width in bytes relies on the image width being a multiple of 8, which bitmapToMonochrome
		// guarantees by padding.
		int widthBytes = patch.image.width / 8;
		// The header is BITMAP x,y,widthBytes,height,0, followed directly by the raw bytes without
		// quoting. Mode 0 is written for every patch.
		byte[] header = ("BITMAP " + patch.x + "," + patch.y + "," + widthBytes + "," + patch.image.height + ",0,").getBytes(getPrinterCharset());
		out.write(header, 0, header.length);
		for (int row = 0; row < patch.image.height; row++) {
			for (int byteIndex = 0; byteIndex < widthBytes; byteIndex++) {
				int value = 0;
				// Each byte holds eight horizontal pixels, leftmost in the highest bit. The bit is
				// set for white (0) pixels and left clear for black (1) dots, so black followed by
				// seven white pixels gives 0x7F.
				for (int bit = 0; bit < 8; bit++) {
					int pixel = patch.image.pixels[row * patch.image.width + byteIndex * 8 + bit];
					if (pixel == 0) {
						value |= (1 << (7 - bit));
					}
				}
				out.write(value & 0xff);
			}
		}
		// The binary data ends with CR LF like every other command.
		out.write('\r');
		out.write('\n');
		return out.toByteArray();
	}

	private static MonochromeImage monochromeScaledToPrintDots(Bitmap source, int dpi, int threshold) {
		if (source == null) return null;
		int sourceWidth = Math.max(1, source.getWidth());
		int sourceHeight = Math.max(1, source.getHeight());
		int targetWidthDots = ensureMultipleOf8(Math.max(8, pxToDots(sourceWidth, dpi)));
		int targetHeightDots = Math.max(8, pxToDots(sourceHeight, dpi));
		Bitmap scaled = Bitmap.createScaledBitmap(source, targetWidthDots, targetHeightDots, false);
		MonochromeImage image = bitmapToMonochrome(scaled, threshold);
		if (scaled != source) {
			scaled.recycle();
		}
		return image;
	}

	/**
	 * 把 Bitmap 按阈值转成单色图像，并把宽度补齐为 8 的倍数，满足 BITMAP 指令要求。
	 */
	private static MonochromeImage bitmapToMonochrome(Bitmap bitmap, int threshold) {
		// Pixels are converted by luma, 0.299 R + 0.587 G + 0.114 B. A mid gray of 128 is at or
		// below 180 and becomes black, while a pixel with alpha 10 or less becomes white whatever
		// its colour.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Width is padded up to a multiple of 8, and the padding columns are white.
		int usableWidth = width % 8 == 0 ? width : ensureMultipleOf8(width);
		int[] pixels = new int[usableWidth * height];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < usableWidth; x++) {
				if (x >= width) {
					pixels[y * usableWidth + x] = 0;
					continue;
				}
				int color = bitmap.getPixel(x, y);
				int alpha = (color >>> 24) & 0xff;
				int r = (color >>> 16) & 0xff;
				int g = (color >>> 8) & 0xff;
				int b = color & 0xff;
				double gray = r * 0.299d + g * 0.587d + b * 0.114d;
				// 透明像素视为白色；否则按阈值决定是黑点还是白点。
				boolean dark = alpha > 10 && gray <= threshold;
				pixels[y * usableWidth + x] = dark ? 1 : 0;
			}
		}
		return new MonochromeImage(usableWidth, height, pixels);
	}

	private static MonochromeImage invertMonochrome(MonochromeImage image) {
		if (image == null || image.pixels == null) return image;
		int[] next = new int[image.pixels.length];
		for (int i = 0; i < image.pixels.length; i++) {
			next[i] = image.pixels[i] == 1 ? 0 : 1;
		}
		return new MonochromeImage(image.width, image.height, next);
	}

	/**
	 * Each command is encoded with the printer charset and ended with CR LF. String.getBytes
	 * substitutes the charset's replacement byte for characters it cannot map instead of throwing.
	 */
	private static void addLine(ByteArrayOutputStream out, String line) {
		byte[] lineBytes = line.getBytes(getPrinterCharset());
		out.write(lineBytes, 0, lineBytes.length);
		out.write('\r');
		out.write('\n');
	}

	/**
	 * Tries windows-1252 under two names, then falls back to ISO-8859-1, which every Java platform
	 * supports, so a charset is always returned.
	 */
	private static Charset getPrinterCharset() {
		try {
			return Charset.forName("windows-1252");
		} catch (Throwable ignored) {
			try {
				return Charset.forName("Cp1252");
			} catch (Throwable ignored2) {
				return StandardCharsets.ISO_8859_1;
			}
		}
	}

	/**
	 * A new encoder is made on each call, because CharsetEncoder instances are not safe for
	 * concurrent use.
	 */
	private static CharsetEncoder getPrinterEncoder() {
		try {
			return getPrinterCharset().newEncoder();
		} catch (Throwable ignored) {
			try {
				return StandardCharsets.ISO_8859_1.newEncoder();
			} catch (Throwable ignored2) {
				return null;
			}
		}
	}

	/**
	 * Backslashes are escaped before quotes. Escaping quotes first would double the backslash that
	 * was just added for each quote.
	 */
	private static String escapeTscString(String text) {
		if (text == null) return "";
		// 换行会结束当前指令行，替换为空格以免后续内容被当作新指令执行。
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", " ").replace("\n", " ");
	}

	private static String normalizeBarcodeType(String raw) {
		// A null type means CODE128. Other names are trimmed and upper-cased, so ean13 maps to
		// EAN13, and any unlisted name, CODE128 included, becomes 128.
		String value = raw == null ? "CODE128" : raw.trim().toUpperCase();
		switch (value) {
			case "CODE39":
				return "39";
			case "CODABAR":
				return "CODA";
			case "EAN13":
				return "EAN13";
			case "EAN8":
				return "EAN8";
			case "UPCA":
				return "UPCA";
			case "UPCE":
				return "UPCE";
			case "ITF":
				return "ITF";
			case "ITF14":
				return "ITF14";
			default:
				return "128";
		}
	}

	/**
	 * A blank value gives empty text, which makes the caller skip the element. Non-Codabar values
	 * are only trimmed.
	 */
	private static String formatBarcodeValueForTsc(String barcodeType, String value) {
		if (value == null || value.trim().isEmpty()) {
			return "";
		}
		String normalized = value.trim();
		if (!"CODA".equalsIgnoreCase(barcodeType)) {
			return normalized;
		}
		String upper = normalized.toUpperCase();
		// A value that, upper-cased, already starts with A-D and ends with T, N, E or * is taken
		// as wrapped and returned upper-cased.
		boolean wrapped = upper.length() > 0 && "ABCD".indexOf(upper.charAt(0)) >= 0
			&& "TNE*".indexOf(upper.charAt(upper.length() - 1)) >= 0;
		if (wrapped) {
			return upper;
		}
		// Otherwise only digits and - $ : / . + are kept and wrapped as A...B, so 12-34x becomes
		// A12-34B. If nothing remains, the trimmed value is returned as it was.
		String payload = normalized.replaceAll("[^0-9\\-$:/.+]", "");
		return payload.isEmpty() ? normalized : ("A" + payload + "B");
	}

	private static String normalizeQrLevel(String raw) {
		// Matching is case-insensitive, and null or anything other than L, M, Q or H becomes M.
		String value = raw == null ? "M" : raw.trim().toUpperCase();
		if ("L".equals(value) || "M".equals(value) || "Q".equals(value) || "H".equals(value)) {
			return value;
		}
		return "M";
	}

	private static int resolveQrModuleSize(double widthCss, double heightCss, int dpi, String value, String level) {
		// Fits the symbol into the smaller side of the box, at least 24 dots. A 96 x 96 px box at
		// 203 dpi is 203 dots, a 30-character value at level M needs 29 modules, and each module
		// is 203 / 29 = 7 dots.
		int widthDots = pxToDots(widthCss, dpi);
		int heightDots = pxToDots(heightCss, dpi);
		int targetSize = Math.max(24, Math.min(widthDots, heightDots));
		int moduleCount = Math.max(21, estimateQrModuleCount(value, level));
		int cellWidth = Math.floorDiv(targetSize, moduleCount);
		// 单码元宽度限制在 3~12 点之间。
		return clamp(cellWidth, 3, 12);
	}

	/**
	 * Picks the smallest version from 1 to 10 whose capacity for the level is at least the
	 * character count and returns its side length 21 + 4 * (version - 1). Longer values are
	 * treated as version 10, which is 57 modules.
	 */
	private static int estimateQrModuleCount(String value, String level) {
		// Length counts Java chars, with a minimum of 1.
		int length = Math.max(1, value == null ? 0 : value.length());
		int[] capacity;
		switch (level) {
			case "L":
				capacity = new int[]{17, 32, 53, 78, 106, 134, 154, 192, 230, 271};
				break;
			case "Q":
				capacity = new int[]{11, 20, 32, 46, 60, 74, 86, 108, 130, 151};
				break;
			case "H":
				capacity = new int[]{7, 14, 24, 34, 44, 58, 64, 84, 98, 119};
				break;
			case "M":
			default:
				capacity = new int[]{14, 26, 42, 62, 84, 106, 122, 152, 180, 213};
				break;
		}
		int version = capacity.length;
		for (int index = 0; index < capacity.length; index++) {
			if (length <= capacity[index]) {
				version = index + 1;
				break;
			}
		}
		return 21 + (version - 1) * 4;
	}

	/**
	 * Converts a design font size to dots (at least 12), divides by the 24-dot base font, then
	 * rounds and clamps to 1-7. At 203 dpi, 14 px is 30 dots, scale 1, and 40 px is 85 dots, scale
	 * 4.
	 */
	private static int resolveTextScale(double fontSizeCss, int dpi) {
		int fontPx = Math.max(12, (int) Math.round(fontSizeCss * dpi / DESIGN_DPI));
		return clamp(fontPx / 24d, 1, 7);
	}

	/**
	 * left uses the element's x as is. center and right subtract an estimated text width from the
	 * box width: with a 406-dot box at x 0 and ABC at scale 1 the estimate is 43 dots, giving x
	 * 181 centred and 355 right-aligned. Text wider than its box starts at the element's x.
	 */
	private static int resolveTextX(String align, double leftCss, double widthCss, int dpi, String text, int fontScale) {
		int left = pxToDots(leftCss, dpi);
		if ("left".equals(align)) return left;

		int widthDots = pxToDots(widthCss, dpi);
		int charWidth = Math.max(24, fontScale * 24);
		int estimatedWidth = estimateTextWidthDots(text, charWidth);
		if ("center".equals(align)) {
			return Math.max(0, left + Math.max(0, widthDots - estimatedWidth) / 2);
		}
		return Math.max(0, left + Math.max(0, widthDots - estimatedWidth - RIGHT_SAFE_MARGIN_DOTS));
	}

	/**
	 * Uses the same estimate as resolveTextX, but with a 2-dot margin, and never returns a
	 * position left of the row start.
	 */
	private static int resolveNutritionValueX(double leftCss, double widthCss, int dpi, String text, int fontScale) {
		int left = pxToDots(leftCss, dpi);
		int widthDots = pxToDots(widthCss, dpi);
		int charWidth = Math.max(24, fontScale * 24);
		int estimatedWidth = estimateTextWidthDots(text, charWidth);
		int rightAligned = left + Math.max(0, widthDots - estimatedWidth - NUTRITION_VALUE_RIGHT_MARGIN_DOTS);
		return Math.max(left, rightAligned);
	}

	/**
	 * Characters above 255 count as one full cell and all others as 0.6 of a cell, so ABC at 24
	 * dots per cell estimates to 43 dots.
	 */
	private static int estimateTextWidthDots(String text, int charWidth) {
		double width = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			width += ch > 255 ? charWidth : charWidth * 0.6d;
		}
		return (int) Math.round(width);
	}

	/**
	 * Rounds half up before clamping, so 1.5 becomes 2 and 1.25 becomes 1.
	 */
	private static int clamp(double value, int min, int max) {
		return Math.max(min, Math.min(max, (int) Math.round(value)));
	}

	/**
	 * Rounds up to the next multiple of 8, with a floor of 8: 0 and 8 give 8, and 13 gives 16.
	 */
	private static int ensureMultipleOf8(int value) {
		int normalized = Math.max(8, value);
		return normalized % 8 == 0 ? normalized : normalized + (8 - normalized % 8);
	}

	/**
	 * Negative coordinates become 0. For example, 14 px at 203 dpi is round(29.6) = 30 dots.
	 */
	private static int pxToDots(double px, int dpi) {
		return Math.max(0, (int) Math.round(px * dpi / DESIGN_DPI));
	}

	/**
	 * y 0 therefore prints 18 dots below the top edge.
	 */
	private static int yDots(double px, int dpi) {
		return Math.max(0, pxToDots(px, dpi) + LABEL_TOP_MARGIN_DOTS);
	}

	/**
	 * mm, cm and px are recognised in any case. Anything else, including inch, is multiplied by
	 * 25.4.
	 */
	private static double toMillimeter(double value, String unit) {
		if ("mm".equalsIgnoreCase(unit)) return value;
		if ("cm".equalsIgnoreCase(unit)) return value * 10d;
		if ("px".equalsIgnoreCase(unit)) return value / DESIGN_DPI * 25.4d;
		return value * 25.4d;
	}

	/**
	 * Rounds to 0.1 mm, half up, so 50.84 becomes 50.8.
	 */
	private static double round1(double value) {
		return Math.round(value * 10d) / 10d;
	}

	private static String formatMm(double value) {
		return String.format(Locale.US, "%.1f", value);
	}

	/**
	 * A missing key gives the fallback, but a present key of any type is stringified. Numbers
	 * therefore come back as text, an empty string is kept instead of the fallback, and an
	 * explicit JSON null becomes the text null.
	 */
	private static String getString(JSONObject object, String key, String fallback) {
		Object value = object.opt(key);
		return value == null ? fallback : String.valueOf(value);
	}

	/**
	 * Numbers are used directly and strings are parsed, so 12 and "12.5" both work. Anything
	 * unparseable, including a JSON null, gives the fallback.
	 */
	private static double getDouble(JSONObject object, String key, double fallback) {
		try {
			Object value = object.opt(key);
			if (value == null) return fallback;
			if (value instanceof Number) return ((Number) value).doubleValue();
			return Double.parseDouble(String.valueOf(value));
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * Booleans are used directly. Any other value counts as true only when its text is true in any
	 * case, so 1 or yes read as false.
	 */
	private static boolean getBoolean(JSONObject object, String key, boolean fallback) {
		try {
			Object value = object.opt(key);
			if (value == null) return fallback;
			if (value instanceof Boolean) return (Boolean) value;
			return Boolean.parseBoolean(String.valueOf(value));
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * 编译结果：除了最终 TSPL 字节流外，还附带统计信息。
	 */
	public static final class BuildResult {
		/**
		 * Command bytes ready to send. All command text is in the printer charset; BITMAP payloads
		 * are raw pixel bytes.
		 */
		public final byte[] bytes;
		/**
		 * Text elements sent as TEXT, plus each TEXT line of the nutrition panels.
		 */
		public final int nativeTextCount;
		/**
		 * Text elements drawn as bitmap patches.
		 */
		public final int rasterTextCount;
		public final int qrCodeCount;
		public final int barcodeCount;
		/**
		 * Bitmap patches built for images, image-like QR sources and rasterized barcodes;
		 * rasterized text is counted in rasterTextCount instead.
		 */
		public final int imagePatchCount;
		public final int lineCount;
		/**
		 * Length of the template's elements array, or 0 when the array is absent.
		 */
		public final int elementCount;

		public BuildResult(byte[] bytes, int nativeTextCount, int rasterTextCount, int qrCodeCount, int barcodeCount, int imagePatchCount, int lineCount, int elementCount) {
			// A null array is replaced by an empty one, so bytes is never null.
			this.bytes = bytes == null ? new byte[0] : bytes;
			this.nativeTextCount = nativeTextCount;
			this.rasterTextCount = rasterTextCount;
			this.qrCodeCount = qrCodeCount;
			this.barcodeCount = barcodeCount;
			this.imagePatchCount = imagePatchCount;
			this.lineCount = lineCount;
			this.elementCount = elementCount;
		}
	}

	/**
	 * 单个位图补丁的打印坐标和单色像素数据。
	 */
	private static final class BitmapPatch {
		/**
		 * Top-left corner in printer dots, with the top margin already included.
		 */
		final int x;
		final int y;
		final MonochromeImage image;

		BitmapPatch(int x, int y, MonochromeImage image) {
			this.x = x;
			this.y = y;
			this.image = image;
		}
	}

	/**
	 * 轻量单色图结构，1 表示黑点，0 表示白点。
	 */
	private static final class MonochromeImage {
		final int width;
		final int height;
		/**
		 * Row-major pixels with width * height entries. When built by bitmapToMonochrome, width is
		 * a multiple of 8.
		 */
		final int[] pixels;

		MonochromeImage(int width, int height, int[] pixels) {
			this.width = width;
			this.height = height;
			this.pixels = pixels;
		}
	}
}
