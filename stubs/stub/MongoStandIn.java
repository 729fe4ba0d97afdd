/*
 * Stand-in for the MongoDB server, which no registry serves: mongo-java-server with its memory
 * backend on 127.0.0.1, port 27017 unless an argument gives another. It keeps nothing on disk and
 * serves until stopped.
 */
package stub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

public class MongoStandIn {

	/**
	 * Starts a server on the port, 0 for a free one; the returned server tells its address.
	 */
	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(new InetSocketAddress("127.0.0.1", port));
		return server;
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = start(port);
		System.out.println("MongoDB stand-in on " + server.getLocalAddress());
		Thread.currentThread().join();
	}
}
