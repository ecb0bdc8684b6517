/*
 * Keeps submitted jobs by id and a first-in-first-out queue of ids waiting for dispatch. Every
 * method is synchronized because HTTP threads and the handler loop share the store.
 */
package com.jalnolix.stylevision.fopserver;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

class ServerData 
{
    private Integer nextJobId = 0;
    private final Map<Integer, ServerJob> mapJobs = new HashMap<>();
    private final Queue<Integer> jobQueue = new LinkedList<>();

    final synchronized Integer addJob(FoJob fo)
    {
        // Ids start at 1 and rise by one per job. Removing a job leaves its id in the queue.
        mapJobs.put(++nextJobId, new ServerJob(fo));
        jobQueue.add(nextJobId);
        return nextJobId;
    }

    final synchronized ServerJob getJob(Integer jobId) { return jobId != null ? mapJobs.get(jobId) : null;  }
    final synchronized ServerJob removeJob(Integer jobId) { return mapJobs.remove(jobId);  }
    final synchronized Integer peek() { return jobQueue.peek(); }
    final synchronized Integer poll() { return jobQueue.poll(); }
    final synchronized boolean isQueueEmpty() { return jobQueue.isEmpty(); }
}
