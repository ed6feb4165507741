package com.prilafen.connect;

import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import io.paperdb.Paper;
import standin.DarajaServer;
import standin.FcmServer;

/**
 * Test support: joins the app to the stand-ins the way its process start does, and seeds their data.
 */
public final class Harness {

    static {
        try {
            System.setProperty("fcm.url", FcmServer.start());
            System.setProperty("daraja.url", DarajaServer.start());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Harness() {
    }

    /**
     * What the process start does: the manifest's providers (the Facebook SDK's network work left unrun) and
     * Paper.
     */
    public static Application start() {
        FacebookSdk.setExecutor(command -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        Paper.init(app);
        // a fresh install: nothing kept from an earlier test
        Paper.book().destroy();
        return app;
    }

    /** A name no other test uses, for ids, emails and countries. */
    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Creates an account through the auth stand-in and leaves it signed in; returns its uid. */
    public static String signUp(String email, String password) {
        done(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password));
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** A Firestore document by its path, such as "Users/uid/About/Religion". */
    public static DocumentReference document(String path) {
        String[] parts = path.split("/");
        DocumentReference document = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            document = document.collection(parts[i]).document(parts[i + 1]);
        }
        return document;
    }

    /** Writes a Firestore document from key, value pairs. */
    public static void document(String path, Object... keyValues) {
        done(document(path).set(map(keyValues)));
    }

    /** Writes a Realtime Database node from key, value pairs. */
    public static void node(String path, Object... keyValues) {
        done(FirebaseDatabase.getInstance().getReference().child(path).updateChildren(map(keyValues)));
    }

    /** Reads a Realtime Database node once, as the given type (null when absent). */
    public static <T> T value(String path, Class<T> type) {
        final DataSnapshot[] read = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                read[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> read[0] != null);
        return read[0].getValue(type);
    }

    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Runs the main looper until the task is done, and returns its result. */
    public static <T> T done(Task<T> task) {
        waitFor(task::isComplete);
        return task.getResult();
    }

    /** Reads a text field of a Firestore document. */
    public static String field(String path, String field) {
        return done(document(path).get()).getString(field);
    }

    /** Runs the main looper, and lets background work (HTTP calls, AsyncTasks) post back, until the check holds. */
    public static void waitFor(Callable<Boolean> check) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (check.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
