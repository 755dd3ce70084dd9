package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for Firebase Cloud Messaging's topic service, which needs Google Play services and
 * Google's servers. It keeps the topics this device is subscribed to and answers with real Tasks:
 * a failed one for a topic name that FCM refuses.
 */
public class FirebaseMessaging {
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9\\-_.~%]{1,900}");
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return change(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return change(topic, false);
    }

    /** The topics this device is subscribed to. */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
    }

    private synchronized Task<Void> change(String topic, boolean subscribe) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        // The task is already complete here, while the real one completes only after the
        // subscription change reaches the server.
        return Tasks.forResult(null);
    }
}
