/*
 * Callback receiving the Cracha list found by a CrachaGetterLoader, together with the loader that
 * produced it.
 */
package br.com.nortenex.caemarcm.loaders.listeners;

import br.com.nortenex.caemarcm.entities.Cracha;
import br.com.nortenex.caemarcm.loaders.CrachaGetterLoader;

import java.util.ArrayList;

public interface CrachaGetterListener {
    public void onCrachaGetterResult(CrachaGetterLoader getter, ArrayList<Cracha> crachas);
}
