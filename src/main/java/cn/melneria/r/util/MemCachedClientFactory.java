package cn.melneria.r.util;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

public class MemCachedClientFactory {

	SockIOPool sockIOPool;
	String poolName, config;

	public MemCachedClient getInstance() {
		MemCachedClient mc = new MemCachedClient(poolName);
		mc.setSanitizeKeys(false);
		return mc;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public void init() {
		sockIOPool = SockIOPool.getInstance(poolName);
		ConfigUtils.copyConfig(sockIOPool, config);
		sockIOPool.setFailover(false);
		sockIOPool.setFailback(false);
		sockIOPool.initialize();
	}

	public void shutdown() {
		sockIOPool.shutDown();
	}

}
