package zalvirio.worker.orchestrator;

import zalvirio.Buffers.ProcessingBuffer;
import zalvirio.structs.HyperEdge;

public class WritterObject extends thrdObject {

	ObjctsHandler handler;
	ProcessingBuffer buffer;
	private Integer size=0;
	

	public WritterObject(ObjctsHandler hndlr, ProcessingBuffer prevBuffer) {
		this.handler=hndlr;
		this.buffer=prevBuffer;
	}

	@Override
	public void run() {
		//let's Print the results
		// Hyperedges print their chain; grouped and ordered rows print as they are.
		for(Object row:(Iterable<?>) buffer){
			System.out.println(row instanceof HyperEdge ? ((HyperEdge) row).PrintPred() : row);
		}
		System.out.println("Writter: Writting result.... ");
		// Added before clear, so getSize reports the total over all calls.
		this.size+=buffer.getSize();
		buffer.clear();
	}
	
	public int getSize(){
		return size;
	}

}
