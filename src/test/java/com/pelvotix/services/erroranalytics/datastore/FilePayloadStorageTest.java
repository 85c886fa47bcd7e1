/*
 * Tests FilePayloadStorage against a real temporary folder. The tests cover the round trip of
 * store, getAll and delete, files it does not recognise, files held under FileLock's write lock by
 * another thread, and whether reading leaks open file descriptors.
 */
package com.pelvotix.services.erroranalytics.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvotix.services.erroranalytics.Endpoint;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilePayloadStorageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dataDir() {
		// The tests expect storage to write into this subfolder of the root they pass in; it is
		// used to check the files on disk directly.
		return new File(folder.getRoot(), "ea_cache_android");
	}

	private Map<String, StoredPayload> byContent(Set<StoredPayload> payloads) {
		// Keys are the payload contents, so each test stores distinct contents; equal contents
		// would collapse into one entry.
		Map<String, StoredPayload> map = new HashMap<>();
		for (StoredPayload payload : payloads) {
			map.put(payload.getContent(), payload);
		}
		return map;
	}

	@Test
	public void storeGetAllAndDeleteKeepEachEndpoint() {
		FilePayloadStorage storage = new FilePayloadStorage(folder.getRoot().getPath());
		assertTrue(storage.getAll().isEmpty());

		storage.store("{\"s\":1}", Endpoint.Start);
		storage.store("{\"e\":1}", Endpoint.Error);

		Map<String, StoredPayload> stored = byContent(storage.getAll());
		assertEquals(2, stored.size());
		assertEquals(Endpoint.Start, stored.get("{\"s\":1}").getEndpoint());
		assertEquals(Endpoint.Error, stored.get("{\"e\":1}").getEndpoint());
		// The handle is the payload's file name, and error payloads are named with the "error-"
		// prefix.
		assertTrue(((String) stored.get("{\"e\":1}").getHandle()).startsWith("error-"));

		storage.delete(stored.get("{\"s\":1}"));
		assertEquals(Collections.singleton("{\"e\":1}"), byContent(storage.getAll()).keySet());
		// Deleting the start payload also removed its file, so only the error file is left.
		assertEquals(1, dataDir().list().length);
	}

	@Test
	public void fileWithUnknownPrefixIsSkippedAndKept() throws Exception {
		FilePayloadStorage storage = new FilePayloadStorage(folder.getRoot().getPath());
		storage.store("x", Endpoint.Error);
		// A file whose name prefix matches no endpoint is added beside a real payload.
		File strange = new File(dataDir(), "crash-1234");
		try (FileWriter writer = new FileWriter(strange)) {
			writer.write("y");
		}

		Set<StoredPayload> all = storage.getAll();

		assertEquals(1, all.size());
		assertEquals("x", all.iterator().next().getContent());
		// getAll skips the unknown file but does not delete it.
		assertTrue(strange.exists());
	}

	@Test
	public void fileLockedByAnotherThreadIsSkippedByGetAllAndDelete() throws Exception {
		FilePayloadStorage storage = new FilePayloadStorage(folder.getRoot().getPath());
		storage.store("locked", Endpoint.Start);
		StoredPayload payload = storage.getAll().iterator().next();
		String filename = (String) payload.getHandle();

		// held tells the test that the other thread owns the write lock, and release tells that
		// thread to let go.
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			FileLock.acquireWriteLock(filename);
			held.countDown();
			try {
				release.await();
			} catch (InterruptedException ignored) {
			}
			FileLock.unlockWriteLock(filename);
		});
		holder.start();
		held.await();

		// While another thread holds the write lock, getAll leaves the file out, and delete leaves
		// it on disk.
		assertTrue(storage.getAll().isEmpty());
		storage.delete(payload);
		assertTrue(new File(dataDir(), filename).exists());

		release.countDown();
		holder.join();
		// Once the lock is released, the same payload is listed again and can be deleted.
		assertEquals(1, storage.getAll().size());
		storage.delete(payload);
		assertTrue(storage.getAll().isEmpty());
	}

	@Test
	public void getAllClosesEveryFileItReads() {
		// On Linux, /proc/self/fd has one entry per descriptor this process has open.
		File fds = new File("/proc/self/fd");
		FilePayloadStorage storage = new FilePayloadStorage(folder.getRoot().getPath());
		storage.store("x", Endpoint.Error);
		int open = fds.list().length;

		for (int i = 0; i < 50; i++) {
			assertEquals(1, storage.getAll().size());
		}

		// A leak of one descriptor per read would add 50 across the loop; the margin of 10 allows
		// for unrelated descriptors.
		assertTrue(fds.list().length < open + 10);
	}
}
