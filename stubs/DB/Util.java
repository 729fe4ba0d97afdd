/*
 * Stand-in for the DB package's Util, which no registry serves: new Util() readies the static
 * logger, which writes to standard output and error.
 */
package DB;

public class Util {
	public static Logger logger;

	public Util() {
		logger = new Logger();
	}

	public static class Logger {
		public void info(String message) {
			System.out.println(message);
		}

		public void printStackTrace(Exception e) {
			e.printStackTrace();
		}
	}
}
