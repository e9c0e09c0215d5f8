/*
 * Plays the Dart side of the app through Host under Robolectric from a JSON-lines script, one step
 * per non-blank line. A wait step pumps the host, while lifecycle and dispose are passed on to it.
 * A view step asks the host for a view with an id and prints its class. Any other step calls
 * method on channel with args converted by toJava. Replies are printed when they arrive, labelled
 * with the step's number, and Host prints its own lines through the same print. Decoder byte
 * totals are printed after each dispose and when the script ends.
 */
package com.tortavo.lemon;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: MainActivity under Robolectric, with the Dart side played from the JSON-lines
 * script named by -Dscript. Run with: mvn -q test -Dtest=Start -Dscript=examples/main.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("Give the script with -Dscript=path");
        }
        Host host = new Host(Start::print);
        int number = 0;
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            // Blank lines are skipped without counting, so number is a step's place among
            // non-blank lines: a call on the third line after one blank line is labelled reply #2.
            if (line.isBlank()) {
                continue;
            }
            JSONObject step = new JSONObject(line);
            number++;
            // Keys are tried in this order, so a step holding both wait and lifecycle only waits.
            if (step.has("wait")) {
                host.pump(step.getLong("wait"));
            } else if (step.has("lifecycle")) {
                host.lifecycle(step.getString("lifecycle"));
                print("lifecycle " + step.getString("lifecycle"));
            } else if (step.has("view")) {
                // A view step needs an int id; args is optional, and a missing args becomes null.
                Object view = host.createView(step.getString("view"), step.getInt("id"), toJava(step.opt("args")));
                print("view " + step.getInt("id") + " " + view.getClass().getSimpleName());
            } else if (step.has("dispose")) {
                host.disposeView(step.getInt("dispose"));
                print("dispose " + step.getInt("dispose"));
                printDecoders(host);
            } else {
                // A reply can arrive after later steps have run, so its label carries the step
                // number, channel and method it answers.
                String label = "reply #" + number + " " + step.getString("channel") + " " + step.getString("method") + ": ";
                host.call(step.getString("channel"), step.getString("method"), toJava(step.opt("args")),
                        reply -> print(label + reply));
            }
        }
        printDecoders(host);
    }

    /** What the host's video decoders took, one line per decoder type. */
    private static void printDecoders(Host host) {
        // decodedBytes maps each decoder type to a counter, read with get() at this moment.
        host.decodedBytes.forEach((type, bytes) -> print("decoder " + type + ": " + bytes.get() + " bytes"));
    }

    private static void print(Object line) {
        synchronized (System.out) {
            System.out.println(line);
        }
    }

    /** JSON to the Java objects a channel carries; a string "base64:..." is a byte[]. */
    static Object toJava(Object json) {
        // A missing value and JSON null both become null.
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            // Keys are added in the order object.keys() yields them, and values are converted
            // recursively.
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        // Only strings with the prefix are decoded, e.g. "base64:AAEC" becomes the bytes 0, 1, 2;
        // text after the prefix that is not valid Base64 makes the decoder throw
        // IllegalArgumentException.
        if (json instanceof String && ((String) json).startsWith("base64:")) {
            return Base64.getDecoder().decode(((String) json).substring("base64:".length()));
        }
        // Numbers, booleans and other strings pass through unchanged.
        return json;
    }
}
