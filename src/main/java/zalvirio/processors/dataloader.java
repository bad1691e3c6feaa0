package zalvirio.processors;

import java.io.IOException;

/**
 * Loads a database folder: its segment list (affectation), then every listed segment through the
 * segment layer.
 */
public class dataloader
{
	public static void run(String srcFolder, String dataBaseName) throws IOException, InterruptedException
	{
		TripleStore.segmentList.clear();
		TripleStore.loadDataBase(srcFolder + "/affectation");
		for (Integer segment : TripleStore.segmentList)
			TripleStore.loadSegment(srcFolder, segment.toString(), dataBaseName);
	}
}
