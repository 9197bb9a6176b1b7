/*
 * Checks the mail queue endpoints against the host's MailQueue: status, sending the buffer,
 * resending or dropping failed items, and releasing a queue stuck in sending. Queue items are
 * lambdas, and an item that throws while sending moves to the error queue.
 */
package com.telberia.jira.plugins.extender.mail;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.mail.queue.MailQueue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class MailQueueRestApiTest {

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void queueIsSentAndItsFailuresResentOrDropped() throws Exception {
        MailQueue queue = ComponentAccessor.getMailQueue();
        AtomicInteger sent = new AtomicInteger();
        AtomicInteger tries = new AtomicInteger();
        queue.addItem(sent::incrementAndGet);
        // Fails on its first two runs and would send on the third.
        queue.addItem(() -> {
            if (tries.incrementAndGet() < 3) {
                throw new IllegalStateException("mail server down");
            }
            sent.incrementAndGet();
        });
        assertEquals("{\"size\":2,\"isSending\":false,\"sendingStarted\":\"-\",\"errorSize\":0}", TestHost.call("GET", "/mailQueue/status", null).body);
        assertEquals("{\"message\":\"done\"}", TestHost.call("POST", "/mailQueue/sendBuffer", null).body);
        // The first item was sent; the second threw on try 1 and now sits in the error queue.
        assertEquals("1 0 1", sent + " " + queue.size() + " " + queue.errorSize());
        TestHost.call("POST", "/mailQueue/resendErrorQueue", null);
        // Resending moves the failed item back into the main queue.
        assertEquals("1 0", queue.size() + " " + queue.errorSize());
        TestHost.call("POST", "/mailQueue/sendBuffer", null);
        TestHost.call("POST", "/mailQueue/emptyErrorQueue", null);
        // The second send is try 2, which fails again, so the item returns to the error queue and
        // emptyErrorQueue drops it; sent stays 1.
        assertEquals("1 0 0", sent + " " + queue.size() + " " + queue.errorSize());
    }

    @Test
    public void stuckQueueIsReleased() throws Exception {
        MailQueue queue = ComponentAccessor.getMailQueue();
        CountDownLatch release = new CountDownLatch(1);
        // The only item blocks until release is counted down, which keeps the queue in its sending
        // state.
        queue.addItem(release::await);
        Thread sending = new Thread(queue::sendBuffer);
        sending.start();
        // Waits until the other thread has begun sending before reading the status.
        while (!queue.isSending()) {
            Thread.sleep(10);
        }
        JSONObject status = new JSONObject(TestHost.call("GET", "/mailQueue/status", null).body);
        assertEquals(true, status.getBoolean("isSending"));
        // While the queue is sending, sendingStarted holds a 23-character time text instead of -.
        assertEquals(23, status.getString("sendingStarted").length());
        TestHost.call("POST", "/mailQueue/unstickQueue", null);
        // unstickQueue clears the sending flag even though the item is still blocked.
        assertEquals(false, new JSONObject(TestHost.call("GET", "/mailQueue/status", null).body).getBoolean("isSending"));
        // Lets the blocked item finish, so the thread can be joined and does not outlive the test.
        release.countDown();
        sending.join();
    }
}
