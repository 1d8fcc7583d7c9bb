// Stand-in for the showcase overlay library's rectangular target shape
// (uk.co.deanwild.materialshowcaseview), which no registry serves.
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Rect;

public class RectangleShape implements Shape {
    /**
     * Neither the bounds nor the flag change the stand-in's plain target area.
     */
    public RectangleShape(Rect bounds, boolean flag) {
    }
}
