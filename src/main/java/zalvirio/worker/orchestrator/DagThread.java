package zalvirio.worker.orchestrator;

//This is used to control the different processes.
public interface DagThread {
	
	/**
	 * Run loop, start, and stop request of an orchestrated process.
	 */
	public void run();
	public void start();
	public void shudown();
}
