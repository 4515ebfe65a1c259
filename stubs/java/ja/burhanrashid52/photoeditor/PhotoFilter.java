// Stand-in for Burhanuddin Rashid's PhotoEditor PhotoFilter: the picture effects the app uses.
package ja.burhanrashid52.photoeditor;

public enum PhotoFilter {
    BRIGHTNESS
}
