/*
 * Stores content under a uri and key with timing values, and looks it up again.
 */
package cn.melneria.r.client;

public interface RClientHelper {
	void update(String uri, String key, String content, long resourceTimeMillis, long cacheLifeMillis);

	R get(String uri, String key);
}
