/*
 * Converts an HTTP response into a T, possibly throwing IOException.
 */
package cn.melneria.r.client;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface ResponseExtractor<T> {
	T extractData(HttpResponse response) throws IOException;
}
