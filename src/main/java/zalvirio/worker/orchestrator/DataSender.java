/*
 * Prints a sending message, pauses 100 ms, then posts command 19 for processor -1 to
 * ObjctsHandler's static event queue.
 */
package zalvirio.worker.orchestrator;

public class DataSender extends thrdObject {
	
	ObjctsHandler handler;

	public DataSender(ObjctsHandler hndlr) {
		this.handler=hndlr;
	}

	@Override
	public void run() throws InterruptedException {
		System.out.println("Sender: Sending data...... ");

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ObjctsHandler.addEvent(-1, 19);
	}

}
