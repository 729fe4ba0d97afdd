/*
 * Producer that fills a shared blocking queue with 10000 Student objects and then three NonStudent
 * markers, one for each of the three consumers TestConcurrency starts.
 */
package eway.test;

import java.util.concurrent.ArrayBlockingQueue;

public class PushStudent {

    private ArrayBlockingQueue<Student> queue = new ArrayBlockingQueue<Student>(100);

    public ArrayBlockingQueue<Student> getQueue() {
        return queue;
    }

    public void setQueue(ArrayBlockingQueue<Student> queue) {
        this.queue = queue;
    }

    public void push() throws InterruptedException {
        for (int i = 0; i < 10000; i++) {
            // put blocks while the queue already holds 100 items, so the producer waits for the
            // consumers.
            queue.put(new Student(i, "Tran Binh"));
        }

        // POSION PILL :)
        queue.put(new NonStudent());
        queue.put(new NonStudent());
        queue.put(new NonStudent());

    }
}
