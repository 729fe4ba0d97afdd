/*
 * Starts seven item-indexer threads for the site named in args[0], each given the same page limit.
 * args[1] sets the host and args[2] sets the limit, which stays 0 when omitted.
 */
package eway.crawler.run;

import eway.crawler.core.ItemIndexer;

public class RunIndex extends BaseRunning {
    public static boolean isRun = true;
    /**
     * This value is copied into every ItemIndexer as MaxPageAllow before its thread starts.
     */
    private int MaxPageAllow = 0;

    @Override
    protected void run() throws Exception {
        for (int i = 0; i < 7; i++) {
            ItemIndexer indexer = new ItemIndexer(this.SITE_NAME, db);
            indexer.MaxPageAllow = this.MaxPageAllow;
            new Thread(indexer).start();
        }
    }

    public static void main(String[] args) {
        try {
            RunIndex runIndex = new RunIndex();
            runIndex.SITE_NAME = args[0];
            if (args.length >= 2) {
                runIndex.IP = args[1];
            }
            if (args.length >= 3) {
                runIndex.MaxPageAllow = Integer.parseInt(args[2]);
            }
            runIndex.initDB();
            runIndex.run();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
