package zalvirio.commandline;

import java.util.Arrays;
import java.util.Scanner;

/**
 * The command shell: runs each line of standard input as a command and its arguments, until the
 * input ends or exit.
 */
public class Shell {

    public static void main(String[] args) {
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String[] words = in.nextLine().trim().split("\\s+");
            if (words[0].isEmpty())
                continue;
            Command command = CommandFactory.getCommand(words[0]);
            if (command == null)
                System.out.println("unknown command: " + words[0] + " (see help)");
            else
                command.execute(Arrays.copyOfRange(words, 1, words.length));
        }
    }
}
