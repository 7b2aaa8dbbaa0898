package com.oblelia.app.jokesphone.huawei;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in backend (stubs/backend/server.py) once per JVM on a free port of 127.0.0.1
 * and points the app at it through the jokesphone.backend property, unless that property is set
 * already. It stops with the JVM.
 */
public final class Backend {
    private Backend() {
    }

    public static synchronized String start() {
        // Because this is synchronized and the property is checked first, later callers reuse the
        // URL instead of starting a second server.
        if (System.getProperty("jokesphone.backend") != null) return System.getProperty("jokesphone.backend");
        try {
            String python = new File("/usr/bin/python3").canExecute() ? "/usr/bin/python3" : "python3";
            Process process = new ProcessBuilder(python, "stubs/backend/server.py", "--port", "0")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String first = out.readLine();
            if (first == null || !first.startsWith("PORT ")) throw new IllegalStateException("backend did not start: " + first);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                process.descendants().forEach(ProcessHandle::destroy);
                process.destroy();
            }));
            String url = "http://127.0.0.1:" + first.substring(5).trim();
            System.setProperty("jokesphone.backend", url);
            return url;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
