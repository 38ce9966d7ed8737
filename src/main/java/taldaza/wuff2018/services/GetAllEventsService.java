/*
 * Downloads the full event list from the server and inserts each event into the local database,
 * with no comparison against stored rows. onStartJob posts "get-all-events-started" on EventBus,
 * sends a "getAllEvents" POST to the URL in "pr_server_url", and keeps the job open. The response
 * handler then posts "get-all-events-done" after storing every event, or "get-all-events-error" on
 * a parse or network failure, and finishes the job in both cases.
 */
package taldaza.wuff2018.services;

import android.content.Context;
import android.preference.PreferenceManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import taldaza.wuff2018.EventBusMessageEvent;
import taldaza.wuff2018.database.DatabaseHelper;
import taldaza.wuff2018.database.Event;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllEventsService extends JobService {

    private static final String TAG = "GetAllEventsService";

    @Override
    public boolean onStartJob(final JobParameters params) {

        // Posted before the request, so listeners hear of the start even when the request fails.
        EventBus.getDefault().post(new EventBusMessageEvent("get-all-events-started"));
        getAllEventsRecordsFromServer(params);
        // The job stays open until a callback reports it finished with jobFinished.
        return true;
    }

    /**
     * Unlike the sync job, the request carries no local state, only the command.
     */
    public void getAllEventsRecordsFromServer(final JobParameters params) {

        final Context context = getApplicationContext();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("command", "getAllEvents");
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        client.post(PreferenceManager.getDefaultSharedPreferences(context).getString("pr_server_url", "https://events.example/WUFF2018/json.php"), requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseString) {

                try {
                    // Store every event returned by the server

                    JSONArray returnedJSONArray = new JSONArray(new String(responseString));

                    // Prints the number of returned events to standard output.
                    System.out.println(returnedJSONArray.length());

                    for (int i = 0; i < returnedJSONArray.length(); i++) {
                        // A missing field throws JSONException partway through, so events earlier
                        // in the array stay stored while the error message is posted.
                        JSONObject tmp = (JSONObject) returnedJSONArray.get(i);
                        Event tmpEvent = new Event();
                        tmpEvent.servid = Integer.parseInt(tmp.get("servid").toString());
                        tmpEvent.eventname = tmp.get("eventname").toString();
                        tmpEvent.eventnameen = tmp.get("eventnameen").toString();
                        tmpEvent.eventdesc = tmp.get("eventdesc").toString();
                        tmpEvent.eventdescen = tmp.get("eventdescen").toString();
                        tmpEvent.starttime = tmp.get("starttime").toString();
                        tmpEvent.endtime = tmp.get("endtime").toString();
                        tmpEvent.leader = tmp.get("leader").toString();
                        tmpEvent.leaderen = tmp.get("leaderen").toString();
                        tmpEvent.permanent = Integer.parseInt(tmp.get("permanent").toString());
                        tmpEvent.lastmodified = tmp.get("lastmodified").toString();

                        // No check for an existing servid is made here before addEvent.
                        databaseHelper.addEvent(tmpEvent);
                    }

                    // Report download is done
                    EventBus.getDefault().post(new EventBusMessageEvent("get-all-events-done"));

                } catch (JSONException jex) {
                    jex.printStackTrace();
                    EventBus.getDefault().post(new EventBusMessageEvent("get-all-events-error"));
                }
                // Finishes the job without rescheduling after both the done path and the error
                // path.
                jobFinished(params, false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // Inform that service failed
                EventBus.getDefault().post(new EventBusMessageEvent("get-all-events-error"));
                jobFinished(params, false);
            }
        });
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not retried.
        return false;
    }
}
