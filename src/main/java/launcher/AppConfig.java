/*
 * Holds application settings as public fields, and tells which of three application names is set
 * by an exact, case-sensitive comparison of appName.
 */
package launcher;

public class AppConfig
{
    public String appName;
    public String appFullName;
    public boolean isPackaged;
    public String appVersion;



    /**
     * appName must be set before these checks run, because calling equals on a null appName throws
     * a NullPointerException.
     */
    public boolean isQPS()
    {
        return appName.equals("QPS");
    }

    public boolean isCTS()
    {
        return appName.equals("CTS");
    }

    public boolean isQCS()
    {
        return appName.equals("QCS");
    }

    @Override
    public String toString()
    {
        return "AppConfig{" + "appName='" + appName + '\'' + ", appFullName='" + appFullName + '\'' + ", isPackaged=" + isPackaged + ", appVersion='" + appVersion + '\'' + '}';
    }
}
