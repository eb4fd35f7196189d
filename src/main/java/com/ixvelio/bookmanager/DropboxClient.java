/*
 * Builds a Dropbox API v2 client for an access token, with a fixed client identifier and the
 * device's default locale in the request configuration.
 */
package com.ixvelio.bookmanager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import java.util.Locale;

public class DropboxClient {
    public static DbxClientV2 getClient(String accessToken){
        // Create Dropbox client
        DbxRequestConfig config = new DbxRequestConfig("dropbox/manager-series", Locale.getDefault().toString());
        return new DbxClientV2(config, accessToken);
    }
}
