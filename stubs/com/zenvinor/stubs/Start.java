// The start (run by start.sh): runs the app in its host, Robolectric, with the stand-ins of stubs/.
// It launches MainActivity (with call extras from -Dcall=id,thread,name), reports the page as
// loaded, prints the URL and which of splash and error view show, then sends each bridge request
// read from standard input, one JSON per line, and prints each reply.
package com.zenvinor.stubs;

import android.content.Intent;
import android.view.View;

import com.zenvinor.app.MainActivity;
import com.zenvinor.app.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        WebServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String[] call = System.getProperty("call", "").split(",", 3);
        if (!call[0].isEmpty()) {
            intent.putExtra("vizo_call_id", call[0]);
            if (call.length > 1) intent.putExtra("vizo_thread_id", call[1]);
            if (call.length > 2) intent.putExtra("vizo_call_name", call[2]);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Page page = new Page(activity);
        System.out.println("loaded: " + page.load());
        System.out.println("splash: " + shown(activity.findViewById(R.id.splash))
                + ", error view: " + shown(activity.findViewById(R.id.error_view)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            String reply = page.port == null ? null : page.call(line, 15_000);
            System.out.println(reply == null ? "(no reply)" : reply);
        }
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
