/*
 * Shows the choices after a recording finishes: save it with a comment, record again, or cancel.
 * Save writes the cached recording to files through CacheManager, sends a local broadcast that the
 * records changed, and opens the PDF viewer for the saved ECG. Rewrite and cancel first discard
 * the cache. Every path ends in either a fresh EcgFragment or MainActivity's initial fragment.
 */
package ru.renmeto.ecgmob.ui;

import android.app.Fragment;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.api.Ecg;
import ru.renmeto.ecgmob.api.SyncManager;
import ru.renmeto.ecgmob.utils.CacheManager;

@EFragment(R.layout.fragment_ecg_finished)
public class EcgFinishedFragment extends Fragment {

    @ViewById(R.id.comment)
    EditText comment;

    @FragmentArg("contractId")
    Integer contractId;

    @FragmentArg("agentToken")
    String agentToken;

    @App
    MyApplication app;

    @Bean
    CacheManager cacheManager;

    @Click(R.id.save)
    void saveClicked() {
        // The button is looked up in the activity, not the fragment view. If it is not found, the
        // click does nothing at all: nothing is saved and no broadcast is sent.
        Button button = getActivity().findViewById(R.id.save);
        if (button != null) {
            // The button is disabled while the save runs and enabled again before leaving the
            // screen.
            button.setEnabled(false);
            Log.i("FINISHED_ECG", "Saving ecg with comment: " + comment.getText().toString());
            Ecg ecg = cacheManager.saveDataToFiles(comment.getText().toString());
            // The broadcast goes out even when the save returns null.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(SyncManager.RECORDS_CHANGE_BROADCAST));
            // With no Ecg returned, there is no file to show, so the PDF viewer is skipped.
            if (ecg == null) {
                button.setEnabled(true);
                goToArchive();
                return;
            }
            PdfDisplayerActivity_.intent(this)
                    .ecgFilename(ecg.getFilename())
                    .contractId(contractId)
                    .agentToken(agentToken)
                    .start();

            button.setEnabled(true);
            goToArchive();
        }
    }

    @Click(R.id.rewrite)
    void rewriteClicked() {
        // The cache is cleaned first, so the new EcgFragment records from scratch with the same
        // contract and token.
        cacheManager.clean();
        EcgFragment fragment = EcgFragment_.builder().contractId(contractId).agentToken(agentToken).build();
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, "EcgFragment")
                .commit();
    }

    @Click(R.id.cancel)
    void cancelClicked() {
        cacheManager.clean();
        goToArchive();
    }

    /**
     * This casts the host activity to MainActivity, so this fragment only works inside that
     * activity.
     */
    private void goToArchive() {
        ((MainActivity) getActivity()).setInitialFragment();
    }

}
