/*
 * Checks how BaseBarcodeResult splits a code string into template ID, certificate serial,
 * signature and content at fixed offsets. Both layouts put a one-char lead and a 4-char template
 * ID first and a 96-char signature after the serial; V1 has a 16-char serial and V2 a 20-char one,
 * chosen by a boolean or by a format object.
 */
package cn.org.bjca.anysign.android.issue.modules.barcode.bjca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BaseBarcodeResultTest {

	private static String repeat(char c, int count) {
		char[] chars = new char[count];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	@Test
	public void v1AndV2SplitTheBlocksAtTheirOffsets() {
		String signature = repeat('S', 96);
		BaseBarcodeResult v1 = new BaseBarcodeResult();
		// V1 offsets: template ID at 1 to 4, serial at 5 to 20, signature at 21 to 116, content
		// from 117.
		assertTrue(v1.parseFromStr("1T001" + repeat('1', 16) + signature + "content", false));
		assertEquals("T001", v1.getTemplateID());
		assertEquals(repeat('1', 16), v1.getCertSerial());
		assertEquals(signature, v1.getSignData());
		assertEquals("content", v1.getOriginData());

		BaseBarcodeResult v2 = new BaseBarcodeResult();
		String content = repeat('c', 200);
		// V2's longer serial moves the signature to 25 to 120 and the content to 121.
		assertTrue(v2.parseFromStr("1T004" + repeat('2', 20) + signature + content, true));
		assertEquals("T004", v2.getTemplateID());
		assertEquals(repeat('2', 20), v2.getCertSerial());
		assertEquals(signature, v2.getSignData());
		assertEquals(content, v2.getOriginData());
		assertEquals(5, v2.getBlocksCount());
	}

	@Test
	public void eachResultReadsWithTheFormatItWasParsedWith() {
		String signature = repeat('S', 96);
		BaseBarcodeResult v1 = new BaseBarcodeResult();
		// The same strings parsed with format objects; reading both afterwards shows each result
		// keeps the offsets of its own format.
		assertTrue(v1.parseFromStr("1T001" + repeat('1', 16) + signature + "content", new BarcodeFormatV1()));
		BaseBarcodeResult v2 = new BaseBarcodeResult();
		assertTrue(v2.parseFromStr("1T004" + repeat('2', 20) + signature + "content", new BarcodeFormatV2()));

		assertEquals(repeat('1', 16), v1.getCertSerial());
		assertEquals(signature, v1.getSignData());
		assertEquals("content", v1.getOriginData());
		assertEquals(repeat('2', 20), v2.getCertSerial());
	}

	@Test
	public void inputShorterThanTheContentOffsetIsRefused() {
		BaseBarcodeResult result = new BaseBarcodeResult();
		// One signature char short, 116 chars against V1's content offset of 117, so parsing fails
		// and no field is set.
		assertFalse(result.parseFromStr("1T001" + repeat('1', 16) + repeat('S', 95), false));
		assertNull(result.getTemplateID());
		// Likewise 120 chars against V2's offset of 121.
		assertFalse(result.parseFromStr("1T004" + repeat('2', 20) + repeat('S', 95), true));
	}
}
