package cn.melneria.r.client;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

public interface RequestCallback {
	/** Gives the application code a chance to prepare the request. */
	void doWithRequest(HttpUriRequest req) throws IOException;
}
