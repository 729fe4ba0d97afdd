/*
 * Starts seven RestFulItemIndexer threads for the site in args[0], all given the same sleep value.
 */
package eway.crawler.run;

import eway.crawler.core.RestFulItemIndexer;

public class RunRestFulIndex extends BaseRunning {
    public static boolean isRun = true;
    /**
     * Defaults to 60000 and is copied into each indexer before its thread starts.
     */
    long timeSleeping = 60000l;

    @Override
    protected void run() throws Exception {
        for (int i = 0; i < 7; i++) {
            RestFulItemIndexer indexer = new RestFulItemIndexer(this.SITE_NAME, db);
            indexer.timeSleeping = this.timeSleeping;
            new Thread(indexer).start();
        }
    }

    public static void main(String[] args) {
        try {
            RunRestFulIndex runIndex = new RunRestFulIndex();
            runIndex.SITE_NAME = args[0];
            if (args.length >= 2) {
                runIndex.IP = args[1];
            }
            // Only exactly three arguments override the sleep value; with four or more, the
            // default stays and the third is ignored.
            if (args.length == 3) {
                runIndex.timeSleeping = Long.parseLong(args[2]);
            }
            runIndex.initDB();
            runIndex.run();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
