package com.midarex.nativeprinter.template;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: does a calling app's part, with Robolectric as the Android host. It reads a template
 * and its data, compiles them to TSPL, writes the bytes to a file and prints the counts.
 *
 * mvn -q test -Dtest=PrintLabelExample [-Dtemplate=... -Ddata=... -Doutput=... -Ddpi=203 -Dcopies=1]
 */
@RunWith(RobolectricTestRunner.class)
public class PrintLabelExample {
	@Test
	public void printLabel() throws Exception {
		String template = Files.readString(Paths.get(System.getProperty("template", "examples/label-template.json")), StandardCharsets.UTF_8);
		String data = Files.readString(Paths.get(System.getProperty("data", "examples/label-data.json")), StandardCharsets.UTF_8);
		Path output = Paths.get(System.getProperty("output", "target/label.tspl"));
		NativeTemplateCommandBuilder.BuildResult result = NativeTemplateCommandBuilder.buildWithStats(
			template, data, Integer.getInteger("dpi", 203), Integer.getInteger("copies", 1));
		Files.write(output, result.bytes);
		System.out.println("Wrote " + result.bytes.length + " bytes to " + output.toAbsolutePath());
		System.out.println("elements " + result.elementCount
			+ ", native text " + result.nativeTextCount
			+ ", raster text " + result.rasterTextCount
			+ ", QR codes " + result.qrCodeCount
			+ ", barcodes " + result.barcodeCount
			+ ", image patches " + result.imagePatchCount
			+ ", lines " + result.lineCount);
	}
}
