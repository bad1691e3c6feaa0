package zalvirio.worker.orchestrator;

/**
 * Base for orchestrator steps; each subclass implements run, which may throw InterruptedException.
 */
public abstract class thrdObject {
	
	public abstract void run() throws InterruptedException;

}
