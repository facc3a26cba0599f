package cn.melneria.r.example;

import cn.melneria.r.client.RClient;
import cn.melneria.r.route.RServer;
import cn.melneria.r.route.Selector;
import cn.melneria.r.util.MemCachedClientFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The library's start: gets a uri twice through RClient, the second answer from memcached.
 * Arguments: memcached host:port, the uri, then the back-end servers' host:port.
 */
public class Example {

	public static void main(String[] args) {
		MemCachedClientFactory factory = new MemCachedClientFactory();
		factory.setPoolName("example");
		// Config takes "servers=host:port"; too few arguments fail at args[0] or args[1].
		factory.setConfig("servers=" + args[0]);
		factory.init();

		List<RServer> servers = new ArrayList<RServer>();
		// Arguments from index 2 on are the back-end servers, tried in this order.
		for (int i = 2; i < args.length; i++)
			servers.add(new RServer(args[i]));
		final Selector<RServer> selector = new Selector<RServer>(servers);

		RClient client = new RClient();
		client.setMemCachedClient(factory.getInstance());
		client.setRoute(uri -> selector);
		client.init();
		try {
			System.out.println("first:  " + client.get(args[1], null, 10, TimeUnit.SECONDS));
			System.out.println("second: " + client.get(args[1], null, 10, TimeUnit.SECONDS));
		} finally {
			// The client is shut down before the pool it uses.
			client.shutdown();
			factory.shutdown();
		}
	}
}
