package com.norvizo.whitemerakcomic;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The start: runs the app under Robolectric from its launcher activity and prints each screen it
 * reaches. Lines on standard input act as the user: "click <text or id>", "type <id or hint> <text>",
 * "menu <title>", "item <id> <index>" (a cell with no text),
 * "touch <text or id>" (a press for views that watch touches),
 * "swipe left|right|up|down", "doubletap [height]", "scroll <id>", "pull <id>" (a refresh),
 * "pick <file>" (the gallery or
 * camera answers with this picture), "back", "wait".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        for (Failure failure : new JUnitCore().run(StartApp.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(0);
    }

    private static void swipe(Host host, String direction) {
        int d = direction.equals("left") || direction.equals("up") ? -200 : 200;
        if (direction.equals("left") || direction.equals("right")) host.swipe(d, 0);
        else host.swipe(0, d);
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
                    case "item": host.item(rest.split(" ")[0], Integer.parseInt(rest.split(" ")[1])); break;
                    case "touch": host.touch(host.find(rest), 1, 1); break;
                    case "swipe": swipe(host, rest); break;
                    case "doubletap": host.doubleTap(rest.isEmpty() ? 240 : Float.parseFloat(rest)); break;
                    case "scroll": host.scroll(host.find(rest)); break;
                    case "pull": host.pull(host.find(rest)); break;
                    case "pick": host.answer(new Intent().setData(Uri.fromFile(new File(rest)))); break;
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
