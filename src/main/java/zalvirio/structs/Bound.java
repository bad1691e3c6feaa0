/*
 * Pairs a comparison operator, coded as an integer, with a ZalvirioID bound value; the string
 * constructor maps "<", ">", "<=" and ">=" to 0, 1, 2 and 3.
 */
package zalvirio.structs;

public class Bound extends Pair<Integer,ZalvirioID>{
    public Bound(Integer op ,ZalvirioID value){
        this.setT(op);
        this.setU(value);
    }
    public Bound(String op ,ZalvirioID value){
        // An operator string outside these four matches no case, so this constructor sets neither
        // T nor U.
        switch (op){
            case "<":
                this.setT(0);
                this.setU(value);
                break;
            case ">":
                this.setT(1);
                this.setU(value);
                break;
            case "<=":
                this.setT(2);
                this.setU(value);
                break;
            case ">=":
                this.setT(3);
                this.setU(value);
                break;
        }
    }

}
