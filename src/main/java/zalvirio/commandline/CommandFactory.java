/*
 * Maps a command name, compared case-insensitively, to a freshly built command object for each
 * call.
 */
package zalvirio.commandline;

public abstract class CommandFactory {


    public static Command getCommand(String commandName){

        if(commandName.equalsIgnoreCase("load")){
            return new  DataBaseLoader();
        }else if(commandName.equalsIgnoreCase("exit")){
            return new Exiter();
        }else if(commandName.equalsIgnoreCase("help")){
            return new Helper();
        }
        // Any other name yields null, so callers must check the result before calling execute; a
        // null name throws NullPointerException from equalsIgnoreCase.
        return null;
    }

}
