package com.lanmetra.util.http;

import java.util.List;

import org.apache.http.Header;

/**
 * What an HttpTask sends besides the URL. A null method means GET. The headers are sent after
 * NetworkUtil's global ones, so they win on a same-name clash; authorization, when set, is the
 * value of the Authorization header (for example "Bearer abc").
 */
public class HttpOptions {

	public String method = "GET";
	public String contentType = null;
	public byte[] body = null;
	public List<Header> headers = null;
	public String authorization = null;
}
