package taldaza.wuff2018;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start of the app, outside the default test run: MainActivity against the events
 * server at -Dserver.url, with the services it asks for started. Prints what the list shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        sp.edit().putString("pr_server_url", System.getProperty("server.url")).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices();
        waitUntil(() -> ShadowToast.shownToastCount() > 0);

        System.out.println(ShadowToast.getTextOfLatestToast());
        RecyclerView list = main.findViewById(R.id.recycler_view_notice_list);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            System.out.println(cardText(row.itemView, R.id.txt_date_time) + " | " + cardText(row.itemView, R.id.txt_notice_brief)
                    + " | " + cardText(row.itemView, R.id.txt_notice_file_path));
        }
    }
}
