// Stand-in for the showcase overlay library's round target shape
// (uk.co.deanwild.materialshowcaseview), which no registry serves.
package uk.co.deanwild.materialshowcaseview.shape;

public class CircleShape implements Shape {
}
