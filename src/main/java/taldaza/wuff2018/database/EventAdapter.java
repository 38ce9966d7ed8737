/*
 * Shows a list of events as RecyclerView cards, each with a time range, a name with description
 * and a leader in Russian or English according to the default locale, plus an alarm button. Each
 * view holder owns one FavButtonListener, and onBindViewHolder points it at the event now in that
 * card and refreshes the shared notifyMeAboutCheckedEvents flag from the pr_notify_me preference.
 * A click changes the event's alarm flag, redraws the card, writes the flag through DatabaseHelper
 * and posts an addAlarm or removeAlarm command or a warning on the default EventBus. Binding reads
 * context, which onAttachedToRecyclerView sets.
 */
package taldaza.wuff2018.database;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import taldaza.wuff2018.EventBusCustomCommandEvent;
import taldaza.wuff2018.EventBusMessageEvent;
import taldaza.wuff2018.R;

import org.greenrobot.eventbus.EventBus;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

    private static final String TAG = EventAdapter.class.getSimpleName();

    //ArrayList with eventsList data
    private ArrayList<Event> eventsList;
     //Notifications enabled by user or not
    private Boolean notifyMeAboutCheckedEvents;
    private Context context;


    class EventViewHolder extends RecyclerView.ViewHolder {
        private TextView txtDateTime;
        private TextView txtNoticeBrief;
        private TextView txtLeader;
        /**
         * Created once per holder; assign, called from onBindViewHolder, points it at whichever
         * event the recycled card shows now.
         */
        private FavButtonListener favButtonListener;
        private Button btnAlarm;

        EventViewHolder(View view) {
            super(view);
            txtDateTime = view.findViewById(R.id.txt_date_time);
            txtNoticeBrief = view.findViewById(R.id.txt_notice_brief);
            txtLeader = view.findViewById(R.id.txt_notice_file_path);
            btnAlarm = view.findViewById(R.id.btn_alarm);
            favButtonListener = new FavButtonListener();
            btnAlarm.setOnClickListener(favButtonListener);
        }
    }


    private class FavButtonListener implements View.OnClickListener {

        private Event event;

        @Override
        public void onClick(final View v) {
            //only set alarm or show message or both (depending on notify me option enabled or not)
            if (notifyMeAboutCheckedEvents) {
                // The preference is in minutes and is turned into milliseconds; the default 5
                // gives 300000.
                long millisecondsOffsetBeforeAlarmTime = PreferenceManager.getDefaultSharedPreferences(v.getContext()).getInt("pr_minutes_before_notify", 5) * 60000;
                // Trace: an event starting at 18:00 with 5 minutes gives an alarm time of 17:55,
                // so a click at 17:56 takes this branch. An unparsable starttime makes
                // getAlarmTimeInMillis return 0, so the difference is negative and the event
                // counts as passed.
                if ((getAlarmTimeInMillis(event.starttime) - millisecondsOffsetBeforeAlarmTime) < System.currentTimeMillis()) {
                    // The warning is posted only when no alarm was set; a card whose flag is still
                    // 1 is just cleared, with no message.
                    if (event.alarm == 0) EventBus.getDefault().post(new EventBusMessageEvent("alarms-event-already-passed-warn-user"));
                    //otherwise it could lead to unwilling multiplying of the same messages
                    int position = eventsList.indexOf(event);
                    // A passed event cannot keep an alarm flag, so the flag is forced to 0, the
                    // card redrawn and the value stored.
                    event.alarm = 0;
                    EventAdapter.this.notifyItemChanged(position);
                    DatabaseHelper.getInstance(v.getContext()).updateAlarmFieldByServid(event);  //write alarm value to db
                } else { //event is currently checked, not passed yet
                    int position = eventsList.indexOf(event);
                    // Flips the flag: 1 becomes 0 and any other value becomes 1.
                    if (event.alarm == 1) {
                        event.alarm = 0;
                    } else {
                        event.alarm = 1;
                    }
                    EventAdapter.this.notifyItemChanged(position);
                    DatabaseHelper.getInstance(v.getContext()).updateAlarmFieldByServid(event);  //write alarm value to db
                    // The flag is stored before either command is posted; exactly one of the two
                    // posts fires, carrying the servid.
                    if (event.alarm == 1) EventBus.getDefault().post(new EventBusCustomCommandEvent("addAlarm",event.servid));
                    if (event.alarm == 0) EventBus.getDefault().post(new EventBusCustomCommandEvent("removeAlarm",event.servid));
                }
            } else {
                // With notifications off the flag stays as it is and only a warning is posted.
                EventBus.getDefault().post(new EventBusMessageEvent("alarms-disabled-warn-user"));
            }
        }

        /**
         * Called on every bind, so a recycled holder's listener never acts on the event it showed
         * before.
         */
        public void assign(Event event) {
            this.event = event;
        }

    }

    public EventAdapter(ArrayList<Event> eventsList) {
        this.eventsList = eventsList;
    }

    @Override
    public EventAdapter.EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_item, parent, false);
        return new EventViewHolder(view);
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept here because onBindViewHolder reads preferences through it and gets no other
        // context.
        context = recyclerView.getContext();
    }

    /**
     * Both strings are parsed before either is formatted, so if either fails the result is just "
     * - ". A start at 09:05 and an end at 10:30 give the day, the month name in the default
     * locale's language, then "9:05 - 10:30"; the end shows only the time.
     */
    private String formatDateTime(String takenDTstart, String takenDTend) {
        String formattedDTstart = "";
        String formattedDTend = "";
        Date tempDTstart;
        Date tempDTend;

        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            tempDTstart = sdf.parse(takenDTstart);
            tempDTend = sdf.parse(takenDTend);
            SimpleDateFormat startFormatter = new SimpleDateFormat("dd MMMM H:mm", Locale.getDefault());
            formattedDTstart = startFormatter.format(tempDTstart);
            SimpleDateFormat endFormatter = new SimpleDateFormat("H:mm", Locale.getDefault());
            formattedDTend = endFormatter.format(tempDTend);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDTstart + " - " + formattedDTend;
    }


    /**
     * Binds an event to its card in the recycler view
     * @param viewHolder - view holder of the card
     * @param position - position of the event
     */
    @Override
    public void onBindViewHolder(EventAdapter.EventViewHolder viewHolder, int position) {

        String dateDurationTrimmed = formatDateTime(eventsList.get(position).starttime, eventsList.get(position).endtime);

        viewHolder.txtDateTime.setText(dateDurationTrimmed);

        //check language and assign in accordance with result
        if (Locale.getDefault().getLanguage().equals("ru")) {   //current lang is ru
            // A default language of ru picks the Russian fields; any other language uses the en
            // fields.
            viewHolder.txtNoticeBrief.setText(eventsList.get(position).eventname + " - " + eventsList.get(position).eventdesc);
            viewHolder.txtLeader.setText(eventsList.get(position).leader);
        } else {
            viewHolder.txtNoticeBrief.setText(eventsList.get(position).eventnameen + " - " + eventsList.get(position).eventdescen);
            viewHolder.txtLeader.setText(eventsList.get(position).leaderen);
        }

        // Read again on each bind, so a changed setting shows once cards are rebound; clicks use
        // the value from the most recent bind.
        notifyMeAboutCheckedEvents = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pr_notify_me", false);

        if (notifyMeAboutCheckedEvents) {

            Event event = eventsList.get(position);

            // A flag of 1 shows the enabled icon; any other value shows the disabled one.
            if (event.alarm == 1) {
                viewHolder.btnAlarm.setBackgroundResource(R.drawable.alarm_enabled);
            } else {
                viewHolder.btnAlarm.setBackgroundResource(R.drawable.alarm_disabled);
            }

            viewHolder.favButtonListener.assign(event);
        } else {
            // With notifications off every card shows the disabled icon, also a recycled one.
            Event event = eventsList.get(position);
            viewHolder.btnAlarm.setBackgroundResource(R.drawable.alarm_disabled);
            viewHolder.favButtonListener.assign(event);
        }
    }

    @Override
    public int getItemCount() {
        return eventsList.size();
    }

    /**
     * Parses in the default time zone and returns epoch milliseconds; on a parse error it returns
     * 0.
     */
    private long getAlarmTimeInMillis(String takenDTString) {
        String alarmTimeInMilliseconds = "0";
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            Date alarmTime = sdf.parse(takenDTString);
            alarmTimeInMilliseconds = String.valueOf(alarmTime.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Long.valueOf(alarmTimeInMilliseconds);
    }
}
