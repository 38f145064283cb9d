package com.evdefen.android.apps.evdefen.ssl;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client every server call goes through.
 */
public class MyHttpClient extends DefaultHttpClient {
}
