/*
 * Fills a sort buffer with every combination of six digits 0 to 2, three forming an ascending
 * composite key and three a plain composite value. It then runs a sorter over the buffer and
 * prints each element of the sorter's output buffer. A second routine writes numbered lines into
 * ten files named 0 to 9, choosing the file at random for each line.
 */
package zalvirio.test;

import zalvirio.Buffers.SortBuffer;
import zalvirio.Sorter.SorterObjct;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.compositKey;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class Sorter_data_gen {

	static ArrayList<BufferedWriter> buffers = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		boolean isAsc=true;
		ArrayList<Integer> opts=new ArrayList<>();
		opts.add(0);
		opts.add(1);
		opts.add(2);
		SortBuffer sortBfr=new SortBuffer(opts, 100, isAsc);
		for (int i=0;i<3;i++){
			for (int j=0;j<3;j++){
				for (int k=0;k<3;k++){
					for (int m=0;m<3;m++){
						for (int n=0;n<3;n++){
							for (int p=0;p<3;p++){
								
								// 3^6 gives 729 pairs, so each of the 27 distinct keys is added 27
								// times.
								ArrayList<ZalvirioID> key=new ArrayList<>();
								key.add(new ZalvirioID(i, 0, 0));
								key.add(new ZalvirioID(j, 0, 0));
								key.add(new ZalvirioID(k, 0, 0));
								
								// Only the key gets the ascending flag; the value uses the
								// single-argument constructor.
								compositKey ckey=new compositKey(key, isAsc);
								ArrayList<ZalvirioID> value=new ArrayList<>();

								value.add(new ZalvirioID(m, 0, 0));
								value.add(new ZalvirioID(n, 0, 0));
								value.add(new ZalvirioID(p, 0, 0));
								
								compositKey cvalue=new compositKey(value);
								
								sortBfr.add(ckey, cvalue);
								
							}
							
							
						}
					
						
					}
				
					
				}
			
				
			}
			
		}
		System.out.println("test");
		
		SorterObjct sorter=new SorterObjct(7, sortBfr, isAsc);
		// run fills the output buffer that is printed next, and the cast there needs that buffer
		// to be an ArrayList at runtime.
		sorter.run();
		((ArrayList<?>) sorter.getOutBuffer()).forEach(System.out::println);


	}

	void write_on_Files() throws IOException{

		for (int i=0; i<10;i++){
			BufferedWriter bfr=new BufferedWriter(new FileWriter(Integer.toString(i)));
			buffers.add(bfr);
		}
		for (int j=0;j<100;j++){
			for (int i=0;i<1000;i++){
				for (int l=0;l<4;l++){
					System.out.println(j+" "+i);
					// The random index 0..9 picks the file for each of the 400,000 lines.
					int bfr_Id=(int)(Math.random()*10);
					buffers.get(bfr_Id).write(Integer.toString(j)+" "+Integer.toString(i)+"\n");
				}
			}
		}
		for (int i=0; i<10;i++){
			buffers.get(i).close();
		}
	}

}
