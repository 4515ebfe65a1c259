package location;

/**
 * The device's last known position, as the location service last sent it.
 */
public class CurrentLocation {
    /**
     * Both are 0 until the first position is stored, and 0, 0 is a real point.
     */
    public static double latitude;
    public static double longitude;
}
