// Stand-in for the showcase overlay library's target shape (uk.co.deanwild.materialshowcaseview),
// which no registry serves.
package uk.co.deanwild.materialshowcaseview.shape;

/**
 * The shape a showcase gives its target. The stand-in leaves every target as a plain area of its
 * bounds, whatever the shape.
 */
public interface Shape {
}
