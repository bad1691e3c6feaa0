/*
 * Declares an element count field and an empty entry point.
 */
package zalvirio.test;

public class segmentsGen {

	int nbElem=100;

	public static void main(String[] args) {
	}
}
