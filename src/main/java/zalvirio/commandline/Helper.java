/*
 * Prints help text: with no arguments, a one-line summary of every listed command; otherwise, the
 * usage of the command named by the first argument.
 */
package zalvirio.commandline;

public class Helper implements Command {


    @Override
    public void execute(Object[] args) {

        // Only args[0] is consulted; further arguments are ignored.
        if(args.length==0){
            printAll();
        }else{
            // The cast requires a String first argument; any other type throws ClassCastException.
            printCommandHelp((String) args[0]);
        }
    }

    private void printAll() {

        System.out.println("load - load a database, params [srcFolder] [dataBaseName]\n" +
                "execute - execute a query, params [query File]\n" +
                "help - show the help \n" +
                "select - select a database to use, param [database name]\n" +
                "exit - exiting program");
    }

    private void printCommandHelp(String commandName) {

        // Matching is case-sensitive, unlike CommandFactory. A name outside these cases prints
        // nothing, and a null name throws NullPointerException from the string switch.
        switch (commandName){
            case "help" :
                System.out.println("usage: help [commandName]");
                System.out.println("       [commandName] : the name of the command");
                break;
            case "load":
                System.out.println("usage: load srcFolder dataBaseName");
                System.out.println("       srcFolder : source folder");
                System.out.println("       dataBaseName : database name");
                break;
            case "execute":
                System.out.println("usage: execute queryFile");
                System.out.println("       queryFile : query file");
                break;
            case "select":
                System.out.println("usage: select dataBaseName");
                System.out.println("       dataBaseName : name of the database to be selected");
                break;
            case "exit":
                System.out.println("usage: exit ");
                break;
        }



    }
}
