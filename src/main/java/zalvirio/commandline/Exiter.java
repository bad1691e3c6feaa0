/*
 * Prints a farewell and ends the JVM with status zero, whatever arguments it is given.
 */
package zalvirio.commandline;

public class Exiter implements Command {


    @Override
    public void execute(Object[] args) {
        System.out.println("See you soon !");
        System.exit(0);
    }
}
