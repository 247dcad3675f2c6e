// Stand-in for the Realtime Database reference: a path into the JSON tree of the file named by
// the system property firebase.database.file. Answers come on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        String file = System.getProperty("firebase.database.file");
        try {
            if (file == null) {
                throw new IOException("no database file set");
            }
            Object node = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            for (String key : path.split("/")) {
                if (key.isEmpty()) {
                    continue;
                }
                node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
                // A path without data ends in onCancelled in this stub, unlike Firebase, which
                // calls onDataChange with a snapshot whose value is null.
                if (node == null) {
                    throw new IOException("no data at " + path);
                }
            }
            DataSnapshot snapshot = new DataSnapshot(node);
            main.post(() -> listener.onDataChange(snapshot));
        } catch (IOException | JSONException e) {
            DatabaseError error = new DatabaseError(e.getMessage());
            main.post(() -> listener.onCancelled(error));
        }
    }
}
