package com.valravik.android.inapp;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.valravik.android.AgentUtils;
import com.valravik.android.inapp.dto.InAppMessage;
import com.valravik.android.inapp.dto.InAppMessageList;
import com.valravik.android.inapp.dto.InAppMessageStore;

/**
 * Lazy singleton without synchronisation, so concurrent first calls can create two instances.
 * Message state is static, so every instance shares it anyway.
 */
public class InAppManager {
    private static InAppManager instance;
    /**
     * Replaced wholesale after each cache read or merge. It can become null when the cache is
     * empty and nothing new was fetched.
     */
    private static List<InAppMessage> messages = new ArrayList<InAppMessage>();

    private InAppManager() {
        // Private constructor for singleton class
    }

    public static InAppManager getInstance() {
        if (instance == null) {
            instance = new InAppManager();
        }

        return instance;
    }

    public interface MessageListCallback {
        /**
         * Callback method which receives fetched messages.
         */
        void onMessages(InAppMessageList inAppMessages);
    }

    public interface MessageCallback {
        /**
         * Callback method which receives the requested message.
         */
        void onMessage(InAppMessage inAppMessage);
    }

    /**
     * Fetches latest (undelivered) messages from server
     */
    public void fetchUndeliveredMessages(
        Context context,
        String packageName,
        String paid,
        String paid2,
        MessageListCallback callback
    ) {
        new FetchUndeliveredMessagesTask(
            context,
            packageName,
            paid,
            paid2,
            callback
        ).execute();
    }

    /**
     * Fetch list of all messages from server
     */
    public void fetchAllMessages(
        Context context,
        String packageName,
        String paid,
        String paid2,
        MessageListCallback callback
    ) {
        new FetchAllMessagesTask(context, packageName, paid, paid2, callback).execute();
    }

    /**
     * Loads delivered messages from offline cache
     *
     * @param callback Callback function to send back loaded messages
     */
    public void loadMessages(Context context, final MessageListCallback callback) {
        // A null input means nothing is merged; the task only reads the cache and applies
        // eviction.
        new CacheSaveTask(
            AgentUtils.getFilePath(context, "allmsgs"),
            new CacheCallback() {
                @Override
                public void onCacheLoaded(InAppMessageStore inAppMessages) {
                    InAppMessageList resultList = new InAppMessageList();

                    if (inAppMessages != null) {
                        for (InAppMessage message : inAppMessages) {
                            // Returns only messages already delivered, in cache order, with the
                            // most recently delivered last.
                            if (message.metadata.delivered) {
                                resultList.add(message.metadata);
                            }
                        }
                    }

                    callback.onMessages(resultList);
                }
            }
        ).execute((InAppMessageStore) null);
    }

    /**
     * Marks a message as delivered in cache
     *
     * @param callback Callback to notify message details after it is marked
     */
    public void deliverMessage(Context context, String messageId, MessageCallback callback) {
        // Find message in the list
        InAppMessage message = null;

        // Searches only the in-memory list, so a message is found only after some CacheSaveTask
        // has filled it.
        if (messages != null) {
            for (InAppMessage msg : messages) {
                if (TextUtils.equals(msg.metadata.mid, messageId)) {
                    message = msg;
                    break;
                }
            }
        }

        // Mark message for future reference
        if ((message != null) && !message.metadata.delivered) {
            // The file update runs asynchronously; the callback below does not wait for it.
            new MarkDeliveredTask(
                AgentUtils.getFilePath(context, "allmsgs"),
                messageId
            ).execute();
        }

        // Receives null when the ID is not in memory.
        callback.onMessage(message);
    }

    /**
     * Sends device information to link with PAID.
     */
    public void sendDeviceInfo(Context context, String url) {
        new SendDeviceInfoTask(context, url).execute();
    }

    interface CacheCallback {
        /**
         * Callback function definition for messages saved and merged in
         * cache. This callback is used for both, load and save operations.
         */
        void onCacheLoaded(InAppMessageStore inAppMessages);
    }

    /**
     * Moves the message to the end of the cached list and flags it delivered, so eviction removes
     * it later than older delivered entries.
     */
    private class MarkDeliveredTask extends AsyncTask<Void, Void, Void> {
        private String cachePath;
        private String messageId;

        /**
         * Task to mark a message as delivered in cache
         *
         * @param cachePath path of the cache file
         * @param messageId ID of the message to mark
         */
        MarkDeliveredTask(String cachePath, String messageId) {
            this.cachePath = cachePath;
            this.messageId = messageId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return runInBackground(voids);
        }

        /**
         * Runs this task in background thread
         */
        protected Void runInBackground(Void... voids) {
            File cacheFile = new File(cachePath);
            InAppMessageStore inAppMessageStore = null;

            try {
                // Get messages from cache
                if (cacheFile.exists() && (cacheFile.length() > 0)) {
                    ObjectInputStream ois = new ObjectInputStream(
                        new FileInputStream(cacheFile)
                    );
                    // Copies the deserialised store before modifying it.
                    inAppMessageStore = new InAppMessageStore(
                        (InAppMessageStore) ois.readObject()
                    );
                    ois.close();
                }

                // Mark message as delivered
                if (inAppMessageStore != null) {
                    // Find message in the list
                    InAppMessage message = null;

                    for (InAppMessage msg : inAppMessageStore) {
                        if (TextUtils.equals(msg.metadata.mid, messageId)) {
                            message = msg;
                            break;
                        }
                    }

                    // Mark it delivered and update cache
                    if (message != null) {
                        // Remove message from the list
                        inAppMessageStore.remove(message);

                        // Re-insert message at the end of list
                        inAppMessageStore.add(message);

                        // Mark message as delivered
                        message.metadata.delivered = true;

                        // Update cache
                        ObjectOutputStream ous = new ObjectOutputStream(
                            new FileOutputStream(cacheFile)
                        );
                        // The delivered event is sent only after the cache has been rewritten. An
                        // IOException here skips the event.
                        ous.writeObject(inAppMessageStore);
                        ous.close();

                        // Send displayed action confirmation
                        InAppApi.sendDisplayedEvent(
                            message.metadata.mid,
                            message.metadata.cid,
                            "delivered"
                        );
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Reads the cache, prepends any newly fetched messages, trims it, and publishes the result
     * both in memory and to the callback.
     */
    private class CacheSaveTask extends AsyncTask<InAppMessageStore, Void, InAppMessageStore> {
        private String cachePath;
        private CacheCallback callback;

        /**
         * Task to automatically append given set of in-app messages into
         * cached list of in-app messages. This is called by
         * fetchUndeliveredMessages and fetchAllMessages internally when new
         * messages are fetched from server.
         *
         * @param cachePath path of the cache file
         * @param callback receives the cached messages
         */
        CacheSaveTask(String cachePath, CacheCallback callback) {
            this.callback = callback;
            this.cachePath = cachePath;
        }

        @Override
        protected InAppMessageStore doInBackground(InAppMessageStore... strings) {
            return mergeAndSave(strings);
        }

        @Override
        protected void onPostExecute(InAppMessageStore inAppMessages) {
            deliverResult(inAppMessages);
        }

        /**
         * Adds newly fetched messages into cache. Make sure the latest
         * messages appear first in the list.
         */
        protected InAppMessageStore mergeAndSave(InAppMessageStore... inAppMessageStores) {
            File cacheFile = new File(cachePath);
            InAppMessageStore inAppMessageStore = null;

            try {
                // Get messages from cache
                try {
                    if (cacheFile.exists() && (cacheFile.length() > 0)) {
                        ObjectInputStream ois = new ObjectInputStream(
                            new FileInputStream(cacheFile)
                        );
                        inAppMessageStore = new InAppMessageStore(
                            (InAppMessageStore) ois.readObject()
                        );
                        ois.close();
                    }
                } catch (IOException | ClassNotFoundException e) {
                    // An unreadable cache is treated as empty and replaced below.
                    e.printStackTrace();
                    inAppMessageStore = null;
                }

                // Append newly fetched messages to cache
                if ((inAppMessageStores[0] != null) && !inAppMessageStores[0].isEmpty()) {
                    if (inAppMessageStore == null) {
                        inAppMessageStore = new InAppMessageStore(new ArrayList<InAppMessage>());
                    }

                    // Insert all fetched messages in the beginning
                    inAppMessageStore.addAll(0, inAppMessageStores[0]);

                    // Update cache
                    ObjectOutputStream oos = new ObjectOutputStream(
                        new FileOutputStream(cacheFile)
                    );
                    oos.writeObject(inAppMessageStore);
                    oos.close();
                }

                // Evict older delivered messages from the list
                if ((inAppMessageStore != null) && (inAppMessageStore.size() > 0)) {
                    // Caps the cache at 20 entries by removing delivered messages from the front.
                    // Example: 25 entries with the first 3 delivered leaves 22, because
                    // undelivered messages are never evicted.
                    if (inAppMessageStore.size() > 20) {
                        Iterator<InAppMessage> it = inAppMessageStore.iterator();

                        while (it.hasNext()) {
                            InAppMessage message = it.next();

                            // This check runs before the delivered test, so eviction stops as soon
                            // as the size reaches 20.
                            if (inAppMessageStore.size() <= 20) {
                                break;
                            }

                            if (!message.metadata.delivered) {
                                continue;
                            }

                            // Remove message from the list if it's delivered
                            it.remove();
                        }

                        // Update cache
                        ObjectOutputStream oos = new ObjectOutputStream(
                            new FileOutputStream(new File(cachePath))
                        );
                        oos.writeObject(inAppMessageStore);
                        oos.close();
                    }
                }
            } catch (IOException e) {
                // If an error occurs, the partially built store is still published.
                e.printStackTrace();
            }

            // Update messages in-memory
            messages = inAppMessageStore;

            return inAppMessageStore;
        }

        /**
         * Returns the messages back to caller.
         */
        protected void deliverResult(InAppMessageStore inAppMessages) {
            super.onPostExecute(inAppMessages);
            callback.onCacheLoaded(inAppMessages);
        }
    }

    private class FetchUndeliveredMessagesTask extends AsyncTask<Void, Void, InAppMessage[]> {
        private Context context;
        private String packageName;
        private String paid;
        private String paid2;
        private MessageListCallback callback;

        /**
         * Task to fetch undelivered in-app messages from server.
         */
        FetchUndeliveredMessagesTask(
            Context context,
            String packageName,
            String paid,
            String paid2,
            MessageListCallback callback
        ) {
            this.context = context;
            this.packageName = packageName;
            this.paid = paid;
            this.paid2 = paid2;
            this.callback = callback;
        }

        @Override
        protected InAppMessage[] doInBackground(Void... voids) {
            return runInBackground(voids);
        }

        @Override
        protected void onPostExecute(InAppMessage[] inAppMessageList) {
            onMessagesFetched(inAppMessageList);
        }

        /**
         * Runs this task in background thread
         */
        protected InAppMessage[] runInBackground(Void... voids) {
            return new InAppApi().fetchMessages(
                context,
                packageName,
                paid,
                paid2
            );
        }

        /**
         * Returns result back to caller.
         */
        protected void onMessagesFetched(InAppMessage[] inAppMessageList) {
            super.onPostExecute(inAppMessageList);

            List<InAppMessage> list = new ArrayList<>();

            if (inAppMessageList != null) {
                // Arrays.asList gives a fixed-size view, which is then wrapped in a new store.
                list = Arrays.asList(inAppMessageList);
            }

            // Save messages in offline cache
            new CacheSaveTask(
                AgentUtils.getFilePath(context, "allmsgs"),
                new CacheCallback() {
                    @Override
                    public void onCacheLoaded(InAppMessageStore inAppMessages) {
                        InAppMessageList resultList = new InAppMessageList();

                        if (inAppMessages != null) {
                            for (InAppMessage message : inAppMessages) {
                                // Only undelivered messages are reported, but every cached one is
                                // kept.
                                if (!message.metadata.delivered) {
                                    resultList.add(message.metadata);
                                }
                            }
                        }

                        callback.onMessages(resultList);
                    }
                }
            ).execute(new InAppMessageStore(list));
        }
    }

    private class FetchAllMessagesTask extends AsyncTask<Void, Void, InAppMessage[]> {
        private Context context;
        private String packageName;
        private String paid;
        private String paid2;
        private MessageListCallback callback;

        /**
         * Task to fetch all in-app messages from server.
         */
        FetchAllMessagesTask(
            Context context,
            String packageName,
            String paid,
            String paid2,
            MessageListCallback callback
        ) {
            this.context = context;
            this.packageName = packageName;
            this.paid = paid;
            this.paid2 = paid2;
            this.callback = callback;
        }

        @Override
        protected InAppMessage[] doInBackground(Void... voids) {
            return runInBackground(voids);
        }

        @Override
        protected void onPostExecute(InAppMessage[] inAppMessageList) {
            onMessagesFetched(inAppMessageList);
        }

        /**
         * Runs this task in background thread
         */
        protected InAppMessage[] runInBackground(Void... voids) {
            return new InAppApi().fetchMessages(
                context,
                packageName,
                paid,
                paid2
            );
        }

        /**
         * Returns result back to caller.
         */
        protected void onMessagesFetched(InAppMessage[] inAppMessageList) {
            super.onPostExecute(inAppMessageList);

            List<InAppMessage> list = new ArrayList<>();

            if (inAppMessageList != null) {
                list = Arrays.asList(inAppMessageList);
            }

            // Save messages in offline cache
            new CacheSaveTask(
                AgentUtils.getFilePath(context, "allmsgs"),
                new CacheCallback() {
                    @Override
                    public void onCacheLoaded(InAppMessageStore inAppMessages) {
                        InAppMessageList resultList = new InAppMessageList();

                        if (inAppMessages != null) {
                            for (InAppMessage message : inAppMessages) {
                                // Reports every cached message, delivered or not.
                                resultList.add(message.metadata);
                            }
                        }

                        callback.onMessages(resultList);
                    }
                }
            ).execute(new InAppMessageStore(list));
        }
    }

    private class SendDeviceInfoTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private String url;

        /**
         * Task that establishes link between device's unique ID and PAID
         */
        SendDeviceInfoTask(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return runInBackground(voids);
        }

        /**
         * Runs this task in background thread
         */
        protected Void runInBackground(Void... voids) {
            InAppApi.postDeviceInfo(context, url);
            return null;
        }
    }
}
