/*
 * Fetches the signed-in Dropbox account on a background thread and reports back on the main
 * thread. A DbxException caught in doInBackground is stored in the error field. onPostExecute then
 * calls onError with it, or onAccountReceived when no error was stored.
 */
package com.ixvelio.bookmanager;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

// Dropboxのアカウント情報取得
public class clsDropboxUserAccountTask extends AsyncTask<Void, Void, FullAccount> {

    private DbxClientV2 dbxClient;
    private TaskDelegate delegate;
    private Exception error;

    public interface TaskDelegate {
        void onAccountReceived(FullAccount account);
        void onError(Exception error);
    }

    clsDropboxUserAccountTask(DbxClientV2 dbxClient, TaskDelegate delegate) {
        this.dbxClient = dbxClient;
        this.delegate = delegate;
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            // アカウント情報の取得
            return dbxClient.users().getCurrentAccount();
        } catch (DbxException e) {
            // The stored exception decides which delegate method onPostExecute calls, since the
            // account is null in this case.
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(FullAccount account) {
        super.onPostExecute(account);
        if (error == null) {
            delegate.onAccountReceived(account);
        } else {
            delegate.onError(error);
        }
    }
}
