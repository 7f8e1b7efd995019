/*
 * Stand-in for Chaquopy's Python, with the members MainActivity calls: runs the app's Python
 * modules in Debian's /usr/bin/python3 as a child process (PYTHONPATH src/main/python, HOME the
 * app's files dir, as Chaquopy sets it) and passes each call and its result over the child's pipes.
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Python {

    /** Runs in the child: one JSON line [module, name, args] in, one {"r"} or {"e"} line out. */
    private static final String CHILD = String.join("\n",
            "import importlib, json, sys",
            "out, sys.stdout = sys.stdout, sys.stderr",
            "for line in sys.stdin:",
            "    module, name, args = json.loads(line)",
            "    try: answer = {'r': str(getattr(importlib.import_module(module), name)(*args))}",
            "    except Exception as e: answer = {'e': repr(e)}",
            "    out.write(json.dumps(answer) + '\\n'); out.flush()");

    private static Python instance;
    private static Object app;
    private final Writer in;
    private final BufferedReader out;

    private Python(File home) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("/usr/bin/python3", "-c", CHILD)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.environment().put("PYTHONPATH", new File("src/main/python").getAbsolutePath());
        pb.environment().put("HOME", home.getAbsolutePath());
        Process child = pb.start();
        in = new OutputStreamWriter(child.getOutputStream(), StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8));
    }

    public static synchronized boolean isStarted() {
        // One child per app process: under Robolectric each test's app is a new one, with its own files dir.
        return instance != null && app == android.app.ActivityThread.currentApplication();
    }

    public static synchronized void start(AndroidPlatform platform) {
        try {
            instance = new Python(platform.context.getFilesDir());
            app = platform.context.getApplicationContext();
        } catch (IOException e) {
            throw new IllegalStateException("python3 could not start", e);
        }
    }

    public static synchronized Python getInstance() {
        return instance;
    }

    public PyObject getModule(String name) {
        return new PyObject(this, name, name);
    }

    synchronized String call(String module, String name, Object... args) {
        try {
            in.write(new JSONArray().put(module).put(name).put(new JSONArray(args)) + "\n");
            in.flush();
            String line = out.readLine();
            if (line == null) {
                throw new IOException("python3 has exited");
            }
            JSONObject answer = new JSONObject(line);
            if (answer.has("e")) {
                throw new RuntimeException(answer.getString("e"));
            }
            return answer.getString("r");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("python3 did not answer", e);
        }
    }
}
