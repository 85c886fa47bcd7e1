/*
 * Drives the error analytics pieces together under Robolectric, with no assertions and only
 * printed output. A start payload is stored first. An ErrorHandler wrapping the previous default
 * handler is then installed for the process, with a notifier that turns each report into JSON and
 * stores it under Endpoint.Error. One error is reported directly and one escapes a worker thread.
 * Everything stored is then listed and deleted.
 */
package com.pelvotix.services.erroranalytics;

import com.pelvotix.services.erroranalytics.datastore.FilePayloadStorage;
import com.pelvotix.services.erroranalytics.datastore.StoredPayload;
import com.pelvotix.services.erroranalytics.globalerrorhandling.EAStackTraceElement;
import com.pelvotix.services.erroranalytics.globalerrorhandling.ErrorHandler;
import com.pelvotix.services.erroranalytics.payload.data.AppInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the error analytics library as its caller would: ErrorHandler installed as the default
 * handler with a notifier that stores each report through FilePayloadStorage, then the stored
 * payloads listed, read and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorAnalyticsExample {

	@Test
	public void run() throws Exception {
		// Payload files go under the Robolectric application's cache directory.
		String cacheDir = RuntimeEnvironment.getApplication().getCacheDir().getPath();
		FilePayloadStorage storage = new FilePayloadStorage(cacheDir);
		storage.store(new AppInfo("1.0", "22", "com.pelvotix.diamonddash").toJSON().toString(), Endpoint.Start);

		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		ErrorHandler handler = new ErrorHandler(original);
		// The try/catch turns any failure in building or storing the report into an unchecked
		// exception, so the lambda needs no throws clause.
		handler.setNotifier((type, message, stacktrace, printable) -> {
			try {
				JSONArray frames = new JSONArray();
				for (EAStackTraceElement frame : stacktrace) {
					frames.put(frame.toJSON());
				}
				JSONObject report = new JSONObject().put("type", type).put("message", message)
						.put("frames", frames).put("trace", printable);
				storage.store(report.toString(), Endpoint.Error);
				System.out.println("notifier stored " + type + ": " + message + " (" + stacktrace.size() + " frames)");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Thread.setDefaultUncaughtExceptionHandler(handler);
		// The finally block puts the previous default handler back even if reporting throws, so
		// later code in the same JVM is not routed through this notifier.
		try {
			// reportError sends the exception through the notifier without any thread dying.
			handler.reportError(new IllegalStateException("reported by the game"));
			Thread worker = new Thread(() -> {
				// The worker sets no handler of its own, so this exception goes to the process
				// default, the ErrorHandler installed above.
				throw new ArithmeticException("uncaught on a worker thread");
			}, "worker");
			worker.start();
			// join() waits until the worker's uncaught exception has been handled, so its report
			// is stored before the payloads are read.
			worker.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}

		// Three payloads are expected here: the start payload and the two error reports.
		for (StoredPayload payload : storage.getAll()) {
			String content = payload.getContent();
			System.out.println("stored " + payload.getEndpoint() + " payload " + payload.getHandle() + ": "
					+ (content.length() > 120 ? content.substring(0, 120) + "..." : content));
			storage.delete(payload);
		}
		// Every payload was deleted in the loop above, so this should print 0.
		System.out.println("payloads left after delete: " + storage.getAll().size());
	}
}
