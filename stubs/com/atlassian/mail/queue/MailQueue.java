// Stand-in for the mail library's MailQueue: an in-memory queue of items to send and a queue of items whose
// sending failed.
package com.atlassian.mail.queue;

import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MailQueue {
    private final Queue<MailQueueItem> queue = new ConcurrentLinkedQueue<>();
    private final Queue<MailQueueItem> errorQueue = new ConcurrentLinkedQueue<>();
    private volatile Date sendingStarted;

    public void addItem(MailQueueItem item) {
        queue.add(item);
    }

    public int size() {
        return queue.size();
    }

    public int errorSize() {
        return errorQueue.size();
    }

    public boolean isSending() {
        return sendingStarted != null;
    }

    public Date getSendingStarted() {
        return sendingStarted;
    }

    /** Sends every queued item; an item whose sending fails moves to the error queue. */
    public synchronized void sendBuffer() {
        sendingStarted = new Date();
        try {
            MailQueueItem item;
            while ((item = queue.poll()) != null) {
                try {
                    item.send();
                } catch (Exception e) {
                    errorQueue.add(item);
                }
            }
        } finally {
            sendingStarted = null;
        }
    }

    /** Puts the failed items back into the queue, to be sent again by the next sendBuffer. */
    public void resendErrorQueue() {
        MailQueueItem item;
        while ((item = errorQueue.poll()) != null) {
            queue.add(item);
        }
    }

    public void emptyErrorQueue() {
        errorQueue.clear();
    }

    /** Clears the sending mark of a queue whose sending never finished. */
    public void unstickQueue() {
        sendingStarted = null;
    }
}
