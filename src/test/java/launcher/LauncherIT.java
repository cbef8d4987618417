/*
 * Integration tests that start launcher.jar in a child JVM and check its exit code and the command
 * line and arguments the launched app prints. Each test calls run, which records the exit code in
 * the shared field exitCode; that field is read only after run returns. Tests that need their own
 * properties use layOut to build a copy of the image under the temporary home, with links back to
 * the real runtime and libraries. The tests cover how a .qps argument is passed on, how VM options
 * are chosen, the extra flags for CTS and QCS, and the refusal to start on a Java without JavaFX.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

// runs launcher.jar as the app image target/QPS runs it and reads what the stand-in app prints
class LauncherIT
{
    private static final Path image       = Path.of("target", "QPS", "lib").toAbsolutePath();
    private static final Path appDir      = image.resolve("app");
    private static final Path runtimeJava = image.resolve("runtime/bin/java");
    private static final String modules  = "--add-modules=javafx.base,javafx.controls,javafx.fxml,javafx.graphics,javafx.swing,org.apache.logging.log4j.core,org.apache.logging.log4j.layout.template.json,org.apache.logging.log4j,org.apache.logging.log4j.slf4j2.impl,org.slf4j";
    /**
     * aarch64 maps to lin-arm64 and any other architecture to lin-x64; the tests expect this
     * folder after the lib folder on the module path.
     */
    private static final String platform = System.getProperty("os.arch").equals("aarch64") ? "lin-arm64" : "lin-x64";

    @TempDir
    Path home;

    /**
     * Overwritten by every call to run, so check it before the next run.
     */
    private int exitCode;

    // runs java on launcher.jar with user.home at the temporary folder; returns what it and the app print
    private String run(Path java, Path launcherJar, String... args) throws Exception
    {
        // Pointing user.home at the temporary folder keeps any real user app.properties out of the
        // launcher's lookup.
        List<String> cmd = new ArrayList<>(List.of(java.toString(), "-Djava.awt.headless=true", "-Duser.home=" + home, "-jar", launcherJar.toString()));
        cmd.addAll(List.of(args));
        // Merging stderr into stdout means the launcher's error text and the app's output end up
        // in one string.
        Process process = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).start();
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe.
        String out = new String(process.getInputStream().readAllBytes());
        exitCode = process.waitFor();
        return out;
    }

    // an app folder of its own beside a runtime link to the image's runtime, its lib folder linked to qps_lib
    private Path layOut(String appName, String moreProperties) throws Exception
    {
        Path app = Files.createDirectories(home.resolve("image/app"));
        // Without this link, image/runtime/bin/java would not exist for the laid-out image.
        Files.createSymbolicLink(home.resolve("image/runtime"), image.resolve("runtime"));
        Files.copy(appDir.resolve("launcher.jar"), app.resolve("launcher.jar"));
        Files.copy(appDir.resolve("app.jar"), app.resolve("app.jar"));
        // The folder name comes from the lowercased app name, so "CTS" gives cts_lib, which still
        // holds the qps_lib contents.
        Files.createSymbolicLink(app.resolve(appName.toLowerCase() + "_lib"), appDir.resolve("qps_lib"));
        Files.writeString(app.resolve("app.properties"), "appName=" + appName + "\nappFullName=Quarch Power Studio\nappVersion=1.0.0\n" + moreProperties);
        return app;
    }

    @Test
    void startsQpsWithOneExistingQpsFile() throws Exception
    {
        Path qps = Files.createFile(home.resolve("x.qps"));
        String lib = appDir.resolve("qps_lib").toString();

        String out = run(runtimeJava, appDir.resolve("launcher.jar"), qps.toString());

        assertEquals(0, exitCode, out);
        assertTrue(out.contains("command line: " + runtimeJava + " --enable-native-access=javafx.graphics --sun-misc-unsafe-memory-access=allow"
                + " --module-path " + lib + ":" + lib + "/" + platform + " " + modules
                + " -jar " + appDir.resolve("app.jar") + " -open=" + qps + "\n"), out);
    }

    @Test
    void passesNoArgumentButOneExistingQpsFile() throws Exception
    {
        Path qps = Files.createFile(home.resolve("x.qps"));
        Path txt = Files.createFile(home.resolve("x.txt"));
        // Three cases: a file that does not exist, a file without the .qps extension, and two
        // files. Each one should pass no arguments.
        String[][] argSets = { { home.resolve("missing.qps").toString() }, { txt.toString() }, { qps.toString(), qps.toString() } };

        for (String[] args : argSets)
        {
            String out = run(runtimeJava, appDir.resolve("launcher.jar"), args);
            assertTrue(out.contains("arguments: []\n"), out);
        }
    }

    @Test
    void takesVmOptionsFromTheUsersAppPropertiesWhenItsFolderExists() throws Exception
    {
        Path app = layOut("QPS", "vmoption.1=-Dshipped.option=yes\n");
        Path laidOutJava = home.resolve("image/runtime/bin/java");

        String shipped = run(laidOutJava, app.resolve("launcher.jar"));
        // The folder name is appFullName with underscores for spaces, followed by appVersion.
        Path userDir = Files.createDirectories(home.resolve(".quarch/Quarch_Power_Studio/1.0.0"));
        Files.writeString(userDir.resolve("app.properties"), "vmoption.1=-Xmx300m\nvmoption.memory=-Duser.option=yes\n");
        String user = run(laidOutJava, app.resolve("launcher.jar"));

        assertTrue(shipped.contains(" -Dshipped.option=yes --module-path "), shipped);
        // The user file replaces the shipped options rather than adding to them.
        assertFalse(user.contains("shipped.option"), user);
        // Cutting at the module path limits the check to VM options; both vmoption.1 and
        // vmoption.memory are expected there.
        String userOptions = user.substring(0, user.indexOf(" --module-path "));
        assertTrue(userOptions.contains(" -Xmx300m") && userOptions.contains(" -Duser.option=yes"), user);
    }

    @ParameterizedTest
    @ValueSource(strings = { "CTS", "QCS" })
    void startsCtsAndQcsWithIpv4Forced(String appName) throws Exception
    {
        Path app = layOut(appName, "");
        Path qps = Files.createFile(home.resolve("x.qps"));
        String lib = app.resolve(appName.toLowerCase() + "_lib").toString();

        String out = run(home.resolve("image/runtime/bin/java"), app.resolve("launcher.jar"), qps.toString());

        // The IPv4 flags must sit just before the module path, which for these apps is built from
        // their own lib folder.
        assertTrue(out.contains(" -Djava.net.preferIPv4Stack=true -Djava.net.preferIPv6Addresses=false --module-path " + lib + ":" + lib + "/" + platform + " "), out);
        assertTrue(out.contains("arguments: []\n"), out);
    }

    @Test
    void launchesNothingOnAJavaWithoutJavaFx() throws Exception
    {
        Path qps = Files.createFile(home.resolve("x.qps"));

        // This is the JDK that runs the tests, which is expected to lack JavaFX, so the launcher
        // should exit with 1 and start no app.
        String out = run(Path.of(System.getProperty("java.home"), "bin", "java"), appDir.resolve("launcher.jar"), qps.toString());

        assertEquals(1, exitCode, out);
        assertTrue(out.contains("You do not have the correct version of Java installed.\nQPS requires Java 25 and JavaFX.\n"), out);
        assertFalse(out.contains("command line:"), out);
    }
}
