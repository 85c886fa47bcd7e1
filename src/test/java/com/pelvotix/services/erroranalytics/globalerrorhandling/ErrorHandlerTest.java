/*
 * Checks that ErrorHandler hands each exception to its notifier as type name, message, one frame
 * per stack element and a printable trace. Only exceptions arriving through uncaughtException are
 * then passed on to the wrapped handler; errors sent through reportError are not.
 */
package com.pelvotix.services.erroranalytics.globalerrorhandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

	@Test
	public void uncaughtExceptionNotifiesThenPassesOnToTheOriginalHandler() throws Exception {
		List<Throwable> passedOn = new ArrayList<>();
		List<Object[]> reports = new ArrayList<>();
		// The wrapped handler only records what it receives, so the test can check what was passed
		// on.
		ErrorHandler handler = new ErrorHandler((thread, throwable) -> passedOn.add(throwable));
		handler.setNotifier((type, message, stacktrace, printable) -> reports.add(new Object[] {type, message, stacktrace, printable}));

		IllegalStateException error = new IllegalStateException("boom");
		// uncaughtException is called directly on the test thread, so no thread really dies.
		handler.uncaughtException(Thread.currentThread(), error);

		assertEquals(1, reports.size());
		assertEquals("java.lang.IllegalStateException", reports.get(0)[0]);
		assertEquals("boom", reports.get(0)[1]);
		@SuppressWarnings("unchecked")
		List<EAStackTraceElement> frames = (List<EAStackTraceElement>) reports.get(0)[2];
		assertEquals(error.getStackTrace().length, frames.size());
		JSONObject top = frames.get(0).toJSON();
		assertEquals("ErrorHandlerTest.java", top.getString("file"));
		// A frame's "method" value is the class name and method name joined by a dot.
		assertEquals(ErrorHandlerTest.class.getName() + ".uncaughtExceptionNotifiesThenPassesOnToTheOriginalHandler", top.getString("method"));
		assertEquals(error.getStackTrace()[0].getLineNumber(), top.getInt("line"));
		// The printable trace starts with the "type: message" line that Throwable.toString gives.
		assertTrue(((String) reports.get(0)[3]).startsWith("java.lang.IllegalStateException: boom"));
		assertEquals(1, passedOn.size());
		assertSame(error, passedOn.get(0));
	}

	@Test
	public void reportedErrorIsNotifiedButNotPassedOn() {
		List<Throwable> passedOn = new ArrayList<>();
		List<String> messages = new ArrayList<>();
		ErrorHandler handler = new ErrorHandler((thread, throwable) -> passedOn.add(throwable));
		handler.setNotifier((type, message, stacktrace, printable) -> messages.add(message));

		handler.reportError(new IllegalStateException("handled"));

		assertEquals(Collections.singletonList("handled"), messages);
		// A reported error reaches only the notifier; the wrapped handler never sees it.
		assertTrue(passedOn.isEmpty());
	}
}
