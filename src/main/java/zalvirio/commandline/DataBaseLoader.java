/*
 * Runs the load command: it requires a source folder and a database name, reports what it is
 * loading, and hands both to the data loader.
 */
package zalvirio.commandline;

import zalvirio.processors.dataloader;

import java.io.IOException;

public class DataBaseLoader implements Command {

    @Override
    public void execute(Object[] args) {

        //load src databasename
        if(args.length<2){
            System.out.println("number of parameters is insufficient to run this command");
        }else {
            System.out.println("load the dataBase " + (String) args[1] + " from " + (String) args[0] + " ...");

            try {
                // args[0] is the source folder and args[1] the database name; any further
                // arguments are ignored.
                dataloader.run((String) args[0],(String) args[1] );
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for code further up.
                Thread.currentThread().interrupt();
            }

            System.out.println("Time taken : xxx seconds");
        }
    }
}
