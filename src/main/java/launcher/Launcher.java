package launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Starts app.jar in a separate java process with the module path, native library folders and JVM
 * options chosen for this OS and architecture.
 */
public class Launcher
{
    private final String[] args;
    private String   pathToJava;
    private String   pathToJar;
    private String   os;
    private String   arch;
    private final AppConfig appConfig;

    private final static boolean performPreLaunchChecks    = true;        // false disables prelaunch checks.
    /**
     * Passed to the pre-launch check and shown in the error message when that check fails.
     */
    private final static int     supportedJavaMajorVersion = 25;

    private final boolean debug = false;

    public Launcher(String[] args)
    {
        this.args = args;
        appConfig = new AppConfig();
    }

    /**
     * Must run before loadAppConfig and buildCmd, which rely on pathToJar. The os and arch fields
     * are set first because the isWin and similar checks read them.
     */
    public void initialise()
    {
        os_arch_properties();

        // strategy to seek right Java
        boolean isWin = isWin();
        boolean isLin = isLin();
        boolean isMac = isMac();

        // path to jar is this class path
        File   classLocation = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
        String parentDir     = classLocation.getParent();

        // The code source location is URL-encoded, so a folder such as "My%20Apps" has to become
        // "My Apps" before it is used as a file path.
        parentDir   = URLDecoder.decode(parentDir, StandardCharsets.UTF_8);
        pathToJar = parentDir;


        if (appConfig.isPackaged == true)
        {
            // The runtime sits beside the jar folder. For example, jar folder "/opt/x/app" gives
            // "/opt/x", then "/opt/x/runtime/bin".
            int lastFileSepIndex = pathToJar.lastIndexOf(File.separator);

            pathToJava=pathToJar.substring(0, lastFileSepIndex);

            // on packaged file structure windows, linux & mac are different
            if(     isWin  ||  isLin )
                pathToJava = pathToJava + File.separator + "runtime" + File.separator + "bin";
            else if (isMac)
                pathToJava = pathToJava + File.separator + "runtime" + File.separator + "Contents" + File.separator + "Home" + File.separator + "bin";
            else {
                // pathToJava stays as the parent folder, so java is looked up there.
                System.out.println("Unsupported OS");
            }
        }
        else //this is source code running
        {
            // When unpackaged, the child process uses the same JVM that runs this launcher.
            String jreDir = System.getProperty("java.home");       //location we are running in
            pathToJava		= jreDir + File.separator + "bin";
        }


        pathToJar = pathToJar+File.separator;        //all code assumes these paths end with a separator
        pathToJava = pathToJava + File.separator;        //all code assumes these paths end with a separator
    }

    /**
     * Returns true only for exactly one argument that names an existing file and contains ".qps"
     * anywhere in its path, not only as the extension.
     */
    private boolean doesCmdlineArgsContainQPSFile()
    {
        if( args == null || args.length == 0)
        {
            return false;
        }
        if( args.length != 1)
        {
            return false;
        }
        String arg0 = args[0];
        //if this is not a file then return false
        File file = new File(arg0);
        if ( file.exists() == false)
        {
            return false;
        }
        if ( arg0.contains(".qps")==false )
        {
            return false;
        }
        return true;
    }

    private void os_arch_properties() {
        // Lowercased so the startsWith checks match, for example "Windows 11" becomes "windows
        // 11".
        os = System.getProperty("os.name").toLowerCase();
        arch = System.getProperty("os.arch").toLowerCase();
    }

    private boolean isWin() {
        return os.startsWith("windows");
    }

    private boolean isLin() {
        return os.startsWith("linux");
    }
    private boolean isMac() {
        return os.startsWith("mac");
    }

    /**
     * Different JVMs and systems report 64-bit x86 as either amd64 or x86_64, so both are
     * accepted.
     */
    private boolean is_amd64() {
        return arch.equalsIgnoreCase("amd64");
    }
    private boolean is_x86_64() {
        return arch.equalsIgnoreCase("x86_64");
    }
    private boolean is_aarch64() {
        return arch.equalsIgnoreCase("aarch64");
    }


    /**
     * JVM options must come before -jar, because everything after the jar name goes to the app.
     * appName must be non-null here.
     */
    private List<String> buildCmd()
    {
        List<String> cmdArray = new ArrayList<>();

        // determine OS family and architecture
        boolean isWin = isWin();
        boolean isLin = isLin();
        boolean isMac = isMac();

        boolean is_amd64 = is_amd64();
        boolean is_x86_64 = is_x86_64();
        boolean is_aarch64 = is_aarch64();


        // native libraries live in <appname>_lib and a platform specific subfolder
        String libName =  appConfig.appName.toLowerCase()+"_lib";
        // Windows separates path entries with ";" and other systems with ":". For example,
        // "/opt/q/app/" with "QPS" gives "/opt/q/app/qps_lib:/opt/q/app/qps_lib/lin-x64".
        String libPath;
        if ((isWin) && (is_amd64 || is_x86_64)) {
            // choose path for dll
            libPath = pathToJar + libName + ";" + pathToJar + libName + "\\win-x64";
        } else if ((isLin) && (is_aarch64)) {
            // choose path for so
            libPath = pathToJar + libName + ":" + pathToJar + libName + "/lin-arm64";
        } else if ((isLin) && (is_amd64 || is_x86_64)) {
            // choose path for so
            libPath = pathToJar + libName + ":" + pathToJar + libName + "/lin-x64";

        } else if ((isMac) && (is_aarch64 )) {
            // choose path for dylib
            libPath = pathToJar + libName + ":" + pathToJar + libName + "/mac-arm64";
        } else if ((isMac) && (is_amd64 || is_x86_64)) {
            // choose path for dylib
            libPath = pathToJar + libName + ":" + pathToJar + libName + "/mac-x64";
        } else {
            // Unrecognised platforms get an empty module path.
            libPath = "";
        }

        // build JVM options
        cmdArray.add(pathToJava+"java");
        cmdArray.add("--enable-native-access=javafx.graphics");
        cmdArray.add("--sun-misc-unsafe-memory-access=allow");

        if( appConfig.isCTS() || appConfig.isQCS() ) {
            // force IPv4 networking
            cmdArray.add("-Djava.net.preferIPv4Stack=true");
            cmdArray.add("-Djava.net.preferIPv6Addresses=false");
        }

        // User options are added after the built-in flags and before the module path.
        cmdArray.addAll( vmOptions() );

        cmdArray.add("--module-path");
        cmdArray.add(libPath);

        cmdArray.add("--add-modules=javafx.base,javafx.controls,javafx.fxml,javafx.graphics,javafx.swing,org.apache.logging.log4j.core,org.apache.logging.log4j.layout.template.json,org.apache.logging.log4j,org.apache.logging.log4j.slf4j2.impl,org.slf4j");
        cmdArray.add("-jar");
        cmdArray.add(pathToJar+"app.jar");

        // packaged QPS only forwards a single .qps file; unpackaged apps forward all arguments
        if( args != null)
        {
            if (appConfig.isPackaged )
            {
                if( appConfig.isQPS() )
                {
                    if( doesCmdlineArgsContainQPSFile() )
                    {
                        // The file reaches the app as a single "-open=<path>" argument.
                        cmdArray.add("-open=" + args[0]);
                    }
                }
            }
            else
            {
                cmdArray.addAll( Arrays.asList(args) );
            }
        }
        return cmdArray;
    }

    /**
     * Returns null when appFullName is missing. For example, "My App" with "_" gives "My_App".
     */
    public String getAppNameAsFileName(String replaceSpaceWith)
    {
        if (appConfig.appFullName == null)
            return null;
        return appConfig.appFullName.replace(" ", replaceSpaceWith);
    }

    public String getAppVersion()
    {
        return appConfig.appVersion;
    }

    // prefer the user specific app.properties, falling back to the one next to the jar
    private File appPropertiesPath()
    {
        String appName=getAppNameAsFileName("_");
        String appVersion = getAppVersion();
        if ( appName == null || appVersion == null)
            //if for some reason we don't have an app name and version then return app.properties from standard location.
            return new File(pathToJar + "app.properties");

        //if appName and appVersion are not null, then try to find the application specific app.properties for this.
        String userHome =  System.getProperty("user.home");
        boolean isWin = isWin();
        // build path for windows
        String applicationRWFilesPath;
        if (isWin) {
            applicationRWFilesPath = Paths.get(userHome, "AppData", "Local", "Quarch", getAppNameAsFileName("_"), appVersion).toString();
        } else {
            applicationRWFilesPath = Paths.get(userHome, ".quarch", getAppNameAsFileName("_"), appVersion).toString();
        }
        File dir = new File(applicationRWFilesPath);
        // Only the folder is checked. If app.properties is missing inside it, loading fails and no
        // VM options are used.
        if ( dir.exists() == true)
            return new File(dir.getAbsolutePath() + File.separator + "app.properties");
        else
            return new File(pathToJar + "app.properties");
    }

    /**
     * Every key containing "vmoption." adds its value as one argument. Order follows Properties
     * enumeration, not the order in the file. Any read failure yields an empty list.
     */
    private List<String> vmOptions()
    {
        List<String> vmOptions = new ArrayList<>();

        try {
            Properties appProps = new Properties();
            File appPropertiesPath = appPropertiesPath();
            appProps.load(new FileInputStream(appPropertiesPath));
            // run over all the properties and add the values of the vmoption ones straight into vmoptions.
            Enumeration<?> allProps = appProps.propertyNames();
            while (allProps.hasMoreElements())
            {
                String propKey = (String)allProps.nextElement();

                if ( propKey.contains("vmoption.") )
                {
                    String propValue = appProps.getProperty(propKey);
                    vmOptions.add(propValue);
                }
            }
            return vmOptions;
        } catch (IOException e) {
            // no vm options if the properties can't be read
            return new ArrayList<>();
        }
    }

    /**
     * The child shares this process's console. start() does not wait, so main returns while the
     * app runs.
     */
    private void launch() throws IOException
    {
        List<String> cmdArray = buildCmd();

        ProcessBuilder processBuilder = new ProcessBuilder(cmdArray);
        processBuilder.redirectInput(ProcessBuilder.Redirect.INHERIT);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);

        //fire the app
        processBuilder.start();
    }

    /**
     * Always reads the copy next to the jar, so initialise must run first. On a read failure all
     * three fields become null.
     */
    private void loadAppConfig()
    {
        try
        {
            File appPropertiesPath = new File(pathToJar + "app.properties");
            Properties appProps = new Properties();
            appProps.load(new FileInputStream(appPropertiesPath));

            // record key application details
            appConfig.appName=appProps.getProperty("appName");
            appConfig.appFullName=appProps.getProperty("appFullName");
            appConfig.appVersion=appProps.getProperty("appVersion");

        } catch (IOException exception) {
            appConfig.appName     = null;
            appConfig.appFullName = null;
            appConfig.appVersion  = null;
        }
    }

    //CTS or other packaged app
    static void main(String[] args)
    {
        // isPackaged must be set before initialise, which uses it to choose the java path.
        Launcher launcher = new Launcher(args);
        launcher.appConfig.isPackaged = true;
        launcher.initialise();
        launcher.loadAppConfig();

        //prelaunch checks
        boolean isValid=true;
        if ( performPreLaunchChecks)
        {
            isValid=Utilities.preLaunchChecks(supportedJavaMajorVersion);
        }
        if (!isValid)
        {
            String msg = "You do not have the correct version of Java installed.\n";
            // appName may be null here if app.properties could not be read.
            msg = msg + launcher.appConfig.appName +" requires Java "+supportedJavaMajorVersion+" and JavaFX.\n";
            msg = msg +"We recommend BellSoft Liberica Full JDK "+supportedJavaMajorVersion+".\n";
            if (Utilities.isHeadless()) {
                System.out.println(msg);
            }
            else {
                //not headless
                System.out.println(msg);
                // A dialog is shown only when a display is available.
                JOptionPane.showMessageDialog(null, msg, "Pre-Launch Verification", JOptionPane.ERROR_MESSAGE);
            }
          //terminate already.
            System.exit(1);
        }

        try {
            // A start failure, such as a missing java executable, is printed and main returns.
            launcher.launch();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
}
