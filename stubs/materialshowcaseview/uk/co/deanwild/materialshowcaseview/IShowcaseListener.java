// Stand-in for the showcase overlay library's listener (uk.co.deanwild.materialshowcaseview),
// which no registry serves.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView);

    void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView);
}
