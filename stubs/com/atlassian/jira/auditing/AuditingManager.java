// Stand-in for Jira's AuditingManager: keeps the stored records in memory.
package com.atlassian.jira.auditing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuditingManager {
    private final List<RecordRequest> records = new CopyOnWriteArrayList<>();

    public void store(RecordRequest record) {
        records.add(record);
    }

    public List<RecordRequest> getRecords() {
        return records;
    }
}
