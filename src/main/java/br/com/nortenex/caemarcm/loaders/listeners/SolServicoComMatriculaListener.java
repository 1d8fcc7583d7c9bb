/*
 * Receives the event that SolServicoPosterLoaderComMatriculav2 sends on the main thread once its
 * post finishes.
 */
package br.com.nortenex.caemarcm.loaders.listeners;

import br.com.nortenex.caemarcm.loaders.events.SolServicoComMatriculaEvent;

public interface SolServicoComMatriculaListener {
    void onSolServicoComMatriculaResult(SolServicoComMatriculaEvent event);
}
