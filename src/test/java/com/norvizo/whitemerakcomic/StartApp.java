package com.norvizo.whitemerakcomic;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start: runs the app under Robolectric from its launcher activity and prints each screen it
 * reaches. Lines on standard input act as the user: "click <text or id>", "type <id or hint> <text>",
 * "menu <title>", "back", "wait".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        for (Failure failure : new JUnitCore().run(StartApp.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.onScreen = System.out::println;
        host.launch();
        host.settle();
        host.show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "click": host.click(rest); break;
                    case "type": host.type(rest.split(" ", 2)[0], rest.split(" ", 2)[1]); break;
                    case "menu": host.menu(rest); break;
                    case "back": host.back(); break;
                    case "wait": host.settle(); break;
                    default: continue;
                }
            } catch (AssertionError e) {
                System.out.println(e.getMessage());
                continue;
            }
            host.show();
        }
    }
}
