package cn.melneria.r.route;

/**
 * The route table: the servers that serve a uri, handed in by the library's caller. null means no
 * routing, the uri is requested as it is.
 */
public interface Route {
	Selector<RServer> route(String uri);
}
