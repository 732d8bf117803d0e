package ru.renmeto.ecgmob.ui;

import android.app.Activity;
import android.content.Intent;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

import ru.renmeto.ecgmob.R;

/**
 * How to put the monitor on; the button opens the main screen in place of the screens before it.
 */
@EActivity(R.layout.activity_instruction)
public class InstructionActivity extends Activity {

    @Click(R.id.start)
    void startClicked() {
        MainActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .start();
    }
}
