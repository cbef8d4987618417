package launcher;

import java.awt.GraphicsEnvironment;

public class Utilities
{
    // true when this Java is the supported major version and carries JavaFX
    public static boolean preLaunchChecks(int supportedJavaMajorVersion)
    {
        // feature() is the major number alone, so 25.0.2 gives 25; a newer major also fails.
        if (Runtime.version().feature() != supportedJavaMajorVersion)
        {
            return false;
        }
        return ModuleLayer.boot().findModule("javafx.graphics").isPresent();
    }

    // true when this JVM has no display
    public static boolean isHeadless()
    {
        return GraphicsEnvironment.isHeadless();
    }
}
