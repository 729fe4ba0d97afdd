/*
 * Consumer task that takes Student objects from a blocking queue and prints each age until it
 * takes a NonStudent marker. The queue is normally replaced through setQueue before the task is
 * submitted, so several consumers and one producer share a single queue.
 */
package eway.test;

import java.util.concurrent.ArrayBlockingQueue;

public class GetStudent implements Runnable {

    private ArrayBlockingQueue<Student> queue = new ArrayBlockingQueue<Student>(100);

    public ArrayBlockingQueue<Student> getQueue() {
        return queue;
    }

    public void setQueue(ArrayBlockingQueue<Student> queue) {
        this.queue = queue;
    }
    /**
     * Only this task's own loop sets the flag, right after the first NonStudent it takes.
     */
    private boolean isStop = false;

    public void run() {
        try {
            while (!isStop) {
                Student std = queue.take(); // nếu queue chưa sẵn sàng (empty) thì method này sẽ chờ
                if (std instanceof NonStudent) {
                    System.out.println("Tao chết đây !");
                    isStop = true;
                    break;
                }
                System.out.println(std.getAge());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
