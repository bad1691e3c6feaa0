/*
 * Contract for a console command; execute receives the command's arguments as an untyped array.
 */
package zalvirio.commandline;

public interface Command {


    public void execute(Object[] args);
}
