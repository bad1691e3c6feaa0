/*
 * Prints a receiving message, pauses 100 ms, then posts command 19 for processor -1 to
 * ObjctsHandler's static queue.
 */
package zalvirio.worker.orchestrator;

public class DataReceiver extends thrdObject {
	
	ObjctsHandler handler;
	
	public DataReceiver(ObjctsHandler hndlr) {
		this.handler=hndlr;
	}

	@Override
	public void run() {
		System.out.println("Receiver: Receiving data......");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ObjctsHandler.addEvent(-1, 19);
		
	}

}
