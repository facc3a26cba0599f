package cn.melneria.r.client;

public class R {
	long now;
	public long resourceTimeMillis;
	public long cacheLifeMillis;
	public String content = RClient.BLANK;

	public R() {
	}

	public R(long resourceTimeMillis, long cacheLifeMillis, String content) {
		this.now = System.currentTimeMillis();
		this.resourceTimeMillis = resourceTimeMillis;
		this.cacheLifeMillis = cacheLifeMillis;
		this.content = content;
	}

	public String mcContent() {
		return now / 1000 + "-" + lifeMillis() / 1000 + ',' + content;
	}

	public long lifeMillis() {
		return resourceTimeMillis + cacheLifeMillis - now;
	}

	public static final R BLANK_R = new R() {
		@Override
		public String mcContent() {
			return RClient.CACHE_BLANK;
		}

		@Override
		public long lifeMillis() {
			return 0;
		}
	};
}
