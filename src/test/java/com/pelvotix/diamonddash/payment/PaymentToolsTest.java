/*
 * Checks the PaymentTools helpers that read a response code from a Bundle or an Intent and
 * describe a code. A missing RESPONSE_CODE reads as 0, an int or long is taken as its value, and
 * any other type yields -1008. Descriptions have the form "code: text", with "Unknown" for codes
 * outside the table.
 */
package com.pelvotix.diamonddash.payment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentToolsTest {

	@Test
	public void responseCodesAreReadAsIntegerOrLongWithMissingAsOkAndOtherTypesAsUnknown() {
		Bundle bundle = new Bundle();
		assertEquals(0, PaymentTools.getGoogleResponseCodeFromBundle(bundle));
		bundle.putInt("RESPONSE_CODE", 7);
		assertEquals(7, PaymentTools.getGoogleResponseCodeFromBundle(bundle));
		// putLong replaces the int under the same key, and the long 4 is read back as the int 4.
		bundle.putLong("RESPONSE_CODE", 4L);
		assertEquals(4, PaymentTools.getGoogleResponseCodeFromBundle(bundle));
		bundle.putString("RESPONSE_CODE", "4");
		assertEquals(-1008, PaymentTools.getGoogleResponseCodeFromBundle(bundle));

		assertEquals(0, PaymentTools.getGoogleResponseCodeFromIntent(new Intent()));
		assertEquals(1, PaymentTools.getGoogleResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", 1L)));
		assertEquals(-1008, PaymentTools.getGoogleResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", "1")));
	}

	@Test
	public void responseDescriptionsCoverTheStoreAndTheModuleCodes() {
		assertEquals("0: OK", PaymentTools.getGoogleResponseDesc(0));
		assertEquals("8: Item not owned", PaymentTools.getGoogleResponseDesc(8));
		// 9 and -2 have no entry and fall back to "Unknown"; -1008 and -1009 each have their own
		// text.
		assertEquals("9: Unknown", PaymentTools.getGoogleResponseDesc(9));
		assertEquals("-2: Unknown", PaymentTools.getGoogleResponseDesc(-2));
		assertEquals("-1001: Remote exception during operation", PaymentTools.getGoogleResponseDesc(-1001));
		assertEquals("-1008: Unknown error", PaymentTools.getGoogleResponseDesc(-1008));
		assertEquals("-1009: Unknown Response Error", PaymentTools.getGoogleResponseDesc(-1009));
	}
}
