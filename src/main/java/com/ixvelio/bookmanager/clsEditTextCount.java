/*
 * Attaches a TextWatcher to an EditText once, at construction, and after every text change tells
 * the current listener whether the field is now empty, passing the EditText back. The watcher
 * itself is never removed; clearing the listener only stops the notifications.
 */
package com.ixvelio.bookmanager;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class clsEditTextCount {

    private EditText et = null;
    private IListenerTextCount listener = null;

    public clsEditTextCount(final EditText et) {
        this.et = et;
        TextWatcher tw = (new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 入力の有無をリスナーへ通知する
                if (listener != null) {
                    // Checks the whole field content after the edit rather than the changed range,
                    // so deleting the last character reports noExistInputText.
                    if (et.getText().toString().equals("")) {
                        listener.noExistInputText(et);
                    } else {
                        listener.ExistInputText(et);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        et.addTextChangedListener(tw);

    }

    public void setListener(IListenerTextCount listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

}
