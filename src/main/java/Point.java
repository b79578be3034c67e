/**
 * A screen position in pixels: the lane anchors, the lives row and the point where a shot hit.
 */
public class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
