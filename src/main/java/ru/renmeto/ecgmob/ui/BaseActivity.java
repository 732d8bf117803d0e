package ru.renmeto.ecgmob.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import ru.renmeto.ecgmob.R;

/**
 * An activity that can cover itself with a loading dialog while a request runs.
 */
public class BaseActivity extends Activity {

    private ProgressDialog loadingDialog;

    void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
