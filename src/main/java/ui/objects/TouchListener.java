package ui.objects;

/**
 * Told when a finger touches a map, so that the screen around it can leave the gesture to it.
 */
public interface TouchListener {
    /**
     * Called on every down and move on the map, so it can run many times in one gesture.
     */
    void onTouch();
}
