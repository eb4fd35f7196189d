/*
 * Wraps a Dropbox v2 client: the access token lives in a private SharedPreferences file named by a
 * string resource, init builds dbxClient from it, and the remaining calls use that client.
 * setUserName fetches the account in a background task and reports email and display name through
 * an optional listener, or two empty strings when no token is stored. getList, createFolder and
 * deleteFile call the Dropbox files API synchronously on the calling thread, so they need
 * dbxClient to have been set by init first. Two helpers report the active network's type name and
 * whether Wi-Fi is switched on.
 */
package com.ixvelio.bookmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;

import java.util.ArrayList;

public class clsDropboxUtl {

    /**
     * Preference key under which the access token string is stored and looked up.
     */
    public static String PREF_TOKEN_NAME = "access-token";
    private Context context;
    private String sharedPrefName;
    private SharedPreferences prefs;

    /**
     * Assigned only by init when a token is stored; otherwise it keeps its previous value, which
     * is null until init first succeeds.
     */
    public DbxClientV2 dbxClient;
    /**
     * Reused by every getList call: cleared and refilled each time, so a list returned earlier is
     * overwritten by the next call; set to null after a network failure and recreated on the
     * following call.
     */
    private ArrayList<DropboxEntry> flist;

    public interface OnUserNameChangeListener {
        // リスナーから呼び出すメソッド
        public void onUserNameChange(String email, String displayName);
    }
    /**
     * When null, user name changes are simply not reported.
     */
    private OnUserNameChangeListener mOnUserNameChangeListener = null;

    /**
     * One row of a folder listing; size stays 0 for folders.
     */
    public static class DropboxEntry {
        String name = "";
        long size = 0L;
        Integer filetype = 0; //0:file 1:folder
    }

    clsDropboxUtl(Context inCntx) {
        this.context = inCntx;
        sharedPrefName = inCntx.getResources().getString(R.string.name_dropbox_pref);
        prefs = inCntx.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
    }

    public void setOnUserNameChangeListener(OnUserNameChangeListener listener) {
        mOnUserNameChangeListener = listener;
    }

    public void removeOnUserNameChangeListener() {
        mOnUserNameChangeListener = null;
    }

    /**
     * Without a stored token the existing client is left untouched, but setUserName still runs and
     * reports empty strings.
     */
    public void init() {

        String accessToken = retrieveAccessToken();
        if (accessToken != null) {
            if (dbxClient != null) { //ログイン後はnullにする
                dbxClient = null;
            }
            dbxClient = DropboxClient.getClient(accessToken);
        }
        setUserName();
    }

    //Token exists
    public boolean tokenExists() {
        String accessToken = retrieveAccessToken();
        if ( accessToken != null ) {
            return true;
        }
        return false;
    }

    public String retrieveAccessToken() {

        //Check if there is a token in the SharedPreferences
        String accessToken = prefs.getString(PREF_TOKEN_NAME, null);

        if (accessToken == null) {
            Log.d("AccessToken Status", "No token found");
            return null;
        } else {
            Log.d("AccessToken Status", "Token exists");
            return accessToken;
        }
    }

    /**
     * apply writes asynchronously; SharedPreferences treats a null value as removing the key,
     * after which tokenExists returns false.
     */
    public void setAccessToken(String accessToken) {
        SharedPreferences.Editor edt = prefs.edit();
        edt.putString(PREF_TOKEN_NAME, (accessToken));
        edt.apply();
    }

    /**
     * The account request runs through clsDropboxUserAccountTask, so the listener is called later
     * from onAccountReceived rather than before this method returns.
     */
    public void setUserName() {

        if ( ! tokenExists()) {
            if (mOnUserNameChangeListener != null) {
                mOnUserNameChangeListener.onUserNameChange("", "");
            }
            return;
        }

        new clsDropboxUserAccountTask(dbxClient, new clsDropboxUserAccountTask.TaskDelegate() {
            @Override
            public void onAccountReceived(FullAccount account) {
                //Print account's info
                Log.d("User data", account.getEmail());
                Log.d("User data", account.getName().getDisplayName());
                Log.d("User data", account.getAccountType().name());
                //Set user's info via listener
                if (mOnUserNameChangeListener != null) {
                    mOnUserNameChangeListener.onUserNameChange(account.getEmail(), account.getName().getDisplayName());
                }
            }

            @Override
            public void onError(Exception error) {
                // Failures are only logged; the listener is not called, so it keeps showing
                // whatever it last received.
                Log.d("User data", "Error receiving account details.");
            }
        }).execute();

    }

    /**
     * Follows the cursor with listFolderContinue while getHasMore is true, so all pages land in
     * one list. Returns null on a network failure, while other Dropbox errors return whatever
     * entries were collected before the error.
     */
    public ArrayList<DropboxEntry> getList(String pathname) {

        if (flist == null) {
            flist = new ArrayList<DropboxEntry>();
        } else {
            flist.clear();
        }

        ListFolderResult result;
        try {
            result = dbxClient.files().listFolder(pathname);
            // An empty first page ends the listing without checking getHasMore.
            if (result.getEntries().size() > 0) {
                while (true) {
                    for (Metadata metadata : result.getEntries()) {
                        // 全エントリーの取得
                        DropboxEntry entry = new DropboxEntry();
                        entry.name = metadata.getName();
                        if (metadata instanceof FolderMetadata) {
                            entry.filetype = 1;
                        } else {
                            FileMetadata fm = (FileMetadata) metadata;
                            entry.filetype = 0;
                            entry.size = fm.getSize();
                        }
                        flist.add(entry);
                    }

                    if (!result.getHasMore()) {
                        break;
                    }
                    result = dbxClient.files().listFolderContinue(result.getCursor());
                }
            }
        } catch (NetworkIOException ne) {
            flist = null;
        } catch (DbxException e) {
        }
        return flist;
    }

    /**
     * An empty path or "/" counts as success without any request. Every exception, including one
     * from a null client, is logged and yields false.
     */
    public Boolean createFolder(String inPath) {

        Boolean success = true;

        if ("".equals(inPath) || "/".equals(inPath)) {
            return success;
        }
        success = false;

        try {
            if (dbxClient.files().createFolder(inPath) != null) {
                success = true;
            }
        } catch (CreateFolderErrorException e) {
            e.printStackTrace();
        } catch (NetworkIOException e) {
            e.printStackTrace();
        } catch (DbxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * An empty path or "/" returns true without deleting anything; any exception is logged and
     * yields false.
     */
    public Boolean deleteFile(String inFilePath) {

        Boolean success = true;
        if ("".equals(inFilePath) || "/".equals(inFilePath)) {
            return success;
        }
        success = false;

        try {
            if (dbxClient.files().delete(inFilePath) != null) {
                success = true;
            }
        } catch (NetworkIOException e) {
            e.printStackTrace();
        } catch (DbxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Returns the active network's type name only when it is both available and connected or
     * connecting; every other case gives an empty string, never null.
     */
    public String isInternetConnectEnabled() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return "";
        }
 
        if ( ! activeNetwork.isAvailable() ) return "";
        if ( ! activeNetwork.isConnectedOrConnecting() ) return "";
        return activeNetwork.getTypeName(); //WIFI/mobile
    }

    /**
     * Reports whether the Wi-Fi radio is on, not whether it is connected to a network.
     */
    public Boolean isWifiEnabled() {

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();

    }
}
