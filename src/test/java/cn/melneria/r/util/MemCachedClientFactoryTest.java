package cn.melneria.r.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.whalin.MemCached.MemCachedClient;

import org.junit.Test;

public class MemCachedClientFactoryTest {

	@Test
	public void poolIsSetUpFromConfig() {
		MemCachedClientFactory factory = new MemCachedClientFactory();
		factory.setPoolName("factory-test");
		factory.setConfig("servers=127.0.0.1:11211\nweights=1\ninitConn=2\nmaxConn=10\nsocketTO=3000\nmaxBusyTime=30000\nnagle=false");
		factory.init();
		try {
			assertEquals(10, factory.sockIOPool.getMaxConn());
			// maxBusyTime in the config is read back through getMaxBusy.
			assertEquals(30000, factory.sockIOPool.getMaxBusy());
			assertFalse(factory.sockIOPool.getNagle());
			MemCachedClient client = factory.getInstance();
			// nanoTime keeps the key new, so no value from an earlier run is already stored.
			String key = "factory-test-" + System.nanoTime();
			assertTrue(client.set(key, "v1"));
			// add refuses a key that exists, showing set really stored it on the server.
			assertFalse(client.add(key, "v2"));
			assertEquals("v1", client.get(key));
		} finally {
			factory.shutdown();
		}
	}

	@Test
	public void misspelledNameIsRefused() {
		MemCachedClientFactory factory = new MemCachedClientFactory();
		factory.setPoolName("misspelled-test");
		factory.setConfig("severs=127.0.0.1:11211");
		try {
			factory.init();
			fail();
		} catch (IllegalArgumentException ex) {
			// The misspelled key "severs" must appear in the message.
			assertTrue(ex.getMessage(), ex.getMessage().contains("severs"));
		}
	}
}
