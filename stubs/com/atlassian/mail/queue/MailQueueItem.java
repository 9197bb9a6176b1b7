// Stand-in for the mail library's MailQueueItem: one message waiting in the mail queue; send() delivers it.
package com.atlassian.mail.queue;

public interface MailQueueItem {
    void send() throws Exception;
}
