/*
 * Row view for one ECG record, showing its formatted time, comment, heart rate and duration. Its
 * text views are filled in by EcgItem_ before bind is used.
 */
package ru.renmeto.ecgmob.ui.views;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.api.Ecg;
import ru.renmeto.ecgmob.utils.TimeManager;

@EViewGroup(R.layout.item_record)

public class EcgItem extends RelativeLayout {

    @ViewById(R.id.time) TextView time;
    @ViewById(R.id.comment) TextView comment;
    @ViewById(R.id.period) TextView period;
    @ViewById(R.id.pulse) TextView pulse;

    @App MyApplication app;

    public EcgItem(Context context) {
        super(context);
    }

    public void bind(Ecg ecg) {
        time.setText(TimeManager.getTime(ecg.getDateTime()));
        comment.setText(ecg.getComment());
        // The ints are turned into strings because TextView.setText(int) would treat the number as
        // a string resource id.
        pulse.setText(Integer.toString(ecg.getHeartRate()));
        period.setText(Integer.toString(ecg.getDuration()));
    }
}
