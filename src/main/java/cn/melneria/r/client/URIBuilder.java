/*
 * Builds a query URL: callers start with a static uri factory, chain param or resultEncoding to
 * collect name/value pairs, then build form-encodes them in the chosen charset after a '?'.
 */
package cn.melneria.r.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class URIBuilder {

    /**
     * Charset build uses for percent-encoding; gbk unless the two-argument factory overrides it.
     */
    String encoding = "gbk";

    String baseUri;

    List<NameValuePair> formparams = new ArrayList<NameValuePair>();

    private URIBuilder(String baseUri) {
        this.baseUri = baseUri;
    }

    private URIBuilder(String baseUri, String encoding) {
        this.baseUri = baseUri;
        this.encoding = encoding;
    }

    public static URIBuilder uri(String baseUri) {
        return new URIBuilder(baseUri);
    }

    public static URIBuilder uri(String baseUri, String encoding) {
        URIBuilder ub = new URIBuilder(baseUri, encoding);
        // The request charset is also sent as req-enc, so it comes first in the query.
        ub.param("req-enc", encoding);
        return ub;
    }

    public URIBuilder resultEncoding(String encoding) {
        return param("resp-enc", encoding);
    }

    public String build() {
        String params = URLEncodedUtils.format(formparams, encoding);
        // With no pairs the result still ends in '?', e.g. "/s" becomes "/s?".
        return baseUri + '?' + params;
    }

    public URIBuilder param(String name, Object value) {
        // Null values are skipped; repeated names are all kept in call order.
        if (value != null) {
            formparams.add(new BasicNameValuePair(name, String.valueOf(value)));
        }
        return this;
    }

}
