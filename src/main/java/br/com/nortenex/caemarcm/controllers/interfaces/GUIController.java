/*
 * Contract for attaching to a ViewGroup, detaching, and handling onVinculoChanged callbacks.
 */
package br.com.nortenex.caemarcm.controllers.interfaces;

import android.view.ViewGroup;

public interface GUIController {

    void control(ViewGroup viewGroup);
    void uncontrol();
    void onVinculoChanged();

}
