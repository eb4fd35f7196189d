/*
 * Callbacks that report whether an EditText currently has input, one method for each case.
 */
package com.ixvelio.bookmanager;

import android.widget.EditText;

// clsEditTextCount から入力の有無を受け取る
public interface IListenerTextCount {
    void ExistInputText(EditText et);

    void noExistInputText(EditText et);
}
