/*
 * Launches one activity of this package through AppHost while a RadioHost serves the assets on the
 * default port. It then prints the activity's title and one line for each row of its recycler
 * list. Each row is built by asking the adapter to create and bind a holder for it. A row whose
 * row_state view is visible is marked with "  > ".
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radiohost.RadioHost;

/**
 * Starts a screen as the app starts it, with the radio host stand-in running, and prints what it
 * shows: {@code mvn -B test -Dtest=StartScreen [-Dscreen=Audio164013]} (default: the launcher).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The screen property is a simple class name in this package. Class.forName throws if it
        // names no class, and asSubclass throws if that class is not an Activity.
        String name = System.getProperty("screen", "Audio164009");
        RadioHost host = new RadioHost(RadioHost.DEFAULT_PORT, new File("src/main/assets"), true).start();
        try {
            Activity screen = new AppHost().start(Class.forName(getClass().getPackage().getName() + "." + name)
                    .asSubclass(Activity.class));
            System.out.println(name + ": " + screen.getTitle());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            RecyclerView.Adapter adapter = list.getAdapter();
            // A list with no adapter prints only the title.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                boolean current = holder.itemView.findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
                System.out.println((current ? "  > " : "    ") + ((TextView) holder.itemView.findViewById(R.id.row_title)).getText());
            }
        } finally {
            host.stop();
        }
    }
}
