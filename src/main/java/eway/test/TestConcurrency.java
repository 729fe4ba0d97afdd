/*
 * Runs three GetStudent consumers on a cached thread pool against one shared queue of capacity
 * 100, then pushes from the main thread and waits for the consumers to finish.
 */
package eway.test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class TestConcurrency {

    public static void main(String[] args) throws InterruptedException {
        ArrayBlockingQueue<Student> queue = new ArrayBlockingQueue<Student>(100);

        ThreadPoolExecutor executorService = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        for (int i = 0; i < 3; i++) {
            GetStudent getStudent = new GetStudent();
            getStudent.setQueue(queue);
            executorService.execute(getStudent);
        }
        PushStudent pushStudent = new PushStudent();
        pushStudent.setQueue(queue);
        // push blocks the main thread until every student and all three markers are in the queue.
        pushStudent.push();

        // getActiveCount is only an estimate, so the loop re-checks every five seconds until the
        // consumers have taken their markers and returned.
        while (executorService.getActiveCount() > 0) {
            Thread.sleep(5000);
        }
        System.out.println("Xong rồi !");
        executorService.shutdown();
    }
}
