/*
 * Fills an aggregation buffer with every combination of six digits 0 to 9, three forming a
 * composite key and three a composite value. It then hands the buffer to a grouper and prints the
 * aggregate of each group the grouper yields. A second routine writes numbered lines into ten
 * files named 0 to 9, choosing the file at random for each line.
 */
package zalvirio.test;

import zalvirio.Aggregator.GrouperObjct;
import zalvirio.Buffers.AggBuffer;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.Pair;
import zalvirio.structs.compositKey;
import zalvirio.structs.compositValue;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class Agg_data_gen {

	static ArrayList<BufferedWriter> buffers = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		ArrayList<Integer> opts=new ArrayList<>();
		opts.add(0);
		opts.add(1);
		opts.add(2);
		// The same option list 0,1,2 is passed to the buffer, to every composite value and to the
		// grouper.
		AggBuffer AggBfr=new AggBuffer(opts, 1000);
		for (int i=0;i<10;i++){
			for (int j=0;j<10;j++){
				for (int k=0;k<10;k++){
					for (int m=0;m<10;m++){
						for (int n=0;n<10;n++){
							for (int p=0;p<10;p++){
								
								// The six nested loops produce 10^6 pairs, so each of the 1000
								// distinct keys (i,j,k) is added 1000 times, once per value
								// (m,n,p).
								ArrayList<ZalvirioID> key=new ArrayList<>();
								key.add(new ZalvirioID(i, 0, 0));
								key.add(new ZalvirioID(j, 0, 0));
								key.add(new ZalvirioID(k, 0, 0));
								
								compositKey ckey=new compositKey(key);
								ArrayList<ZalvirioID> value=new ArrayList<>();

								value.add(new ZalvirioID(m, 0, 0));
								value.add(new ZalvirioID(n, 0, 0));
								value.add(new ZalvirioID(p, 0, 0));
								
								compositValue cvalue=new compositValue(value, opts);
								
								AggBfr.add(ckey, cvalue);
								
							}
							
							
						}
					
						
					}
				
					
				}
			
				
			}
			
		}
		System.out.println("test");
		ArrayList<Integer> types=new ArrayList<>();
		types.add(1);
		types.add(1);
		types.add(1);
		types.add(1);
		types.add(1);
		types.add(1);
		
		GrouperObjct agg=new GrouperObjct(7, AggBfr, opts, types);
		
		// get_next_group is called statically, but only after the grouper has been built from the
		// filled buffer; the loop ends when it returns null.
		for (Pair<compositKey, compositValue> p=(Pair<compositKey, compositValue>) GrouperObjct.get_next_group();p!=null;p=(Pair<compositKey, compositValue>) GrouperObjct.get_next_group()){
			
			System.out.println(agg.apply_agg(p));
			
		}


	}

	void write_on_Files() throws IOException{

		buffers.clear();
		for (int i=0; i<10;i++){
			BufferedWriter bfr=new BufferedWriter(new FileWriter(Integer.toString(i)));
			buffers.add(bfr);
		}
		for (int j=0;j<100;j++){
			for (int i=0;i<1000;i++){
				for (int l=0;l<4;l++){
					System.out.println(j+" "+i);
					// The random index 0..9 picks the file for each of the 400,000 lines (100 ×
					// 1000 × 4).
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
