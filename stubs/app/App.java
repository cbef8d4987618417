// Stand-in for the application that the launcher starts (QPS, CTS or QCS itself), which is no part
// of this project: it prints the command line it was started with and its arguments, and nothing more.
package app;

import java.util.Arrays;

public class App
{
    public static void main(String[] args)
    {
        System.out.println("command line: " + ProcessHandle.current().info().commandLine().orElse(""));
        System.out.println("arguments: " + Arrays.toString(args));
    }
}
